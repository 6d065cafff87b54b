/*
 * Callbacks for a document's listeners around parsing, saving, and changes to the parser,
 * variables and syntax tree; each receives an event carrying the document, and markerAdded also
 * gets the marker found.
 */
package com.ibm.bdsl.viewer.events;

import ilog.rules.brl.IlrBRLMarker;

import java.util.EventListener;

public interface IntelliTextDocumentListener extends EventListener
{
	void startParsing(IntelliTextDocumentEvent e);
	void markerAdded(IntelliTextDocumentEvent e, IlrBRLMarker marker);
	void stopParsing(IntelliTextDocumentEvent e);
	void documentAboutToBeSaved(IntelliTextDocumentEvent event);
	void documentSaved(IntelliTextDocumentEvent event);
	void parserChanged(IntelliTextDocumentEvent event);
	void variableChanged(IntelliTextDocumentEvent event);
	void syntaxTreeChanged(IntelliTextDocumentEvent event);
}
