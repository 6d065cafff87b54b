package ilog.rules.brl.ui.text.editor;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Whether a node is edited with a value editor or a structure editor. */
public class ValueEditorInfos {
  public static boolean hasValueEditorOrStructureEditor(IlrSyntaxTree.Node node) {
    return node.getProperty("valueEditor") != null || node.getProperty("structureEditor") != null;
  }
}
