package ilog.rules.brl;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The vocabulary side of a fix: a term to add. */
public class IlrBRLMarkerVocabularyFixProposal {
  private final String term;

  public IlrBRLMarkerVocabularyFixProposal(String term) {
    this.term = term;
  }

  public boolean apply(IlrBRLVocabularyUpdater updater) {
    return updater.addTerm(term, Boolean.FALSE);
  }
}
