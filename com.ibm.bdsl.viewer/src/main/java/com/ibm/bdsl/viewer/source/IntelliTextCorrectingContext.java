package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

import ilog.rules.brl.util.IlrPropertyManager;

/**
 * A property bag for one correction run. It carries the document and can hold a CONTEXT_REGION
 * entry.
 */
public class IntelliTextCorrectingContext extends IlrPropertyManager {

	/** The document */
	private final AbstractIntelliTextDocument document;

	/** The context key of the interesting region */
	public static final String CONTEXT_REGION = "correcting.context.region";

	/**
	 * Constructor
	 * @param document The processed document
	 */
	public IntelliTextCorrectingContext(AbstractIntelliTextDocument document) {
		this.document = document;
	}

	/**
	 * Obtains the processed document
	 * @return The processed document
	 */
	public AbstractIntelliTextDocument getDocument() {
		return document;
	}
}
