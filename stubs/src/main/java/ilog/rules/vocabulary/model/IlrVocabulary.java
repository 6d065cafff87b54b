/*
 * In-memory vocabulary that the stub reader in the same package fills through its package-private
 * fields. Concepts and sentences keep their declaration order in linked maps. getConcepts and
 * getSentences return fresh copies, while getConceptInstances returns the live list.
 */
package ilog.rules.vocabulary.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A vocabulary held in memory, as IlrVocabularyManager reads it from a vocabulary file. */
public class IlrVocabulary {
  /** Gives access to the category manager. */
  public static class Controller {
    private final IlrCategoryManager categoryManager = new IlrCategoryManager();

    public IlrCategoryManager getCategoryManager() {
      return categoryManager;
    }
  }

  private final Locale locale;
  private final Controller controller = new Controller();
  final Map<String, IlrConcept> concepts = new LinkedHashMap<String, IlrConcept>();
  final List<IlrConceptInstance> instances = new ArrayList<IlrConceptInstance>();
  final Map<String, IlrSentence> sentences = new LinkedHashMap<String, IlrSentence>();

  public IlrVocabulary(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }

  public List getConcepts() {
    return new ArrayList<IlrConcept>(concepts.values());
  }

  public IlrConcept getConcept(String conceptRef) {
    return conceptRef == null ? null : concepts.get(conceptRef);
  }

  public IlrConcept getConcept(IlrConceptInstance instance) {
    return getConcept(instance.getConceptRef());
  }

  public List getParentConcepts(IlrConcept concept) {
    List<IlrConcept> res = new ArrayList<IlrConcept>();
    for (String parent : concept.parents)
      res.add(concepts.get(parent));
    return res;
  }

  /** The fact types whose holder role is the concept. */
  public List getHeldFactTypes(IlrConcept concept) {
    List<IlrFactType> res = new ArrayList<IlrFactType>();
    for (IlrSentence sentence : sentences.values()) {
      IlrFactType factType = sentence.getFactType();
      if (!res.contains(factType) && factType.getHolderRole() != null
          && concept.getIdentifier().equals(factType.getHolderRole().getConceptRef()))
        res.add(factType);
    }
    return res;
  }

  public List<IlrConceptInstance> getConceptInstances() {
    return instances;
  }

  public List<IlrSentence> getSentences() {
    return new ArrayList<IlrSentence>(sentences.values());
  }

  public IlrSentence getSentence(String identifier) {
    return sentences.get(identifier);
  }

  public Controller getController() {
    return controller;
  }
}
