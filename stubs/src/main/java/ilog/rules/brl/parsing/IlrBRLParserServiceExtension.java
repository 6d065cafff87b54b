package ilog.rules.brl.parsing;

import ilog.rules.brl.brldf.IlrBRLDefinition;

import java.util.Locale;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A parser service that gives the parser of a language. */
public interface IlrBRLParserServiceExtension extends IlrBRLParserService {
  IlrBRLEarleyParser getParser(IlrBRLDefinition definition, Locale locale);
}
