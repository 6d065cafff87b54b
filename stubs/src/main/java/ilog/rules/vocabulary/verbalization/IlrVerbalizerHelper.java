package ilog.rules.vocabulary.verbalization;

import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrVocabulary;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Texts of vocabulary elements. */
public class IlrVerbalizerHelper {
  public static String verbalize(IlrConcept concept, IlrVocabulary vocabulary) {
    return concept.toString();
  }

  public static String verbalize(IlrConcept concept, IlrVerbalizationContext context) {
    String label = concept.toString();
    switch (context.getArticle()) {
    case INDEFINITE_ARTICLE:
      return ("aeiou".indexOf(Character.toLowerCase(label.charAt(0))) >= 0 ? "an " : "a ") + label;
    case DEFINITE_ARTICLE:
      return "the " + label;
    default:
      return label;
    }
  }

  public static String verbalize(IlrConceptInstance instance, IlrVocabulary vocabulary) {
    return instance.getLabel();
  }
}
