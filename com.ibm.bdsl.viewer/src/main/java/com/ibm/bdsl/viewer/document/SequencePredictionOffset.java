/*
 * Accepts a production when the symbol at the dot position is a rule whose grammar node has, as
 * its super node, the node held by this offset.
 */
package com.ibm.bdsl.viewer.document;

import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.grammar.IlrProduction;
import ilog.rules.brl.parsing.grammar.symbols.IlrGrammarSymbol;

public class SequencePredictionOffset extends PredictionOffset
{
	private final IlrBRLGrammar.Node grmNode;
	
	SequencePredictionOffset(int offset, int length, IlrBRLGrammar.Node grmNode) {
		super(offset, length);
		this.grmNode = grmNode;
	}

    boolean accept(IlrProduction production, int dot) {
    	IlrGrammarSymbol symbol = production.getSymbol(dot);
    	// Terminal symbols are rejected before any property is read.
    	if (symbol.isRule()) {
        	IlrBRLGrammar.Node grmNode = (IlrBRLGrammar.Node)symbol.getProperty(IlrBRLParsingGenerator.GRAMMAR_NODE);
        	if (grmNode != null) {
        		// The super node is compared by reference, not by equals.
        		if (this.grmNode == grmNode.getSuperNode()) {
        			return true;
        		}
        	}
    	}
    	return false;
    }
}
