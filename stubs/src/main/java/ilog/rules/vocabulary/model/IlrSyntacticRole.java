package ilog.rules.vocabulary.model;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The place of a role in a sentence. */
public class IlrSyntacticRole {
  private final IlrRole semanticRole;

  public IlrSyntacticRole(IlrRole semanticRole) {
    this.semanticRole = semanticRole;
  }

  public IlrRole getSemanticRole() {
    return semanticRole;
  }
}
