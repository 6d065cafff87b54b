package ilog.rules.brl;

import ilog.rules.vocabulary.model.IlrConcept;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Makes the vocabulary changes that a fix asks for. */
public interface IlrBRLVocabularyUpdater {
  boolean addTerm(String label, Boolean generateAutomaticVariable);

  boolean generateAutomaticVariable(IlrConcept conceptInConflict);

  boolean addSetter(IlrConcept elementType, IlrConcept conceptType, String view);

  boolean addGetter(IlrConcept elementType, IlrConcept conceptType, String view);
}
