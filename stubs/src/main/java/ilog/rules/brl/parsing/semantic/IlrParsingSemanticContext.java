package ilog.rules.brl.parsing.semantic;

import ilog.rules.brl.brldf.IlrBRLDefinition;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. What post-processors are told of the parse: the language. */
public interface IlrParsingSemanticContext {
  IlrBRLDefinition getDefinition();
}
