/*
 * Shows the vocabulary of the editor's document as XML text in a read-only source viewer inside a
 * popup. The private RawVocabularySourceViewer wrapper is built in the constructor, gets its SWT
 * widget in createClientControl, and receives content in setInformation. There, the document's
 * vocabulary is serialized with IlrVocabularyXmlDOMSerializer into a string that becomes a new
 * Document. A custom layout makes the viewer's text widget fill the popup's container.
 */
package com.ibm.bdsl.editor.source;

import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.viewer.source.AbstractInformationControl;
import com.ibm.bdsl.viewer.ui.text.html.HtmlTextPresenter;

import ilog.rules.vocabulary.model.io.xml.IlrVocabularyXmlDOMSerializer;

import java.io.IOException;
import java.io.StringWriter;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

/**
 * Raw vocabulary information control.
 * 
 */
public class RawVocabularyInformationControl extends AbstractInformationControl {

	private RawVocabularySourceViewer vocViewer;

	
	/**
	 * Create a new RawVocabularyInformationControl.
	 * 
	 * @param anEditor
	 */
	public RawVocabularyInformationControl(IntelliTextSourceEditor anEditor) {
		super(anEditor);

		// Only the wrapper exists at this point; its SourceViewer and widget are created later, in
		// createClientControl.
		this.vocViewer = new RawVocabularySourceViewer();		
	}

	/* (non-Javadoc)
	 * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#createClientControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createClientControl(Composite aParent) {
		Display theDisplay = aParent.getDisplay();
		
		Composite theViewerContainer = new Composite(aParent, SWT.NONE);
				
		// computeSize ignores the width and height hints and reports the parent's current client
		// area. layout gives the first child that full area and ignores any other children.
		theViewerContainer.setLayout(new Layout(){

			@Override
			protected Point computeSize(Composite aParent, int aWidth, int aHeight, boolean aFlag) {
				Rectangle theClientArea = aParent.getClientArea();
				Point thePoint = new Point(theClientArea.width, theClientArea.height);
				return thePoint;
			}

			@Override
			protected void layout(Composite aParent, boolean aFlag) {
				Control[] theControl = aParent.getChildren();
				if (theControl.length > 0) {
					Rectangle theClientArea = aParent.getClientArea();
					// Only the first child is sized, which is the viewer's text widget.
					theControl[0].setBounds(0, 0, theClientArea.width, theClientArea.height);					
				}
			}});
		
		vocViewer.createControl(theViewerContainer);
		Control theControl = vocViewer.getControl();
		// The info colours make the text area match the popup's background and foreground.
		theControl.setForeground(theDisplay.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		theControl.setBackground(theDisplay.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
				
		return theViewerContainer;
	}

	/* (non-Javadoc)
	 * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#setInformation(java.lang.String)
	 */
	@Override
	public void setInformation(String anInformation) {
		// The argument is ignored: every call serializes the vocabulary again and replaces the
		// viewer's input.
		vocViewer.setDocument((IntelliTextEditorDocument) sourceViewer.getDocument());
	}

	private static class RawVocabularySourceViewer {
		private SourceViewer viewer;

		public void createControl(Composite aParent) {
			// The viewer has no vertical or overview ruler and shows no annotations overview; it
			// is made read-only right after being configured.
			viewer = new SourceViewer(aParent, null, null, false, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
			viewer.configure(new SourceViewerConfiguration());
			viewer.setEditable(false);
		}
		
		public Control getControl() {
			return viewer.getTextWidget();
		}
		
		/**
		 * Set the input document of the raw vocabulary viewer
		 * @param aDocument
		 */
		public void setDocument(IntelliTextEditorDocument aDocument) {
			// See if we can create a xml document from the platform serializer
			try {
				IlrVocabularyXmlDOMSerializer theSerializer = new IlrVocabularyXmlDOMSerializer();
				// The XML is written into memory and wrapped in a plain Document, so edits to it
				// never reach the editor's own document.
				StringWriter theWriter = new StringWriter();
				theSerializer.writeVocabulary(aDocument.getVocabulary(), theWriter);
				viewer.setInput(new Document(theWriter.toString()));
			} catch (IOException theException) {
				// Do nothing
			}
		}

		/**
		 * Source viewer configuration
		 */
		private class SourceViewerConfiguration extends
				org.eclipse.jface.text.source.SourceViewerConfiguration {

			/**
			 * Only the default content type is configured.
			 */
			public String[] getConfiguredContentTypes(ISourceViewer aSourceViewer) {
				// With only the default type configured, the whole XML text is treated as one
				// partition.
				return new String[] { IDocument.DEFAULT_CONTENT_TYPE };
			}

			public IPresentationReconciler getPresentationReconciler(ISourceViewer aSourceViewer) {
				// The reconciler has no damagers or repairers registered, so the XML is shown
				// without syntax colouring.
				PresentationReconciler theReconciler = new PresentationReconciler();
				return theReconciler;
			}

			/**
			 * @see SourceViewerConfiguration#getInformationControlCreator(ISourceViewer)
			 */
			@Override
			public IInformationControlCreator getInformationControlCreator(
					ISourceViewer sourceViewer) {
				// Hovers in this viewer use a non-resizable control that renders HTML using the
				// plugin's colours.
				return new IInformationControlCreator() {

					public IInformationControl createInformationControl(Shell aShell) {
						return new DefaultInformationControl(aShell, SWT.NONE,
								new HtmlTextPresenter(IntelliTextPlugin.getColorProvider()));
					}

				};
			}

			/**
			 * Add this as an information presenter.
			 * 
			 * @param sourceViewer
			 * @return the information presenter
			 */
			@Override
			public IInformationPresenter getInformationPresenter(
					ISourceViewer sourceViewer) {
				// The information presenter opens a resizable, scrollable HTML control.
				IInformationPresenter thePresenter = new InformationPresenter(
						new IInformationControlCreator() {
							public IInformationControl createInformationControl(Shell aShell) {
								return new DefaultInformationControl(aShell,
										SWT.RESIZE, SWT.H_SCROLL | SWT.V_SCROLL,
										new HtmlTextPresenter(false, IntelliTextPlugin.getColorProvider()));
							}
						});
				return thePresenter;
			}
		}
	}
}
