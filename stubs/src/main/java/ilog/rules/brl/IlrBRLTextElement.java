package ilog.rules.brl;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An element with a rule text. */
public interface IlrBRLTextElement {
  String getText();
}
