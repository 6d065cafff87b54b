package ilog.rules.brl.parsing.scanner;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A comment in the rule text. */
public class IlrComment {
  private final int offset;
  private final int length;

  public IlrComment(int offset, int length) {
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
