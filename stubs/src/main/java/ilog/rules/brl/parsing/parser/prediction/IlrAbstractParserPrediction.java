package ilog.rules.brl.parsing.parser.prediction;

import ilog.rules.brl.semantic.IlrBRLSemanticContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. A prediction of a proposal text. In template mode the text holds &lt;...&gt; placeholders and
 * the first one is selected after insertion.
 */
public abstract class IlrAbstractParserPrediction implements IlrParserPrediction {
  private final int type;
  private final String proposal;
  private final boolean templateMode;
  private final Map<String, Object> properties = new HashMap<String, Object>();
  private boolean unfiltered;

  protected IlrAbstractParserPrediction(int type, String proposal, boolean templateMode) {
    this.type = type;
    this.proposal = proposal;
    this.templateMode = templateMode && proposal.matches("(?s).*<[^>]+>.*");
  }

  public String getProposal() { return proposal; }
  public String getDisplay() { return proposal; }
  public String getAdditionalProposalInfo() { return null; }
  public int getType() { return type; }
  public Object getProperty(String key) { return properties.get(key); }
  public void setProperty(String key, Object value) { properties.put(key, value); }
  /** Text made of punctuation, such as brackets or a comma. */
  public boolean isCodeLike() { return !Character.isLetterOrDigit(proposal.trim().charAt(0)); }
  public boolean isTemplateModeEnabled() { return templateMode; }
  public boolean isValue() { return type == 2; }
  public boolean isSentence() { return type == 8; }
  public boolean isText() { return type == 1; }
  public boolean isIndirect() { return false; }
  public boolean isPreselected() { return false; }
  public boolean isMerged() { return false; }
  public boolean isUnfiltered() { return unfiltered; }
  public void setUnfiltered() { unfiltered = true; }
  public boolean isCompletable() { return false; }
  /** A sentence with role slots goes on with a new completion after its words. */
  public boolean mustRestartContentAssist() { return type == 8 && !templateMode; }
  public IlrParserPrediction getPredictionCompletion() { return null; }

  public IlrBRLSemanticContext.Position getSelection() {
    int start = templateMode ? proposal.indexOf('<') : -1;
    return start < 0 ? null : new IlrBRLSemanticContext.Position(start, proposal.indexOf('>', start) + 1 - start);
  }

  public String toString() {
    return proposal;
  }
}
