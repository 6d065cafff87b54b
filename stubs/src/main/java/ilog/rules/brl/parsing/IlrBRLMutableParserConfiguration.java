package ilog.rules.brl.parsing;

import ilog.rules.brl.parsing.parser.earley.IlrEarleyParser;

import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A parser configuration whose post-processors can be changed. */
public interface IlrBRLMutableParserConfiguration extends IlrBRLParserConfigurationDef {
  void setPostProcessors(List<IlrEarleyParser.Processor> processors);
}
