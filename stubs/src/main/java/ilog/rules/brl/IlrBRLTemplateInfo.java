package ilog.rules.brl;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A frozen (read-only) region of a rule template. */
public class IlrBRLTemplateInfo {
  private final int offset;
  private final int length;

  public IlrBRLTemplateInfo(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }
}
