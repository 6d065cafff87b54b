package ilog.rules.vocabulary.model;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The categories of sentences; a vocabulary file names them in lower case without _LITERAL. */
public enum IlrSentenceCategory {
  ACTION_LITERAL, CLEARER_LITERAL, COLLECTION_ADD_LITERAL, COLLECTION_CLEAR_LITERAL, COLLECTION_REMOVE_LITERAL,
  GETTER_LITERAL, MULTIPLE_LITERAL, NAVIGATION_LITERAL, OPERATOR_LITERAL, PREDICATE_LITERAL,
  PREDICATE_SETTER_LITERAL, SETTER_LITERAL, SIMPLIFIED_LITERAL;

  public static IlrSentenceCategory get(String name) {
    return valueOf(name.toUpperCase() + "_LITERAL");
  }
}
