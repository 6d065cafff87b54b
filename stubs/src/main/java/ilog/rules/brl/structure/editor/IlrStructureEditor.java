package ilog.rules.brl.structure.editor;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An editor of a syntax node's structure. */
public interface IlrStructureEditor {
  void setNode(IlrSyntaxTree.Node node);

  IlrSyntaxTree.Node getNode();

  void addStructureEditorListener(IlrStructureEditorListener l);

  void removeStructureEditorListener(IlrStructureEditorListener l);

  Object getEditorComponent(IlrBRLRuleEditingContext context);

  void dispose();
}
