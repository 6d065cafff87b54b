package ilog.rules.brl.parsing.parser.prediction;

import ilog.rules.brl.semantic.IlrBRLSemanticContext;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. What may follow at an offset; type 1 text, 2 value, 4 variable, 8 sentence, 16 concept. */
public interface IlrParserPrediction {
  String getProposal();
  String getDisplay();
  String getAdditionalProposalInfo();
  int getType();
  Object getProperty(String key);
  boolean isCodeLike();
  boolean isTemplateModeEnabled();
  boolean isValue();
  boolean isSentence();
  boolean isText();
  boolean isIndirect();
  boolean isPreselected();
  boolean isMerged();
  boolean isUnfiltered();
  boolean isCompletable();
  boolean mustRestartContentAssist();
  IlrParserPrediction getPredictionCompletion();
  IlrBRLSemanticContext.Position getSelection();
}
