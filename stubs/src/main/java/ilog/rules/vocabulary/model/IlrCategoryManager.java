package ilog.rules.vocabulary.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. Matches the categories of an element (its property "categories", a comma-separated list)
 * against a filter; an empty filter, or one that holds "any", lets every element through.
 */
public class IlrCategoryManager {
  public static Set getDefaultCategorySet() {
    return Collections.EMPTY_SET;
  }

  public boolean match(IlrFactType factType, Set categoryFilter) {
    for (IlrSentence sentence : factType.sentences)
      if (matchElement(sentence, categoryFilter))
        return true;
    return matchElement(null, categoryFilter);
  }

  public boolean match(IlrConcept concept, Set categoryFilter) {
    return matchElement(concept, categoryFilter);
  }

  public boolean match(IlrConceptInstance instance, Set categoryFilter) {
    return matchElement(instance, categoryFilter);
  }

  private static boolean matchElement(IlrVocabularyElement element, Set filter) {
    if (filter == null || filter.isEmpty() || filter.contains("any"))
      return true;
    Object categories = element != null ? element.getProperty("categories") : null;
    if (categories == null)
      return false;
    for (String category : Arrays.asList(categories.toString().split(",")))
      if (filter.contains(category.trim()))
        return true;
    return false;
  }
}
