package ilog.rules.brl.parsing.parser.earley.items;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A token of the text that does not belong there. */
public class IlrInsertedTokenValue extends IlrEarleyTokenValue {
  public IlrInsertedTokenValue(int offset, int length, String text) {
    super(offset, length, text);
  }
}
