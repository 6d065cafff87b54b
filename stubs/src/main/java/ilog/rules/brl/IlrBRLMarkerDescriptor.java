package ilog.rules.brl;

import ilog.rules.brl.contentassist.IlrBRLQuickAssistTextUpdater;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The fix of a marker: the text that replaces a range. */
public class IlrBRLMarkerDescriptor extends IlrBRLQuickAssistTextUpdater {
  public IlrBRLMarkerDescriptor(int offset, int length, String replacement) {
    super(offset, length, replacement);
  }
}
