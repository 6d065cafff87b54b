package ilog.rules.brl.ui.text.editor;

import ilog.rules.brl.IlrBRLTemplateInfo;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A rule text document, as the freeze manager sees it. */
public interface IlrBRLTextDocument {
  void addDocumentListener(IlrBRLTextDocumentListener listener);

  void removeDocumentListener(IlrBRLTextDocumentListener listener);

  IlrSyntaxTree getSyntaxTree();

  List<IlrBRLTemplateInfo> getTemplateInfo();

  int getLength();
}
