package ilog.rules.brl.parsing;

import ilog.rules.brl.parsing.parser.prediction.IlrParserPrediction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The predictions of a parse; with merging, one prediction a proposal text. */
public class IlrBRLPredictions {
  private final List<IlrParserPrediction> predictions = new ArrayList<IlrParserPrediction>();
  private boolean merge;
  private boolean sort;

  public void add(IlrParserPrediction prediction) {
    if (merge)
      for (IlrParserPrediction p : predictions)
        if (p.getProposal().equals(prediction.getProposal()))
          return;
    predictions.add(prediction);
    if (sort)
      predictions.sort(Comparator.comparing(IlrParserPrediction::getDisplay, String.CASE_INSENSITIVE_ORDER));
  }

  public void clear() {
    predictions.clear();
  }

  public Iterator<?> iterator() {
    return predictions.iterator();
  }

  public int size() {
    return predictions.size();
  }

  public void setMergeProposal(boolean merge) {
    this.merge = merge;
  }

  public void setSortProposal(boolean sort) {
    this.sort = sort;
  }
}
