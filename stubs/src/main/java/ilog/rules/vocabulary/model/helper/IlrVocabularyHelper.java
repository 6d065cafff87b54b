/*
 * Answers vocabulary look-ups mostly by delegating to IlrVocabulary or by reading element
 * properties. Deprecation is the string property "true", a system concept carries a Boolean
 * property, and the root concept is the one whose identifier is "object". Sub-concepts are found
 * by walking the parent lists recursively, and toString fills each {role} slot with the role's
 * concept label in angle brackets.
 */
package ilog.rules.vocabulary.model.helper;

import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrSentenceCategory;
import ilog.rules.vocabulary.model.IlrSyntacticRole;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.IlrVocabularyElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Look-ups and texts over a vocabulary. */
public class IlrVocabularyHelper {
  public static boolean isPredicateSentence(IlrVocabulary vocabulary, IlrSentence sentence) {
    return sentence.getCategory() == IlrSentenceCategory.PREDICATE_LITERAL;
  }

  /** The root concept, which has no parent and is not a basic type. */
  public static boolean isObject(IlrConcept concept) {
    return "object".equals(concept.getIdentifier());
  }

  public static boolean isSystem(IlrConcept concept) {
    return Boolean.TRUE.equals(concept.getProperty("system"));
  }

  public static boolean isDeprecated(IlrVocabularyElement element) {
    return "true".equals(element.getProperty("deprecated"));
  }

  public static boolean isDeprecated(IlrConcept concept) {
    return isDeprecated((IlrVocabularyElement) concept);
  }

  public static boolean isDeprecated(IlrConceptInstance instance) {
    return isDeprecated((IlrVocabularyElement) instance);
  }

  public static boolean isDeprecated(IlrSentence sentence) {
    return isDeprecated((IlrVocabularyElement) sentence);
  }

  public static boolean isSubConceptOf(IlrConcept sub, IlrConcept sup, IlrVocabulary vocabulary) {
    if (sub == null || sup == null)
      return false;
    if (sub == sup)
      return true;
    for (Object parent : vocabulary.getParentConcepts(sub))
      if (isSubConceptOf((IlrConcept) parent, sup, vocabulary))
        return true;
    return false;
  }

  public static Collection getConceptInstances(IlrConcept concept, IlrVocabulary vocabulary) {
    List<IlrConceptInstance> res = new ArrayList<IlrConceptInstance>();
    for (IlrConceptInstance instance : vocabulary.getConceptInstances())
      if (instance.getConceptRef().equals(concept.getIdentifier()))
        res.add(instance);
    return res;
  }

  public static int getIntegerProperty(IlrConceptInstance instance, String name, int def) {
    Object value = instance.getProperty(name);
    return value != null ? Integer.parseInt(value.toString()) : def;
  }

  public static IlrConcept findConcept(String conceptRef, IlrVocabulary vocabulary) {
    return vocabulary.getConcept(conceptRef);
  }

  public static IlrSentence findSentence(String fqn, IlrVocabulary vocabulary) {
    return vocabulary.getSentence(fqn);
  }

  /** The template with each role slot replaced by the label of its concept. */
  public static String toString(IlrVocabulary vocabulary, IlrSentence sentence) {
    String text = sentence.getTemplate();
    for (Object o : sentence.getSyntacticRoles()) {
      IlrSyntacticRole role = (IlrSyntacticRole) o;
      text = text.replace("{" + role.getSemanticRole().getName() + "}",
          "<" + getBusinessRoleLabel(vocabulary, sentence, role) + ">");
    }
    return text;
  }

  public static String getBusinessTemplate(IlrVocabulary vocabulary, IlrSentence sentence) {
    return sentence.getTemplate();
  }

  public static IlrSyntacticRole getSubjectSyntacticRole(IlrSentence sentence) {
    return sentence.getSubject();
  }

  public static String getBusinessRoleLabel(IlrVocabulary vocabulary, IlrSentence sentence, IlrSyntacticRole role) {
    IlrConcept concept = vocabulary.getConcept(role.getSemanticRole().getConceptRef());
    return concept != null ? concept.toString() : role.getSemanticRole().getConceptRef();
  }
}
