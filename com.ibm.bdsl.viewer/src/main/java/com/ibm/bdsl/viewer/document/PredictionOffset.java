package com.ibm.bdsl.viewer.document;

import ilog.rules.brl.parsing.grammar.IlrProduction;

/**
 * The placeholder being completed in guided mode: its span, and which production and dot
 * position may be predicted there.
 */
abstract class PredictionOffset {
	private final int offset;
	private final int length;

	PredictionOffset(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	int getOffset() {
		return offset;
	}

	int getLength() {
		return length;
	}

	/**
	 * Decides whether the given production, with its dot at the given position, may be predicted
	 * at this placeholder.
	 */
	abstract boolean accept(IlrProduction production, int dot);
}
