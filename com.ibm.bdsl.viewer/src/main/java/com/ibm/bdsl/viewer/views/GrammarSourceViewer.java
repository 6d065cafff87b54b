package com.ibm.bdsl.viewer.views;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

/**
 * A read-only viewer of the grammar used by a document's parser.
 */
public class GrammarSourceViewer {
	private SourceViewer viewer;

	public void createControl(Composite aParent) {
		viewer = new SourceViewer(aParent, null, null, false, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setEditable(false);
	}

	public Control getControl() {
		return viewer.getTextWidget();
	}

	/**
	 * Set the input document of the grammar viewer: the grammar of its parser, if any.
	 * @param aDocument
	 */
	public void setDocument(AbstractIntelliTextDocument aDocument) {
		// createControl must have run first, since viewer is null until then.
		GrammarSourceProvider provider = aDocument.getGrammarProvider();
		// With no grammar provider the viewer gets an empty document, so the previous document's
		// grammar is not kept on screen.
		viewer.setInput(new Document(provider != null ? provider.getSource() : ""));
	}
}
