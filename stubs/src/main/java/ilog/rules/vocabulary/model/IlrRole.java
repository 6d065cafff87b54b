package ilog.rules.vocabulary.model;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A role of a fact type: a name and the concept that fills it. */
public class IlrRole {
  private final String name;
  private final String conceptRef;
  private final IlrVocabulary vocabulary;

  public IlrRole(String name, String conceptRef, IlrVocabulary vocabulary) {
    this.name = name;
    this.conceptRef = conceptRef;
    this.vocabulary = vocabulary;
  }

  public String getName() {
    return name;
  }

  public String getConceptRef() {
    return conceptRef;
  }

  public IlrConcept getHolderConcept() {
    return vocabulary.getConcept(conceptRef);
  }
}
