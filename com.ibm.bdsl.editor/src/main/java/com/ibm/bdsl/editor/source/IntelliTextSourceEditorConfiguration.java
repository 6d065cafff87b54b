/*
 * Configures the JFace source viewer for the IntelliText rule editor. It supplies content assist,
 * quick assist, hovers, popup presenters (outline, navigator, grammar, vocabulary, raw vocabulary,
 * completion), and double-click, formatting and correcting strategies. Hovers and assistants share
 * getInformationControlCreator, so their popups render HTML with the editor's color provider. The
 * five document-wide presenters share one pattern: a creator that casts the viewer to
 * IntelliTextSourceEditor and builds the control, and a provider whose subject spans the whole
 * document. Popup size and location are kept in dialog settings sections that are created on first
 * use.
 */
package com.ibm.bdsl.editor.source;

import com.ibm.bdsl.editor.IntelliTextEditor;
import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.viewer.ColorProvider;
import com.ibm.bdsl.viewer.IntelliTextHover;
import com.ibm.bdsl.viewer.contentassist.IntelliTextQuickAssistProcessor;
import com.ibm.bdsl.viewer.contentassist.PredictionProcessor;
import com.ibm.bdsl.viewer.contentassist.TreeCompletionInformationControl;
import com.ibm.bdsl.viewer.source.GrammarInformationControl;
import com.ibm.bdsl.viewer.source.IIntelliTextSourceViewerConfiguration;
import com.ibm.bdsl.viewer.source.IntelliTextAnnotationHover;
import com.ibm.bdsl.viewer.source.IntelliTextContentAssistant;
import com.ibm.bdsl.viewer.source.IntelliTextCommentStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextCorrectingStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextDoubleClickStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextFormattingStrategy;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.source.OutlineInformationControl;
import com.ibm.bdsl.viewer.ui.text.html.HtmlTextPresenter;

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
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class IntelliTextSourceEditorConfiguration extends TextSourceViewerConfiguration implements IIntelliTextSourceViewerConfiguration {
  /**
   * Read lazily inside the anonymous creators, so each popup takes the editor's color provider at
   * the moment it is built, not when this configuration was created.
   */
  private IntelliTextEditor editor;
  
  public IntelliTextSourceEditorConfiguration(IntelliTextEditor editor) {
    super();
    this.editor = editor;
  }
  
  /**
   * Delegates to the editor; this configuration keeps no template state of its own.
   */
  public boolean isInTemplateMode() {
    return editor.isInTemplateMode();
  }
  
  /**
   * Gives the ruler hover the same HTML-rendering control as the other popups, with no status line
   * because null is passed as the status text.
   */
  public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
    return new IntelliTextAnnotationHover(getInformationControlCreator(sourceViewer, null));
  }

  /**
   * Takes the content types from a static method on the editor class; the viewer argument is not
   * consulted.
   */
  public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
    return IntelliTextEditor.getConfiguredContentTypes();
  }

  /**
   * Returns the named section of the plugin's dialog settings, adding it if absent, so callers
   * never get null. Later calls with the same name return that same section, which lets stored
   * sizes or positions survive between popups.
   */
  private IDialogSettings getSettings(String sectionName) {
    IDialogSettings settings= IntelliTextPlugin.getDefault().getDialogSettings().getSection(sectionName);
    if (settings == null)
      settings= IntelliTextPlugin.getDefault().getDialogSettings().addNewSection(sectionName);
    return settings;
  }
  
  /**
   * The viewer must be an IntelliTextSourceViewer or the cast throws ClassCastException. The
   * processor is registered only for the default content type, so other partitions get no
   * proposals. Auto-activation waits 500 ms, and the proposal popup size is remembered under
   * "completion_proposal_size".
   */
  public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
    IntelliTextContentAssistant assistant= new IntelliTextContentAssistant((IntelliTextSourceViewer)sourceViewer);
    assistant.setRestoreCompletionProposalSize(getSettings("completion_proposal_size")); //$NON-NLS-1$
    assistant.setContentAssistProcessor(createCompletionProcessor(editor), IDocument.DEFAULT_CONTENT_TYPE);
    assistant.setAutoActivationDelay(500);
    assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
    assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
    assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer, null));
    return assistant;
  }
  
  /**
   * Overridable hook. The processor is built from the editor's own viewer, not from the viewer
   * passed to getContentAssistant.
   */
  protected PredictionProcessor createCompletionProcessor(IntelliTextEditor editor) {
    return new PredictionProcessor(editor.getIntelliTextSourceViewer());
  }

  
  /**
   * A new assistant is built on each call, using the shared HTML popup without status text for its
   * information control.
   */
  public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
    QuickAssistAssistant assistant= new QuickAssistAssistant();
    assistant.setQuickAssistProcessor(new IntelliTextQuickAssistProcessor());
    assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer, null));
    return assistant;
  }


  /**
   * Builds a scanner that marks text from "//" to the end of the line as one italic token in the
   * single-line comment color, with no background. Because of the backslash escape character, a
   * backslash right before a line break carries the comment onto the next line.
   */
  protected ITokenScanner createSingleLineCommentScanner(ColorProvider colorProvider) {
    RuleBasedScanner scanner= new RuleBasedScanner();
    Token token= new Token(new TextAttribute(colorProvider.getColor(ColorProvider.SINGLE_LINE_COMMENT), null, SWT.ITALIC));
    scanner.setRules(new IRule[] {
        new EndOfLineRule("//", token, '\\') }); //$NON-NLS-1$
    return scanner;
  } 

  protected ITokenScanner createMultiLineCommentScanner(ColorProvider colorProvider) {
    RuleBasedScanner scanner= new RuleBasedScanner();
    Token token= new Token(new TextAttribute(colorProvider.getColor(ColorProvider.MULTI_LINE_COMMENT), null, SWT.ITALIC));
    scanner.setRules(new IRule[] {
      new MultiLineRule("/*", "*/", token, '\\') }); //$NON-NLS-1$
    return scanner;
  } 

  /**
   * The status text tells the user that F2 moves focus into the hover. The content type is
   * ignored, so every partition gets the same hover.
   */
  public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
    return new IntelliTextHover(getInformationControlCreator(sourceViewer, "Press F2 for focus.")); //$NON-NLS-1$
  }
  
  /**
   * The status text is captured in the returned creator; null gives a popup without a status line.
   * Each createInformationControl call builds a new control and a new HtmlTextPresenter on the
   * given shell.
   */
  public IInformationControlCreator getInformationControlCreator(ISourceViewer viewer, final String statusTextField) {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        return new DefaultInformationControl(parent, statusTextField, new HtmlTextPresenter(editor.getColorProvider()));
      }
    };
  }
  
  /**
   * Overload that delegates with a null status text.
   */
  public IInformationControlCreator getInformationControlCreator(ISourceViewer viewer) {
    return getInformationControlCreator(viewer, null);
  }

  /**
   * Builds a resizable popup with both scroll bars that shows documentation for the syntax node at
   * the caret. The provider is registered only for the default content type.
   */
  public IInformationPresenter getInformationPresenter(ISourceViewer sourceViewer) {
    InformationPresenter presenter= new InformationPresenter(new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        return new DefaultInformationControl(parent, SWT.RESIZE, SWT.V_SCROLL | SWT.H_SCROLL, new HtmlTextPresenter(false, editor.getColorProvider()));
      }
    });
    presenter.setInformationProvider(new IInformationProvider() {
      // Cached per presenter and reused across invocations until the document locale changes.
      private IlrBRLTextHoverAssist textHoverAssist;
      public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        // Zero-length region at the invocation offset: the node lookup below needs only a
        // position. For example, a caret at 57 gives Region(57, 0).
        return new Region(invocationOffset, 0);
      }

      public String getInformation(ITextViewer textViewer, IRegion subject) {
        IntelliTextEditorDocument document = (IntelliTextEditorDocument)textViewer.getDocument();
        // Finds the syntax-tree node at the subject offset. When no node is found, null is
        // returned and the presenter shows nothing.
        IlrSyntaxTree.Node node = document.findNode(subject.getOffset(), false, false);
        if (node != null) {
          // recreate the hover assist when the document locale has changed
          if (textHoverAssist == null || document.getLocale() != textHoverAssist.getLocale()) {
            textHoverAssist = new IlrBRLTextHoverAssist(document.getLocale());   
          }
          return textHoverAssist.getHoverInfo(node);
        }
        return null;
      }
    }, IDocument.DEFAULT_CONTENT_TYPE);
    
    return presenter;
  }
  
  /**
   * The viewer must be an IntelliTextSourceEditor. createControl builds the widgets on the parent
   * shell before the control is handed to the presenter.
   */
  private IInformationControlCreator getOutlinePresenterControlCreator(final ISourceViewer sourceViewer) {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        OutlineInformationControl informationControl= new OutlineInformationControl((IntelliTextSourceEditor)sourceViewer);
        informationControl.createControl(parent);
        return informationControl;
      }
    };
  }

  private IInformationControlCreator getOutlineNavigatorControlCreator(final ISourceViewer sourceViewer) {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        // Unlike the other creators, this goes through the overridable factory method, so
        // subclasses can supply their own navigator control.
        OutlineNavigatorControl informationControl= newOutlineNavigatorControl((IntelliTextSourceEditor)sourceViewer);
        informationControl.createControl(parent);
        return informationControl;
      }
    };
  }

  /**
   * Subclass hook; the default builds a plain OutlineNavigatorControl for the given editor viewer.
   */
  protected OutlineNavigatorControl newOutlineNavigatorControl(IntelliTextSourceEditor sourceViewer) {
    return new OutlineNavigatorControl(sourceViewer);
  }
  
  
  /**
   * Same shape as the outline creator, but builds a grammar control; the viewer must be an
   * IntelliTextSourceEditor.
   */
  private IInformationControlCreator getGrammarPresenterControlCreator(final ISourceViewer sourceViewer) {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        GrammarInformationControl informationControl= 
          new GrammarInformationControl((IntelliTextSourceEditor)sourceViewer);
        informationControl.createControl(parent);
        return informationControl;
      }
    };
  }
  
  /**
   * Same shape as the outline creator, but builds a vocabulary control; the viewer must be an
   * IntelliTextSourceEditor.
   */
  private IInformationControlCreator getVocabularyPresenterControlCreator(final ISourceViewer sourceViewer) {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        VocabularyInformationControl informationControl= 
          new VocabularyInformationControl((IntelliTextSourceEditor)sourceViewer);
        informationControl.createControl(parent);
        return informationControl;
      }
    };
  }

  /**
   * Same shape as the outline creator, but builds a raw vocabulary control; the viewer must be an
   * IntelliTextSourceEditor.
   */
  private IInformationControlCreator getRawVocabularyPresenterControlCreator(final ISourceViewer sourceViewer) {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        RawVocabularyInformationControl informationControl= 
          new RawVocabularyInformationControl((IntelliTextSourceEditor)sourceViewer);
        informationControl.createControl(parent);
        return informationControl;
      }
    };
  }

  /**
   * Same shape as the outline creator, but builds the tree completion control; the viewer must be
   * an IntelliTextSourceEditor.
   */
  private IInformationControlCreator getCompletionPresenterControlCreator(final ISourceViewer sourceViewer) {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        TreeCompletionInformationControl informationControl= 
          new TreeCompletionInformationControl((IntelliTextSourceEditor)sourceViewer);
        informationControl.createControl(parent);
        return informationControl;
      }
    };
  }
  
  /**
   * Global anchoring places the popup relative to the viewer as a whole, not the caret. Size
   * constraints of 80 characters by 20 lines act as a minimum, not a maximum, because
   * enforceAsMinimalSize is true and enforceAsMaximalSize is false.
   */
  public IInformationPresenter getOutlinePresenter(IntelliTextSourceViewer sourceViewer) {
    InformationPresenter presenter= new InformationPresenter(getOutlinePresenterControlCreator(sourceViewer));
    presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
    presenter.setSizeConstraints(80, 20, true, false);
    presenter.setInformationProvider(new IInformationProvider() {
      public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        // The subject covers the whole document; a 1200-character document gives Region(0, 1200),
        // whatever the invocation offset.
        return new Region(0, textViewer.getDocument().getLength());
      }
      public String getInformation(ITextViewer textViewer, IRegion subject) {
        // The returned string is just a non-null value so the presenter opens the control; the
        // outline control takes its content from the viewer it was built with.
        return IDocument.DEFAULT_CONTENT_TYPE;
      }
    }, IDocument.DEFAULT_CONTENT_TYPE);
    return presenter;
  }
  
  /**
   * Same setup as the outline presenter, but the popup control comes from the overridable
   * navigator factory. The viewer is typed as ISourceViewer, yet the creator still casts it to
   * IntelliTextSourceEditor.
   */
  public IInformationPresenter getOutlineNavigator(ISourceViewer sourceViewer) {
    InformationPresenter presenter= new InformationPresenter(getOutlineNavigatorControlCreator(sourceViewer));
    presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
    presenter.setSizeConstraints(80, 20, true, false);
    presenter.setInformationProvider(new IInformationProvider() {
      public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        return new Region(0, textViewer.getDocument().getLength());
      }
      public String getInformation(ITextViewer textViewer, IRegion subject) {
        return IDocument.DEFAULT_CONTENT_TYPE;
      }
    }, IDocument.DEFAULT_CONTENT_TYPE);
    return presenter;
  }  
  
  /**
   * Same setup as the outline presenter, showing the grammar control over the whole document.
   */
  public IInformationPresenter getGrammarPresenter(ISourceViewer sourceViewer) {
    InformationPresenter presenter= new InformationPresenter(getGrammarPresenterControlCreator(sourceViewer));
    presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
    presenter.setSizeConstraints(80, 20, true, false);
    presenter.setInformationProvider(new IInformationProvider() {
      public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        return new Region(0, textViewer.getDocument().getLength());
      }
      public String getInformation(ITextViewer textViewer, IRegion subject) {
        return IDocument.DEFAULT_CONTENT_TYPE;
      }
    }, IDocument.DEFAULT_CONTENT_TYPE);
    return presenter;
  }
  
  /**
   * Same setup as the outline presenter, showing the vocabulary control over the whole document.
   */
  public IInformationPresenter getVocabularyPresenter(ISourceViewer sourceViewer) {
    InformationPresenter presenter= new InformationPresenter(getVocabularyPresenterControlCreator(sourceViewer));
    presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
    presenter.setSizeConstraints(80, 20, true, false);
    presenter.setInformationProvider(new IInformationProvider() {
      public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        return new Region(0, textViewer.getDocument().getLength());
      }
      public String getInformation(ITextViewer textViewer, IRegion subject) {
        return IDocument.DEFAULT_CONTENT_TYPE;
      }
    }, IDocument.DEFAULT_CONTENT_TYPE);
    return presenter;
  }

  /**
   * Same setup as the outline presenter, showing the raw vocabulary control over the whole
   * document.
   */
  public IInformationPresenter getRawVocabularyPresenter(ISourceViewer sourceViewer) {
    InformationPresenter presenter= new InformationPresenter(getRawVocabularyPresenterControlCreator(sourceViewer));
    presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    presenter.setAnchor(AbstractInformationControlManager.ANCHOR_GLOBAL);
    presenter.setSizeConstraints(80, 20, true, false);
    presenter.setInformationProvider(new IInformationProvider() {
      public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        return new Region(0, textViewer.getDocument().getLength());
      }
      public String getInformation(ITextViewer textViewer, IRegion subject) {
        return IDocument.DEFAULT_CONTENT_TYPE;
      }
    }, IDocument.DEFAULT_CONTENT_TYPE);
    return presenter;
  }

  /**
   * Unlike the other presenters, this one is anchored below its subject, and its subject follows
   * the current selection instead of the whole document.
   */
  public IInformationPresenter getCompletionPresenter(IntelliTextSourceViewer sourceViewer) {
    InformationPresenter presenter= new InformationPresenter(getCompletionPresenterControlCreator(sourceViewer));
    presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
    presenter.setAnchor(AbstractInformationControlManager.ANCHOR_BOTTOM);
    presenter.setSizeConstraints(80, 20, true, false);
    presenter.setInformationProvider(new IInformationProvider() {
      public IRegion getSubject(ITextViewer textViewer, int invocationOffset) {
        // Point.x is the selection offset and Point.y its length; a selection at 40 of 5
        // characters gives Region(40, 5), and a bare caret gives a length of 0.
        Point locations = textViewer.getSelectedRange();
        return new Region(locations.x, locations.y);
      }
      public String getInformation(ITextViewer textViewer, IRegion subject) {
        return IDocument.DEFAULT_CONTENT_TYPE;
      }
    }, IDocument.DEFAULT_CONTENT_TYPE);
    // With restoreSize false and restoreLocation true, only the popup location is saved and
    // restored in this section; the size is not.
    presenter.setRestoreInformationControlBounds(getSettings("completion_presenter_size"), false, true); //$NON-NLS-1$
    return presenter;
  }
  

  public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
    // The content type is compared by reference to the default-type constant. Matching partitions
    // get the IntelliText strategy; any other type gets JFace's default word selection.
    if (contentType == IDocument.DEFAULT_CONTENT_TYPE)
      return new IntelliTextDoubleClickStrategy();
    return new DefaultTextDoubleClickStrategy();
  }  
  
  public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
    // The default content type is the master partition, and only a master strategy is set, so no
    // per-partition slave strategies run. The cast requires an IntelliTextSourceEditor.
    MultiPassContentFormatter formatter= new MultiPassContentFormatter(getConfiguredDocumentPartitioning(sourceViewer), IDocument.DEFAULT_CONTENT_TYPE);
    formatter.setMasterStrategy(new IntelliTextFormattingStrategy((IntelliTextSourceEditor)sourceViewer));
    return formatter;
  }

  /**
   * A new corrector is returned on each call; the viewer argument is not used.
   */
  public IntelliTextCorrectingStrategy getContentCorrector(IntelliTextSourceViewer sourceViewer) {
    return new IntelliTextCorrectingStrategy();
  }

  /**
   * No comment strategy is supplied here; callers get null and must handle that unless a subclass
   * overrides this method.
   */
  public IntelliTextCommentStrategy getContentComment() {
    return null;
  }
}
