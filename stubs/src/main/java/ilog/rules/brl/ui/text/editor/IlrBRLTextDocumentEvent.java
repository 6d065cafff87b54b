package ilog.rules.brl.ui.text.editor;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A change of a rule text document; consume() vetoes a change about to be made. */
public interface IlrBRLTextDocumentEvent {
  int getOffset();

  int getLength();

  void consume();
}
