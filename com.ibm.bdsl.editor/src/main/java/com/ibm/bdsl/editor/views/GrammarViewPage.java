/*
 * Shows an editor's document in a grammar viewer inside an Eclipse page; createControl builds the
 * viewer and binds it to the document of the source viewer given at construction.
 */
package com.ibm.bdsl.editor.views;

import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.viewer.views.GrammarSourceViewer;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.Page;

public class GrammarViewPage extends Page {

	private ISourceViewer sourceViewer;
	private GrammarSourceViewer grammarViewer;

	public GrammarViewPage(ISourceViewer sourceViewer) {
		this.sourceViewer = sourceViewer;
	}

	@Override
	public void createControl(Composite parent) {
		grammarViewer = new GrammarSourceViewer();
		grammarViewer.createControl(parent);
		// The editor's document must be an IntelliTextEditorDocument, or this cast throws
		// ClassCastException.
		grammarViewer.setDocument((IntelliTextEditorDocument) sourceViewer.getDocument());
	}

	@Override
	public Control getControl() {
		// Valid only after createControl, since that is where grammarViewer is assigned.
		return grammarViewer.getControl();
	}

	@Override
	public void setFocus() {
		getControl().setFocus();
	}


}
