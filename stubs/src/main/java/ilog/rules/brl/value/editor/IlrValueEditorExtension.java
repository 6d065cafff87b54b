package ilog.rules.brl.value.editor;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A value editor that is prepared for a node and disposed. */
public interface IlrValueEditorExtension {
  void prepare(IlrSyntaxTree.Node node);

  void dispose();
}
