package ilog.rules.brl.brldf;

import ilog.rules.vocabulary.model.IlrConcept;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Where a prediction stands in the grammar: the concept expected there. */
public class IlrBRLGrammarContext {
  private final IlrConcept concept;

  public IlrBRLGrammarContext(IlrConcept concept) {
    this.concept = concept;
  }

  public IlrConcept getConcept() {
    return concept;
  }
}
