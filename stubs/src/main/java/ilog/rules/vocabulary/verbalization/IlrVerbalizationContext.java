package ilog.rules.vocabulary.verbalization;

import ilog.rules.vocabulary.model.IlrVocabulary;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. How to verbalize: the vocabulary and the article. */
public class IlrVerbalizationContext {
  private final IlrVocabulary vocabulary;
  private IlrArticle article = IlrArticle.NO_ARTICLE;

  public IlrVerbalizationContext(IlrVocabulary vocabulary) {
    this.vocabulary = vocabulary;
  }

  public IlrVocabulary getVocabulary() {
    return vocabulary;
  }

  public IlrArticle getArticle() {
    return article;
  }

  public void setArticle(IlrArticle article) {
    this.article = article;
  }
}
