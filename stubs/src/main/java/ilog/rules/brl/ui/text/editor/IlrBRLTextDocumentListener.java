package ilog.rules.brl.ui.text.editor;

import java.util.EventListener;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Told of the changes of a rule text document. */
public interface IlrBRLTextDocumentListener extends EventListener {
  void insertUpdate(IlrBRLTextDocumentEvent event);

  void removeUpdate(IlrBRLTextDocumentEvent event);

  void verifyUpdate(IlrBRLTextDocumentEvent event);
}
