package ilog.rules.brl.brldf;

import ilog.rules.vocabulary.model.IlrConcept;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A rule variable: a name of a concept. */
public class IlrBRLVariable {
  private final IlrConcept concept;
  private final boolean automatic;
  private final boolean implicit;
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public IlrBRLVariable(String name, IlrConcept concept, boolean automatic, boolean implicit) {
    this.concept = concept;
    this.automatic = automatic;
    this.implicit = implicit;
  }

  public IlrConcept getConcept() {
    return concept;
  }

  public boolean isAutomatic() {
    return automatic;
  }

  public boolean isImplicit() {
    return implicit;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }
}
