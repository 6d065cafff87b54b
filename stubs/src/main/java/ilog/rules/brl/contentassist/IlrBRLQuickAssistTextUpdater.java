package ilog.rules.brl.contentassist;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A text replacement of a quick fix. */
public class IlrBRLQuickAssistTextUpdater {
  private final int offset;
  private final int length;
  private final String replacementText;

  public IlrBRLQuickAssistTextUpdater(int offset, int length, String replacementText) {
    this.offset = offset;
    this.length = length;
    this.replacementText = replacementText;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  public String getReplacementText() {
    return replacementText;
  }
}
