/*
 * Event whose source is the document that raised it; getDocument casts that source back to the
 * document type.
 */
package com.ibm.bdsl.viewer.events;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

import java.util.EventObject;

public class IntelliTextDocumentEvent extends EventObject
{
	public IntelliTextDocumentEvent(AbstractIntelliTextDocument source) {
		super(source);
	}
	
	public AbstractIntelliTextDocument getDocument() {
		return (AbstractIntelliTextDocument)getSource();
	}
}
