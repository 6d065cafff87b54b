package ilog.rules.vocabulary.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A concept (a business type) of the vocabulary. */
public class IlrConcept extends IlrVocabularyElement {
  private final String identifier;
  private final String label;
  final List<String> parents = new ArrayList<String>();

  public IlrConcept(String identifier, String label) {
    this.identifier = identifier;
    this.label = label;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getLabel() {
    return label;
  }

  /** A concept that another concept names as its parent without declaring it. */
  public boolean isProxy() {
    return label == null;
  }

  public String toString() {
    return label != null ? label : identifier;
  }
}
