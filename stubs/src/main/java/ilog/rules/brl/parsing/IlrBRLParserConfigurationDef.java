package ilog.rules.brl.parsing;

import ilog.rules.brl.IlrBRL;
import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.IlrBRLMarkerFilter;
import ilog.rules.brl.brldf.IlrBRLVariableProvider;
import ilog.rules.brl.parsing.parser.earley.IlrEarleyParser;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;

import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. How a parse reports: markers, post-processors, tree listener and processors. */
public interface IlrBRLParserConfigurationDef {
  boolean isReportingErrors();

  IlrBRLMarkerFilter getMarkerFilter();

  List<IlrEarleyParser.Processor> getPostProcessors();

  List<IlrBRL.SyntaxTreeProcessor> getSyntaxTreeProcessors();

  IlrBRLSemanticContext.SyntaxTreeListener getSyntaxTreeListener();

  IlrBRLVariableProvider getVariableProvider();

  void markerAdded(IlrBRLMarker marker);
}
