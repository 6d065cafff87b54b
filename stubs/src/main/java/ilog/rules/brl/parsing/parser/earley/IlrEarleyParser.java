package ilog.rules.brl.parsing.parser.earley;

import ilog.rules.brl.parsing.grammar.IlrProduction;
import ilog.rules.brl.parsing.parser.earley.items.IlrDeletedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrEarleyTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrInsertedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrMutationTokenValue;
import ilog.rules.brl.parsing.semantic.IlrParsingSemanticContext;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Holds the post-processor type of the parser. */
public class IlrEarleyParser {
  /** Receives the tokens of a parse in text order, comments included. */
  public interface Processor {
    void startProcessing(IlrParsingSemanticContext context);

    void startProduction(IlrProduction production, Object meaning);

    void processToken(IlrEarleyTokenValue token);

    void processToken(IlrDeletedTokenValue token);

    void processToken(IlrInsertedTokenValue token);

    void processToken(IlrMutationTokenValue token);

    void processEndMarker(IlrEarleyTokenValue token);

    void endProduction(IlrProduction production);

    void endProcessing();
  }
}
