/*
 * Accepts a grammar production only when it was generated from the very sentence held here and its
 * dot sits at the position recorded for the chosen role.
 */
package com.ibm.bdsl.viewer.document;

import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.grammar.IlrProduction;
import ilog.rules.vocabulary.model.IlrSentence;

class SentencePredictionOffset extends PredictionOffset {
	private final IlrSentence sentence;
	private final int roleIndex;
	
	SentencePredictionOffset(int offset, int length, IlrSentence sentence, int roleIndex) {
		super(offset, length);
		this.sentence = sentence;
		this.roleIndex = roleIndex;
	}
    
    boolean accept(IlrProduction production, int dot) {
    	IlrSentence sentence = (IlrSentence)production.getProperty(IlrBRLParsingGenerator.SENTENCE);
    	if (sentence != null) {
    		// The sentence is compared by reference, so an equal but distinct sentence object is
    		// rejected.
    		if (this.sentence == sentence) {
                int[] roleIndexes = (int[])production.getProperty(IlrBRLParsingGenerator.ROLE_INDEXES); 
    			// The array entry for the role is a dot position: for example, if roleIndexes[1]
    			// is 3 and roleIndex is 1, only dot 3 is accepted.
    			if (dot == roleIndexes[roleIndex]) 
    				return true;
    		}
    	}
    	return false;
    }
}
