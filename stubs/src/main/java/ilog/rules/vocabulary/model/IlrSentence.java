package ilog.rules.vocabulary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. A sentence: a template whose {role} slots are filled by terms; a sentence that returns a
 * concept has a subject role, the value it stands for.
 */
public class IlrSentence extends IlrVocabularyElement {
  private final String identifier;
  private final IlrSentenceCategory category;
  private final String template;
  private final IlrFactType factType;
  private final IlrVocabulary vocabulary;
  final List<IlrSyntacticRole> syntacticRoles = new ArrayList<IlrSyntacticRole>();
  IlrSyntacticRole subject;

  public IlrSentence(String identifier, IlrSentenceCategory category, String template, IlrFactType factType,
      IlrVocabulary vocabulary) {
    this.identifier = identifier;
    this.category = category;
    this.template = template;
    this.factType = factType;
    this.vocabulary = vocabulary;
  }

  public String getIdentifier() {
    return identifier;
  }

  public IlrSentenceCategory getCategory() {
    return category;
  }

  public String getTemplate() {
    return template;
  }

  public IlrFactType getFactType() {
    return factType;
  }

  public List getSyntacticRoles() {
    return syntacticRoles;
  }

  public IlrVocabulary getVocabulary() {
    return vocabulary;
  }

  public IlrSyntacticRole getSubject() {
    return subject;
  }

  /** The syntactic role named in the template, or null. */
  public IlrSyntacticRole getRole(String name) {
    for (IlrSyntacticRole role : syntacticRoles)
      if (role.getSemanticRole().getName().equals(name))
        return role;
    return null;
  }

  public String toString() {
    return template;
  }
}
