/*
 * Walks from the node at the offset up through its ancestors and acts on the first one that opens
 * a value editor, opens a structure editor or is a placeholder; a named editor whose lookup gives
 * null is passed over, and applyDefault runs when no node qualifies.
 */
package ilog.rules.brl.ui.text.editor;

import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.structure.editor.IlrStructureEditor;
import ilog.rules.brl.structure.editor.IlrStructureEditorFactory;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;
import ilog.rules.brl.value.editor.IlrValueEditor;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. Dispatches a double-click on a node: its value editor, else its structure editor, else
 * content assist on a placeholder, else the default.
 */
public abstract class IlrBRLTextDoubleClickInteractor {
  protected void mouseDoubleClicked(IlrSyntaxTree tree, int offset) {
    IlrSyntaxTree.Node node = tree != null ? findNode(tree, offset) : null;
    ClassLoader loader = tree != null ? tree.getDefinition().getClassLoader() : null;
    for (IlrSyntaxTree.Node n = node; n != null; n = n.getSuperNode()) {
      if (n.getProperty("valueEditor") != null) {
        IlrValueEditor editor = findValueEditor((String) n.getProperty("valueEditor"),
          (IlrValueDescriptor) n.getProperty("valueDescriptor"), loader);
        if (editor != null) {
          applyShowValueEditor(editor, n);
          return;
        }
      }
      if (n.getProperty("structureEditor") != null) {
        IlrStructureEditor editor = IlrStructureEditorFactory.findStructureEditor((String) n.getProperty("structureEditor"),
          n.getType(), loader);
        if (editor != null) {
          applyShowStructureEditor(editor, n);
          return;
        }
      }
      if (n.isPlaceHolder()) {
        IlrBRLSemanticContext.Position pos = IlrBRLSemanticContext.getPosition(n);
        applyShowContentAssist(pos.getOffset(), pos.getLength(), n);
        return;
      }
    }
    applyDefault(offset);
  }

  protected abstract IlrValueEditor findValueEditor(String valueEditorName, IlrValueDescriptor descriptor, ClassLoader loader);

  protected abstract void applyDefault(int offset);

  protected abstract void applyShowContentAssist(int offset, int length, IlrSyntaxTree.Node node);

  protected abstract void applyShowValueEditor(IlrValueEditor editor, IlrSyntaxTree.Node node);

  protected abstract void applyShowStructureEditor(IlrStructureEditor editor, IlrSyntaxTree.Node node);

  protected abstract IlrSyntaxTree.Node findNode(IlrSyntaxTree tree, int offset);
}
