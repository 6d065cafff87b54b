package ilog.rules.brl;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The fix of a marker: the text that replaces a range. */
public class IlrBRLMarkerDescriptor {
  private final int offset;
  private final int length;
  private final String replacement;

  public IlrBRLMarkerDescriptor(int offset, int length, String replacement) {
    this.offset = offset;
    this.length = length;
    this.replacement = replacement;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  public String getReplacement() {
    return replacement;
  }
}
