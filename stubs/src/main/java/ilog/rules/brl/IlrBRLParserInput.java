package ilog.rules.brl;

import ilog.rules.brl.brldf.IlrBRLDefinition;

import java.util.Locale;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. What the parser reads: the rule text and its language. */
public interface IlrBRLParserInput {
  /** The rule text. */
  String getDefinition();

  IlrBRLDefinition getLanguageDefinition();

  Locale getLocale();
}
