package ilog.rules.brl.structure.editor;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The base of structure editors: the node and the listeners. */
public abstract class IlrAbstractStructureEditor implements IlrStructureEditor {
  private IlrSyntaxTree.Node node;
  private final List<IlrStructureEditorListener> listeners = new ArrayList<IlrStructureEditorListener>();

  protected IlrAbstractStructureEditor(String nodeType) {
  }

  public IlrSyntaxTree.Node getNode() {
    return node;
  }

  public void setNode(IlrSyntaxTree.Node node) {
    this.node = node;
  }

  public void addStructureEditorListener(IlrStructureEditorListener l) {
    listeners.add(l);
  }

  public void removeStructureEditorListener(IlrStructureEditorListener l) {
    listeners.remove(l);
  }

  protected void fireEditionStopped() {
    for (IlrStructureEditorListener l : new ArrayList<IlrStructureEditorListener>(listeners))
      l.editingStopped(new IlrStructureEditorEvent(this));
  }

  protected void fireEditionCanceled() {
    for (IlrStructureEditorListener l : new ArrayList<IlrStructureEditorListener>(listeners))
      l.editingCanceled(new IlrStructureEditorEvent(this));
  }

  public void dispose() {
    listeners.clear();
  }
}
