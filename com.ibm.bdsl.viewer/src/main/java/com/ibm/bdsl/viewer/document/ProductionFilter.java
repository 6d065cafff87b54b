/*
 * Adapts a PredictionOffset to the prediction engine's filter interface, so the engine keeps or
 * drops each production and dot position by asking that offset.
 */
package com.ibm.bdsl.viewer.document;

import ilog.rules.brl.parsing.IlrBRLPredictionEngine;
import ilog.rules.brl.parsing.grammar.IlrProduction;

class ProductionFilter implements IlrBRLPredictionEngine.PredictionFilter
{
    private final PredictionOffset offset;
    
    ProductionFilter(PredictionOffset offset) {
    	this.offset = offset;
    }

    /* (non-Javadoc)
     * @see ilog.rules.brl.parsing.IlrBRLPredictionEngine.PredictionFilter#accept(ilog.rules.brl.parsing.grammar.IlrProduction, int)
     */
    public boolean accept(IlrProduction production, int dot) {
    	// The whole decision rests on the offset subclass's own accept rule.
    	return offset.accept(production, dot);
    }
}
