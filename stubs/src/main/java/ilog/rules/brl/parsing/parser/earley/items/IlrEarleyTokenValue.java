package ilog.rules.brl.parsing.parser.earley.items;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A token of the rule text, as post-processors receive it. */
public class IlrEarleyTokenValue {
  private final int offset;
  private final int length;
  private final String text;

  public IlrEarleyTokenValue(int offset, int length, String text) {
    this.offset = offset;
    this.length = length;
    this.text = text;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  public String getText() {
    return text;
  }
}
