package ilog.rules.vocabulary.verbalization;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The articles a concept can be verbalized with. */
public enum IlrArticle {
  NO_ARTICLE, DEFINITE_ARTICLE, INDEFINITE_ARTICLE
}
