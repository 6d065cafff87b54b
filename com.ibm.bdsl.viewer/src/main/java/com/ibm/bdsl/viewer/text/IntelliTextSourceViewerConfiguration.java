/*
 * Configures a JFace source viewer for IntelliText editing by handing it double-click, formatting,
 * content-assist, hover, outline, quick-assist and information-popup objects, most of them freshly
 * built on each call. Many methods cast the viewer to IntelliTextSourceViewer, so this
 * configuration only works when installed on that viewer type. One private factory builds
 * HTML-rendering DefaultInformationControl popups and is shared by the annotation hover, text
 * hover, content assistant and quick assist. Popup sizes for completion are kept in named sections
 * of the viewer environment's dialog settings, so they survive between sessions.
 */
package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.IntelliTextHover;
import com.ibm.bdsl.viewer.contentassist.IntelliTextQuickAssistProcessor;
import com.ibm.bdsl.viewer.contentassist.PredictionProcessor;
import com.ibm.bdsl.viewer.contentassist.TreeCompletionInformationControl;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.source.IIntelliTextSourceViewerConfiguration;
import com.ibm.bdsl.viewer.source.IntelliTextAnnotationHover;
import com.ibm.bdsl.viewer.source.IntelliTextCommentStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextContentAssistant;
import com.ibm.bdsl.viewer.source.IntelliTextCorrectingStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextDoubleClickStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextFormattingStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.source.OutlineInformationControl;
import com.ibm.bdsl.viewer.ui.text.html.HtmlTextPresenter;
import com.ibm.rules.bidi.IlrBidiUtil;

import ilog.rules.brl.contentassist.IlrBRLTextHoverAssist;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class IntelliTextSourceViewerConfiguration extends SourceViewerConfiguration implements IIntelliTextSourceViewerConfiguration {

	/**
	 * Returning null means no comment strategy is offered by this configuration; callers must
	 * handle the missing strategy.
	 */
	@Override
	public IntelliTextCommentStrategy getContentComment() {
		return null;
	}

	/**
	 * A new corrector is built on every call, so no correction state is shared between callers.
	 */
	@Override
	public IntelliTextCorrectingStrategy getContentCorrector(IntelliTextSourceViewer sourceViewer) {
		return new IntelliTextCorrectingStrategy();
	}

	/**
	 * Default-type text gets the IntelliText double-click strategy and any other type gets the
	 * stock JFace one; since only the default type is configured, the second branch serves types
	 * outside that list.
	 */
	@Override
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		if (contentType == IDocument.DEFAULT_CONTENT_TYPE) {
			return new IntelliTextDoubleClickStrategy();
        } else {
            return new DefaultTextDoubleClickStrategy();
        }
	}
	
	/**
	 * Passing null as the status text gives the hover popup no status line, unlike the text hover,
	 * which shows a focus hint.
	 */
	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		IInformationControlCreator sourceViewerInformationControlCreator = getInformationControlCreator(sourceViewer, null);
		IntelliTextAnnotationHover annotationHover = new IntelliTextAnnotationHover(sourceViewerInformationControlCreator);
		return annotationHover;
	}

	/**
	 * Only the default content type is declared, so every processor and provider below is
	 * registered under that single key.
	 */
	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE };
	}
	
	/**
	 * The IntelliText formatting strategy is installed as the master pass over the default type,
	 * and no slave strategies are added; the cast requires an IntelliTextSourceViewer.
	 */
	@Override
	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		MultiPassContentFormatter formatter = new MultiPassContentFormatter(getConfiguredDocumentPartitioning(sourceViewer), IDocument.DEFAULT_CONTENT_TYPE);
        formatter.setMasterStrategy(new IntelliTextFormattingStrategy((IntelliTextSourceViewer) sourceViewer));
        return formatter;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		IntelliTextSourceViewer intelliTextSourceViewer = (IntelliTextSourceViewer) sourceViewer;
		IntelliTextContentAssistant assistant = new IntelliTextContentAssistant(intelliTextSourceViewer);
         
        // The proposal popup size is stored in the "completion_proposal_size" settings section,
        // created on first use by getSettings.
        assistant.setRestoreCompletionProposalSize(getSettings(
        		intelliTextSourceViewer, "completion_proposal_size"));
         
        assistant.setContentAssistProcessor(createCompletionProcessor(sourceViewer), IDocument.DEFAULT_CONTENT_TYPE);
         
        // Auto-activation waits 500 ms after a trigger before proposals appear; the popup overlays
        // the text, and context info is shown above the line.
        assistant.setAutoActivationDelay(500);
        assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
        assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
        assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer, null));
         
        return assistant;
	}
	
	/**
	 * Builds a presenter whose popup is a tree completion control anchored below the caret, sized
	 * at least 80 characters by 20 lines with no upper bound.
	 */
	public IInformationPresenter getCompletionPresenter(
			IntelliTextSourceViewer viewer) {
		
		InformationPresenter presenter = new InformationPresenter(getCompletionPresenterControlCreator(viewer));
        presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(viewer));
        presenter.setAnchor(AbstractInformationControlManager.ANCHOR_BOTTOM);
        presenter.setSizeConstraints(80, 20, true, false);
         
        IInformationProvider provider = new IInformationProvider() {
 
            // The caret offset is ignored; the subject is the current selection, with x as its
            // start and y as its length.
            public IRegion getSubject(ITextViewer textViewer, int offset) {
            	Point selectedRange = textViewer.getSelectedRange();
                return new Region(selectedRange.x, selectedRange.y);
            }
 
            // The string handed to the popup is the content-type name rather than text computed
            // from the selection.
            public String getInformation(ITextViewer textViewer, IRegion subject) {
            	return IDocument.DEFAULT_CONTENT_TYPE;
            }
             
        };
         
        presenter.setInformationProvider(provider, IDocument.DEFAULT_CONTENT_TYPE);
        // Only the size of the control is restored, not its location.
        presenter.setRestoreInformationControlBounds(getSettings(viewer, "completion_presenter_size"), false, true);
         
        return presenter;
	}
	
	/**
	 * Each popup opening creates a new tree control bound to this viewer and builds its widgets in
	 * the given parent shell before it is returned.
	 */
	private IInformationControlCreator getCompletionPresenterControlCreator(
			final ISourceViewer sourceViewer) {
		return new IInformationControlCreator() {
            public IInformationControl createInformationControl(Shell parent) {
                TreeCompletionInformationControl infoControl = new TreeCompletionInformationControl(
                		(IntelliTextSourceViewer) sourceViewer);
                infoControl.createControl(parent);
                return infoControl;
            }
        };
	}

	/**
	 * Same as the completion presenter except the popup is an outline control anchored globally
	 * and no size is restored from settings.
	 */
	public IInformationPresenter getOutlinePresenter(IntelliTextSourceViewer viewer) {
		 
        InformationPresenter presenter = new InformationPresenter(getOutlinePresenterControlCreator(viewer));
        presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(viewer));
        presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
        presenter.setSizeConstraints(80, 20, true, false);
         
        IInformationProvider provider = new IInformationProvider() {
 
            // The subject spans the whole document, from offset 0 to its length, so the outline
            // covers all of the text regardless of the caret.
            public IRegion getSubject(ITextViewer textViewer, int offset) {
                return new Region(0, textViewer.getDocument().getLength());
            }
 
            public String getInformation(ITextViewer textViewer, IRegion subject) {
            	return IDocument.DEFAULT_CONTENT_TYPE;
            }
             
        };
         
        presenter.setInformationProvider(provider, IDocument.DEFAULT_CONTENT_TYPE);
        return presenter;
    }
	
	private IInformationControlCreator getOutlinePresenterControlCreator(
			final IntelliTextSourceViewer viewer) {
		return new IInformationControlCreator() {
            public IInformationControl createInformationControl(Shell parent) {
                OutlineInformationControl infoControl = new OutlineInformationControl(viewer);
                infoControl.createControl(parent);
                return infoControl;
            }
        };
	}
	
	/**
	 * Looks up a named section of the environment's dialog settings and adds it when absent, so
	 * the result is never null and the same section is reused on later calls.
	 */
	private IDialogSettings getSettings(IntelliTextSourceViewer sourceViewer, String sectionName) {
        IDialogSettings dialogSettings = sourceViewer.getEnvironment().getDialogSettings();
        IDialogSettings section = dialogSettings.getSection(sectionName);
        if (section == null) {
        	section = dialogSettings.addNewSection(sectionName);
        }
        return section;
    }
	
	/**
	 * Protected so subclasses can supply another prediction processor; the default one is bound to
	 * this IntelliText viewer.
	 */
	protected PredictionProcessor createCompletionProcessor(ISourceViewer sourceViewer) {
		return new PredictionProcessor(((IntelliTextSourceViewer) sourceViewer));
	}
	
	/**
	 * The popup is right-to-left in a bidi locale and left-to-right otherwise; statusTextField
	 * becomes the popup's status line, and null shows none.
	 */
	private IInformationControlCreator getInformationControlCreator(final ISourceViewer sourceViewer, final String statusTextField) {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				int shellStyle = IlrBidiUtil.isBidiLocale() ? SWT.RIGHT_TO_LEFT : SWT.NONE;
	            return new DefaultInformationControl(parent, shellStyle, 
	            		new HtmlTextPresenter(IntelliTextBundle.getDefault().getColorProvider()),
	            		statusTextField);
			}
		};
	}
	
	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
		return getInformationControlCreator(sourceViewer, null);
	}
	/**
	 * Text hovers use the shared HTML popup with a status line telling the user that F2 gives the
	 * hover focus.
	 */
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		ITextHover hover = new IntelliTextHover(getInformationControlCreator(sourceViewer, "Press F2 for focus."));
		return hover;
	}
	
	/**
	 * Unlike the hovers, this popup is resizable, scrolls both ways and renders HTML with the
	 * presenter's first flag turned off.
	 */
	public IInformationPresenter getInformationPresenter(ISourceViewer sourceViewer) {
		InformationPresenter presenter = new InformationPresenter(new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				int shellStyle = SWT.RESIZE;
		        int style = SWT.V_SCROLL | SWT.H_SCROLL;
		        return new DefaultInformationControl(parent, shellStyle, style, 
		        		new HtmlTextPresenter(false, IntelliTextBundle.getDefault().getColorProvider())); 
			}
		});
		
		presenter.setInformationProvider(new IInformationProvider() {
			// Kept across calls so one hover assist is reused while the document locale stays the
			// same.
			private IlrBRLTextHoverAssist textHoverAssist;
			public IRegion getSubject(ITextViewer textViewer, int offset) {
				// A zero-length region at the caret is used, so only the offset matters when
				// looking up the node.
				return new Region(offset, 0);
			}

			@Override
			public String getInformation(ITextViewer textViewer, IRegion subject) {
				// The cast requires the viewer's document to be an AbstractIntelliTextDocument.
				AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) textViewer.getDocument();
				IlrSyntaxTree.Node node = document.findNode(subject.getOffset(), false, false);
				if (node != null) {
					// Recreate the hover assist when the document locale changes
					if (textHoverAssist == null || document.getLocale() != textHoverAssist.getLocale()) {
						textHoverAssist = new IlrBRLTextHoverAssist(document.getLocale());
					}
				    return textHoverAssist.getHoverInfo(node); 
				}
				// With no syntax-tree node at the offset, null is returned and no information is
				// shown.
				return null;
			}
		}, IDocument.DEFAULT_CONTENT_TYPE);
		return presenter;
	}
	
	/**
	 * Quick assist uses the IntelliText processor and the shared HTML popup without a status line.
	 */
	public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
		QuickAssistAssistant quickAssistAssistant = new QuickAssistAssistant();
 
        quickAssistAssistant.setQuickAssistProcessor(new IntelliTextQuickAssistProcessor());
        quickAssistAssistant.setInformationControlCreator(getInformationControlCreator(sourceViewer, null));
        return quickAssistAssistant;
    }
	
}
