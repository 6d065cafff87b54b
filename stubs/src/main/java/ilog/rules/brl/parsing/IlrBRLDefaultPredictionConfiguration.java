package ilog.rules.brl.parsing;

import ilog.rules.vocabulary.model.IlrConcept;

import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The settings of a prediction parse. */
public class IlrBRLDefaultPredictionConfiguration implements IlrBRLPredictionConfigurationDef {
  private int offset;
  private IlrBRLPredictions predictions;
  private boolean filteringUnreachableSentences;
  private boolean fullMode;
  private boolean templateMode;
  private boolean completionMode;
  private IlrConcept[] expectedConcepts;
  private List<? extends IlrBRLPredictionEngine.PredictionFilter> filters;

  public int getPredictionOffset() { return offset; }
  public void setPredictionOffset(int offset) { this.offset = offset; }
  public IlrBRLPredictions getPredictions() { return predictions; }
  public void setPredictions(IlrBRLPredictions predictions) { this.predictions = predictions; }
  public void setFilteringUnreachableSentences(boolean filter) { filteringUnreachableSentences = filter; }
  public void setFullMode() { fullMode = true; }
  public void setFullMode(boolean fullMode) { this.fullMode = fullMode; }
  public boolean isFullMode() { return fullMode; }
  public void setTemplateMode(boolean templateMode) { this.templateMode = templateMode; }
  public boolean isTemplateMode() { return templateMode; }
  public void setCompletionMode(boolean completionMode) { this.completionMode = completionMode; }
  public void setExpectedConcepts(IlrConcept[] concepts) { expectedConcepts = concepts; }
  public IlrConcept[] getExpectedConcepts() { return expectedConcepts; }
  public void setPredictableFilters(List<? extends IlrBRLPredictionEngine.PredictionFilter> filters) { this.filters = filters; }
  public List<? extends IlrBRLPredictionEngine.PredictionFilter> getPredictableFilters() { return filters; }
}
