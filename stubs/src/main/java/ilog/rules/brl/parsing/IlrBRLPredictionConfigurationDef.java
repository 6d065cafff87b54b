package ilog.rules.brl.parsing;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. What a prediction parse computes: the offset and where the predictions go. */
public interface IlrBRLPredictionConfigurationDef {
  int getPredictionOffset();

  IlrBRLPredictions getPredictions();

  boolean isTemplateMode();
}
