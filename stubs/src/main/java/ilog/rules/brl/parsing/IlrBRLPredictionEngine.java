package ilog.rules.brl.parsing;

import ilog.rules.brl.parsing.grammar.IlrProduction;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Holds the prediction filter type. */
public class IlrBRLPredictionEngine {
  /** Keeps the predictions of a production at a dot position. */
  public interface PredictionFilter {
    boolean accept(IlrProduction production, int dot);
  }
}
