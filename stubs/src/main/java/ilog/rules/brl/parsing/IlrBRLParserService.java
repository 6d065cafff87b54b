package ilog.rules.brl.parsing;

import ilog.rules.brl.IlrBRLParserInput;
import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrVocabulary;

import java.util.Locale;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Parses rule texts of a language. */
public interface IlrBRLParserService {
  IlrVocabulary getVocabulary(IlrBRLDefinition definition, Locale locale);

  IlrSyntaxTree parse(IlrBRLParserInput input, IlrBRLParserConfigurationDef config,
      IlrBRLPredictionConfigurationDef predict);
}
