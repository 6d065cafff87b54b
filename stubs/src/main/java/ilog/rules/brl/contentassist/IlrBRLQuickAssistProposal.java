package ilog.rules.brl.contentassist;

import ilog.rules.brl.IlrBRLMarkerVocabularyFixProposal;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A quick fix: text updates, and the selection (anchor 0: keyed at its start) after them. */
public class IlrBRLQuickAssistProposal {
  private final IlrBRLSemanticContext.Position selection;
  private final String displayText;
  private final String additionalProposalInfo;
  private final IlrBRLQuickAssistTextUpdater[] textUpdates;

  public IlrBRLQuickAssistProposal(IlrBRLSemanticContext.Position selection, String displayText,
      String additionalProposalInfo, IlrBRLQuickAssistTextUpdater[] textUpdates) {
    this.selection = selection;
    this.displayText = displayText;
    this.additionalProposalInfo = additionalProposalInfo;
    this.textUpdates = textUpdates;
  }

  public IlrBRLSemanticContext.Position getSelection() {
    return selection;
  }

  public int getAnchor() {
    return 0;
  }

  public String getAdditionalProposalInfo() {
    return additionalProposalInfo;
  }

  public String getDisplayText() {
    return displayText;
  }

  public String getIcon() {
    return "quickassist";
  }

  public boolean hasVocabularyUpdates() {
    return false;
  }

  public IlrBRLMarkerVocabularyFixProposal[] getVocabularyUpdates() {
    return null;
  }

  public IlrBRLQuickAssistTextUpdater[] getTextUpdates() {
    return textUpdates;
  }
}
