/*
 * Embeds a VocabularyBrowser in a popup to show the vocabulary of the editor's document.
 * createClientControl builds the browser with info colours, makes its close dispose this popup,
 * and makes its validateElement do nothing. For the default content type, setInformation passes
 * the browser the document's vocabulary and its category filter.
 */
package com.ibm.bdsl.editor.source;

import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.viewer.source.AbstractInformationControl;
import com.ibm.bdsl.viewer.vocui.VocabularyBrowser;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Vocabulary information control.
 * 
 */
public class VocabularyInformationControl extends AbstractInformationControl {

	private VocabularyBrowser vocBrowser;
	
	
	/**
	 * Create a new VocabularyInformationControl.
	 * 
	 * @param anEditor
	 */
	public VocabularyInformationControl(IntelliTextSourceEditor anEditor) {
		super(anEditor);		
	}

	/* (non-Javadoc)
	 * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#createClientControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createClientControl(Composite aParent) {
		vocBrowser = new VocabularyBrowser(aParent, SWT.NONE, true) {
			
			@Override
			protected Color getBackgroundColor(Composite aComposite) {
				// Using the info background makes the browser match the popup.
				return aComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
			}

			@Override
			protected Text createFilterText(Composite aComposite) {
				Text theText = super.createFilterText(aComposite);
				theText.setForeground(aComposite.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
				return theText;
			}

			@Override
			protected void close() {				
				// Closing the browser, for example with Escape, disposes the whole popup rather
				// than just the browser.
				VocabularyInformationControl.this.dispose();
			}

			@Override
			protected void validateElement() {				
			}
		};
		vocBrowser.getTreeViewer().getTree().setForeground(aParent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		
		return vocBrowser;
	}

	/* (non-Javadoc)
	 * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#setInformation(java.lang.String)
	 */
	@Override
	public void setInformation(String anInformation) {
		
		// Any other content type leaves the browser's current input unchanged.
		if (anInformation == IDocument.DEFAULT_CONTENT_TYPE) {
			IntelliTextEditorDocument theDocument = (IntelliTextEditorDocument) sourceViewer.getDocument();
			vocBrowser.setInput(theDocument.getVocabulary(), theDocument.getCategoryFilter());
		}
		
	}

	@Override
	public void widgetDisposed(DisposeEvent arg0) {

		// The browser reference is dropped on dispose, before the superclass handles the event.
		vocBrowser = null;
		super.widgetDisposed(arg0);
	}

}
