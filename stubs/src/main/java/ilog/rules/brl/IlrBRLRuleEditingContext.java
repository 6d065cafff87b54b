package ilog.rules.brl;

import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.vocabulary.model.IlrVocabulary;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The rule being edited, as the value and structure editors see it. */
public interface IlrBRLRuleEditingContext {
  IlrVocabulary getVocabulary();

  IlrBRLDefinition getDefinition();
}
