package ilog.rules.vocabulary.verbalization;

import ilog.rules.vocabulary.model.IlrVocabulary;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. How to verbalize: the article. */
public class IlrVerbalizationContext {
  private IlrArticle article = IlrArticle.NO_ARTICLE;

  public IlrVerbalizationContext(IlrVocabulary vocabulary) {
  }

  public IlrArticle getArticle() {
    return article;
  }

  public void setArticle(IlrArticle article) {
    this.article = article;
  }
}
