package ilog.rules.vocabulary.model;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An element of the vocabulary, with named properties. */
public abstract class IlrVocabularyElement {
  final Map<String, Object> properties = new HashMap<String, Object>();

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
