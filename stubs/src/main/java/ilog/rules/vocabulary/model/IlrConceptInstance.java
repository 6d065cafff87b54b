package ilog.rules.vocabulary.model;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A value of a concept's domain. */
public class IlrConceptInstance extends IlrVocabularyElement {
  private final String conceptRef;
  private final String label;

  public IlrConceptInstance(String conceptRef, String label) {
    this.conceptRef = conceptRef;
    this.label = label;
  }

  public String getConceptRef() {
    return conceptRef;
  }

  public String getLabel() {
    return label;
  }

  public String toString() {
    return label;
  }
}
