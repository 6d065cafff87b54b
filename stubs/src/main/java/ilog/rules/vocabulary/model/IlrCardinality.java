package ilog.rules.vocabulary.model;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The cardinality of a role. */
public enum IlrCardinality {
  ONE_LITERAL("one"), MULTIPLE_LITERAL("multiple");

  private final String literal;

  IlrCardinality(String literal) {
    this.literal = literal;
  }

  public static IlrCardinality get(String literal) {
    for (IlrCardinality c : values())
      if (c.literal.equals(literal))
        return c;
    return null;
  }

  public String toString() {
    return literal;
  }
}
