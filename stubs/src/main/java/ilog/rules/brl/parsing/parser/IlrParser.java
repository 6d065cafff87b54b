package ilog.rules.brl.parsing.parser;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A parser callback type that the parser configuration accepts. */
public interface IlrParser {
}
