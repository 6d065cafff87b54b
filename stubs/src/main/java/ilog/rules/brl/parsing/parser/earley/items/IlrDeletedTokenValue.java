package ilog.rules.brl.parsing.parser.earley.items;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A token missing from the text at its offset; its text is the one expected. */
public class IlrDeletedTokenValue extends IlrEarleyTokenValue {
  public IlrDeletedTokenValue(int offset, String text) {
    super(offset, 0, text);
  }
}
