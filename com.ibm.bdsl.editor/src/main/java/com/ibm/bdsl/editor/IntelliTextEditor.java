/*
 * An abstract Eclipse text editor for business rule documents that wires up a document provider, a
 * source viewer with folding, a documentation presenter and a navigator, and turns parse results
 * into problem annotations and outline updates. init installs the provider and viewer
 * configuration before the superclass init runs. createSourceViewer and createPartControl then
 * build and decorate the viewer, and createActions registers the text operation actions and
 * installs the navigator. The editor listens to its document: startParsing, markerAdded and
 * stopParsing share the parsing flag and the problems manager that doSetInput takes from the
 * current document. A preference listener, registered in the constructor and removed in dispose,
 * pushes prediction and parse settings into the current document.
 */
package com.ibm.bdsl.editor;

import com.ibm.bdsl.editor.contentoutline.IUpdatableOutlinePage;
import com.ibm.bdsl.editor.contentoutline.SyntaxTreeOutlinePage;
import com.ibm.bdsl.editor.document.IIntelliTextEditorDocumentProvider;
import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.editor.problem.IIntelliTextProblemAnnotationModel;
import com.ibm.bdsl.editor.problem.ResourceProblemManager;
import com.ibm.bdsl.editor.source.IntelliTextSourceEditor;
import com.ibm.bdsl.editor.source.IntelliTextSourceEditorConfiguration;
import com.ibm.bdsl.editor.views.GrammarViewPage;
import com.ibm.bdsl.viewer.ColorProvider;
import com.ibm.bdsl.viewer.ISyntaxTreeProvider;
import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.IntelliTextNavigator;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentListener;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;
import com.ibm.bdsl.viewer.source.AnnotationAccessWrapper;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.ui.text.html.HtmlTextPresenter;

import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.IElementStateListener;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.ITextEditorExtension;
import org.eclipse.ui.texteditor.ITextEditorExtension2;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;
import org.eclipse.ui.texteditor.TextOperationAction;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * This is the Eclipse text editor for business rule language documents.
 * 
 */

public abstract class IntelliTextEditor extends TextEditor implements IntelliTextDocumentListener,
      ISyntaxTreeProvider, IElementStateListener
{
   /**
    * Command ids used in createActions both as action definition ids and, for most of them, as the
    * keys the actions are registered under.
    */
   public final static String       SHOW_OUTLINE             = "com.ibm.bdsl.viewer.text.outline";
   public final static String       SHOW_OUTLINE_NAVIGATOR   = "com.ibm.bdsl.viewer.text.outlineNavigator";
   public final static String       SHOW_GRAMMAR             = "com.ibm.bdsl.viewer.text.grammar";
   public final static String       SHOW_VOCABULARY          = "com.ibm.bdsl.viewer.text.vocabulary";
   public final static String       SHOW_COMPLETION          = "com.ibm.bdsl.viewer.text.completion";
   public final static String       SHOW_DOC                 = "com.ibm.bdsl.viewer.text.documentation";
   public final static String       RELOAD_DEFINITION        = "com.ibm.bdsl.viewer.text.reload";
   public final static String       FORMAT                   = "com.ibm.bdsl.viewer.text.format";
   public final static String       FORMAT_MENUITEM          = "com.ibm.bdsl.viewer.actions.Format";
   public final static String       CORRECT                  = "com.ibm.bdsl.viewer.text.correct";
   public final static String       CORRECT_MENUITEM         = "com.ibm.bdsl.viewer.actions.Correct";  
   // Content type for SINGLE LINE COMMENT    
   public final static String       BRL_SINGLE_LINE_COMMENT  = "__brl_singleline_comment";
   // Content type for MULTI LINE COMMENT    
   public final static String       BRL_MULTI_LINE_COMMENT   = "__brl_multiline_comment";
   /**
    * Created lazily by getIntelliTextEnvironment; the same instance goes to the source viewer and
    * to every document set in doSetInput.
    */
   private IntelliTextEnvironment   environment;
   private ColorProvider            colorProvider;
   /**
    * Stays null until getAdapter is first asked for an IContentOutlinePage, which is why
    * syntaxTreeChanged and outlinePageUpdater test it before use.
    */
   private IUpdatableOutlinePage    outlinePage;
   /**
    * True only between startParsing and stopParsing; markerAdded drops markers while it is false.
    */
   private boolean                  parsing;
   /**
    * Problem manager of the current document, set in doSetInput and cleared to null while
    * switching input; hasError tests it for null, but the parse callbacks use it directly.
    */
   private ResourceProblemManager   problems;
   /**
    * Created once by enableNavigator and released by disableNavigator in dispose.
    */
   private IntelliTextNavigator     navigator;
   /**
    * Built in createPartControl and nulled in dispose; getAdapter checks it because it can be
    * asked for adapters before or after that window.
    */
   private ProjectionSupport        projectionSupport;
   private InformationPresenter     informationPresenter;
   /**
    * Kept in a field so dispose can remove the exact instance the constructor registered.
    */
   private PredictionPropertyChangeListener fPredictionPropertyChangeListener;

   public IntelliTextEditor()
   {

      super();
      // The color provider is shared through the plugin, and the HTML presenter built in
      // createPartControl reads it through getColorProvider.
      colorProvider = IntelliTextPlugin.getColorProvider();
      IPreferenceStore preferenceStore = IntelliTextPlugin.getDefault().getPreferenceStore();
      fPredictionPropertyChangeListener = new PredictionPropertyChangeListener(preferenceStore);
      // Registering here means preference changes can arrive before any input is set; each branch
      // of the listener then finds no document and does nothing.
      preferenceStore.addPropertyChangeListener(fPredictionPropertyChangeListener);
   }
   
   @Override
   protected void handleCursorPositionChanged() {
      super.handleCursorPositionChanged();
   }

   /**
    * Sets the key binding scopes of this editor.
    * 
    * @see org.eclipse.ui.editors.text.TextEditor#initializeKeyBindingScopes()
    */
   protected void initializeKeyBindingScopes()
   {
      /** This is where we can associate specific key bindings to this context */
      setKeyBindingScopes(new String[]
      { "com.ibm.bdsl.editor.bdslEditorScope", "org.eclipse.ui.textEditorScope" });
   }
   
   /**
    * @see org.eclipse.ui.texteditor.AbstractTextEditor#initializeEditor()
    */
   protected void initializeEditor()
   {
      super.initializeEditor();
      // Both menus are registered under these ids, so contributions aimed at them show up in this
      // editor's ruler and text context menus.
      setRulerContextMenuId("#IntelliTextEditorRulerContext");
      setEditorContextMenuId("#IntelliTextEditorContext");
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.texteditor.AbstractTextEditor#init(org.eclipse.ui.IEditorSite,
    * org.eclipse.ui.IEditorInput)
    */
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      // The provider and the viewer configuration have to be in place before super.init, which
      // connects the input through the provider; with a null input neither is set and only
      // super.init runs.
      if (input != null)
      {
         IIntelliTextEditorDocumentProvider provider = createDocumentProvider(input);
         setDocumentProvider(provider);
         setSourceViewerConfiguration(createSourceViewerConfiguration(this));
         // Registering the editor lets the provider call elementDirtyStateChanged, which mirrors
         // the dirty state into the annotation model; dispose removes this listener again.
         provider.addElementStateListener(this);
      }      
      super.init(site, input);
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.texteditor.AbstractDecoratedTextEditor#createPartControl(org.eclipse.swt.widgets.Composite)
    */
   public void createPartControl(Composite parent)
   {
      // The superclass builds the source viewer through createSourceViewer, so getSourceViewer is
      // usable from here on.
      super.createPartControl(parent);
      // Forces UTF-8 when an encoding support was installed; doSetInput repeats this after every
      // input change.
      if (fEncodingSupport != null)
         fEncodingSupport.setEncoding("UTF-8");
      
      // install projection support on the viewer
      ProjectionViewer viewer =
            (ProjectionViewer) getSourceViewer();
      // The cast requires createBRLSourceViewer to return a ProjectionViewer subtype; otherwise
      // part creation fails with a ClassCastException.
      projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(),
            getSharedColors());
      // Making error and warning annotations summarizable lets a collapsed region show a summary
      // of the problems hidden inside it.
      projectionSupport
            .addSummarizableAnnotationType("com.ibm.bdsl.problem.error");
      projectionSupport
            .addSummarizableAnnotationType("com.ibm.bdsl.problem.warning");
      // Hovering over a collapsed region shows its content in a plain DefaultInformationControl.
      projectionSupport.setHoverControlCreator(new IInformationControlCreator() {
          public IInformationControl createInformationControl(Shell parent) {
              return new DefaultInformationControl(parent);
          }
      });      
      // Installed only after the annotation types and hover creator are configured, so the
      // installed support uses them.
      projectionSupport.install();
      
      // TOGGLE switches projection on straight away, so folding is active as soon as the editor
      // opens.
      viewer.doOperation(ProjectionViewer.TOGGLE);
      
      // Create information presenter
      IInformationControlCreator creator =
            new IInformationControlCreator() {
               // The control renders HTML through HtmlTextPresenter with the editor's colors, can
               // be resized, and scrolls in both directions.
               public IInformationControl createInformationControl(
                     Shell parent) {
                  int style = SWT.H_SCROLL | SWT.V_SCROLL;
                  return new DefaultInformationControl(parent,
                        SWT.RESIZE, style, new HtmlTextPresenter(true,
                              getColorProvider()));
               }
            };
      informationPresenter = new InformationPresenter(creator);
      // Both flags are true, so 60 by 10 characters acts as both the minimum and the maximum size,
      // which fixes the popup at that size.
      informationPresenter.setSizeConstraints(60, 10, true, true);
      // Installing needs the viewer, so this can only happen after super.createPartControl has
      // created it.
      informationPresenter.install(getSourceViewer());
      
      // Update the presentation of the text widget decorations.
      ((IntelliTextSourceEditor)getSourceViewer()).updatePresentation();
      
      // Subclass hook called last, once the viewer, projection support and presenter all exist.
      adaptTextEditorActions();
   }
   
   /*
    * @see org.eclipse.ui.texteditor.AbstractDecoratedTextEditor#getSourceViewerDecorationSupport(org.eclipse.jface.text.source.ISourceViewer)
    */
   protected SourceViewerDecorationSupport getSourceViewerDecorationSupport(ISourceViewer viewer)
   {
      // Built once and cached in the inherited field; createSourceViewer calls this with the new
      // viewer so the support is bound to it.
      if (fSourceViewerDecorationSupport == null)
      {
         fSourceViewerDecorationSupport = new SourceViewerDecorationSupport(viewer, getOverviewRuler(), getAnnotationAccess(), getSharedColors())
         {
            /*
             * @see org.eclipse.ui.texteditor.SourceViewerDecorationSupport#createAnnotationPainter()
             */
            protected org.eclipse.jface.text.source.AnnotationPainter createAnnotationPainter()
            {
               // The same squiggle strategy is registered under two keys, so annotation types
               // configured with either "SQUIGGLES" or "PROBLEM_UNDERLINE" are drawn as squiggly
               // underlines.
               AnnotationPainter painter = super.createAnnotationPainter();
               painter.addDrawingStrategy("SQUIGGLES", SQUIGGLES_STRATEGY);
               painter.addDrawingStrategy("PROBLEM_UNDERLINE", SQUIGGLES_STRATEGY);
               return painter;
            }
         };
         // Applies the default preference keys to the new support; the override below only
         // delegates.
         configureSourceViewerDecorationSupport(fSourceViewerDecorationSupport);
      }

      return fSourceViewerDecorationSupport;
   }

   /*
    * @see org.eclipse.ui.texteditor.AbstractDecoratedTextEditor#configureSourceViewerDecorationSupport(org.eclipse.ui.texteditor.SourceViewerDecorationSupport)
    */
   protected void configureSourceViewerDecorationSupport(SourceViewerDecorationSupport support)
   {
      super.configureSourceViewerDecorationSupport(support);
   }
   
   /**
    * A single static strategy instance, shared by the painters of every editor instance.
    */
   private static final AnnotationPainter.IDrawingStrategy SQUIGGLES_STRATEGY = new AnnotationPainter.SquigglesStrategy();

   public void setAction(String actionID, IAction action)
   {
      // The action currently stored under the id, or null if none was registered yet, is handed to
      // the rebinding hook as the old action.
      IAction curAction = getAction(actionID);
      // A null action skips the rebinding hook but is still passed on to the superclass.
      if(action != null){
    	  replaceTextEditoActionBinding(actionID, curAction, action);
      }
      super.setAction(actionID, action);
   }
   
   /**
    * @return String
    */
   public String getText()
   {
      // Reads the full text of the provider's document for the current input, not the text of the
      // widget.
      return getDocumentProvider().getDocument(getEditorInput()).get();
   }


   protected void markInNavigationHistory()
   {
      super.markInNavigationHistory();
   }

   /**
    * The empty body means help context ids passed in by the superclass are ignored.
    */
   protected void setHelpContextId(String id)
   {
   }

   // ********************************
   // * Overriding various behaviours
   // ********************************

   /**
    * The objective must be to create a document provider
    * 
    * @param editorInput the input of the editor
    * @return the document provider to set
    * 
    */
   protected abstract IIntelliTextEditorDocumentProvider createDocumentProvider(
         IEditorInput editorInput);

   protected SourceViewerConfiguration createSourceViewerConfiguration(IntelliTextEditor editor)
   {
      // The configuration is bound to this editor instance.
      return new IntelliTextSourceEditorConfiguration(this);
   }


    /**
     * @see org.eclipse.ui.texteditor.AbstractTextEditor#createActions()
     */
    protected void createActions() {
        // The superclass actions are created first, and the ones below are added next to them.
        // Each TextOperationAction takes its label and tooltip from the plugin resource bundle
        // using the given key prefix, and it runs the given operation code on the viewer.
        super.createActions();

        IAction a = new TextOperationAction(
            IntelliTextPlugin.getDefault().getResourceBundle(),
            "ContentAssistProposal.", this, //$NON-NLS-1$
            ISourceViewer.CONTENTASSIST_PROPOSALS);
        a.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        setAction("ContentAssistProposal", a); //$NON-NLS-1$
        // Marked as state dependent, so its enablement is refreshed when the editor's read-only
        // state changes.
        markAsStateDependentAction("ContentAssistProposal", true); //$NON-NLS-1$
   
        // The trailing true lets the action run on read-only input. Outline, navigator, grammar,
        // reload, vocabulary and documentation actions all pass true; Correct and ShowCompletion
        // pass false.
        a = new TextOperationAction(
            IntelliTextPlugin.getDefault().getResourceBundle(),
            "ShowOutline.", this, //$NON-NLS-1$
            IntelliTextSourceViewer.SHOW_OUTLINE, true);
        a.setActionDefinitionId(SHOW_OUTLINE);
        setAction(SHOW_OUTLINE, a);
        
        a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
                "ShowOutlineNavigator.", this, //$NON-NLS-1$
                IntelliTextSourceViewer.SHOW_OUTLINE_NAVIGATOR, true);
        a.setActionDefinitionId(SHOW_OUTLINE_NAVIGATOR);
        setAction(SHOW_OUTLINE_NAVIGATOR, a);

        a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
                "ShowGrammar.", this, //$NON-NLS-1$
                IntelliTextSourceViewer.SHOW_GRAMMAR, true);
        a.setActionDefinitionId(SHOW_GRAMMAR);
        setAction(SHOW_GRAMMAR, a);

        a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
                "ReloadDefinition.", this, //$NON-NLS-1$
                IntelliTextSourceViewer.RELOAD_DEFINITION, true);
        a.setActionDefinitionId(RELOAD_DEFINITION);
        setAction(RELOAD_DEFINITION, a);
        
        a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
                "Format.", this, //$NON-NLS-1$
                ISourceViewer.FORMAT);
        // Registered under the key "Format" but bound to the FORMAT command id; marking it as
        // state and selection dependent refreshes its enablement on read-only changes and on
        // selection changes.
        a.setActionDefinitionId(FORMAT);
        setAction("Format", a); //$NON-NLS-1$
        markAsStateDependentAction("Format", true); //$NON-NLS-1$
        markAsSelectionDependentAction("Format", true);

        a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
				"Correct.", this, //$NON-NLS-1$
				IntelliTextSourceViewer.CORRECT, false);
        // Correct runs only on modifiable input and, like Format, is refreshed on state and
        // selection changes.
        a.setActionDefinitionId(CORRECT);
        setAction(CORRECT, a);
 
        markAsStateDependentAction(CORRECT, true);
        markAsSelectionDependentAction(CORRECT, true);

        a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
                "ShowVocabulary.", this, //$NON-NLS-1$
                IntelliTextSourceViewer.SHOW_VOCABULARY, true);
        a.setActionDefinitionId(SHOW_VOCABULARY);
        setAction(SHOW_VOCABULARY, a);

        a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
				"ShowCompletion.", this, //$NON-NLS-1$
				IntelliTextSourceViewer.SHOW_COMPLETION, false);
		// ShowCompletion also refuses read-only input and is refreshed when the editor's state
		// changes.
		a.setActionDefinitionId(SHOW_COMPLETION);
		setAction(SHOW_COMPLETION, a);

		markAsStateDependentAction(SHOW_COMPLETION, true);

		a = new TextOperationAction(
				IntelliTextPlugin.getDefault().getResourceBundle(),
				"ShowDoc.", this, //$NON-NLS-1$
				ISourceViewer.INFORMATION, true);
		// Registered under "ShowDoc" and mapped to ISourceViewer.INFORMATION, the documentation
		// popup operation.
		a.setActionDefinitionId(SHOW_DOC);
		setAction("ShowDoc", a); //$NON-NLS-1$

		// Replaces the action that the text editor framework runs on a ruler click with one that
		// selects the clicked annotation.
		a = new SelectAnnotationRulerAction(IntelliTextPlugin.getDefault()
				.getResourceBundle(), "Editor.SelectMarker.", this,
				getVerticalRuler());
		setAction("RulerClick", a);
		// Needs the source viewer, because the navigator is installed on
		// getIntelliTextSourceViewer(); enableNavigator does nothing if a navigator already
		// exists.
		enableNavigator();
	}

	/**
	 * @see org.eclipse.ui.texteditor.AbstractDecoratedTextEditor#createSourceViewer(org.eclipse.swt.widgets.Composite,
	 *      org.eclipse.jface.text.source.IVerticalRuler, int)
	 */
	protected ISourceViewer createSourceViewer(final Composite parent,
			IVerticalRuler ruler, int styles) {
		// The inherited annotation access and overview ruler fields are set before the viewer is
		// built, because createBRLSourceViewer reads getOverviewRuler() and the decoration support
		// needs both.
		fAnnotationAccess = getAnnotationAccess();
		fOverviewRuler = createOverviewRuler(getSharedColors());
		IntelliTextSourceEditor viewer = createBRLSourceViewer(parent, ruler,
				styles);
		// Called for its side effect: it creates and caches the decoration support for this
		// viewer, and its return value is discarded.
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	protected IntelliTextEnvironment createIntelliTextEnvironment() {
		// Factory hook; subclasses may supply their own environment, which is created once per
		// editor.
		return new IntelliTextEditorEnvironment();
	}
	
	public IntelliTextEnvironment getIntelliTextEnvironment() {
		if (environment == null) {
			environment = createIntelliTextEnvironment();
		}
		return environment;
	}
	
	protected IntelliTextSourceEditor createBRLSourceViewer(
			final Composite parent, IVerticalRuler ruler, int styles) {
		// An anonymous subclass tightens canBeModified so that the viewer also respects the
		// editor's input state.
		return new IntelliTextSourceEditor(parent, ruler, getOverviewRuler(),
				isOverviewRulerVisible(), styles, getIntelliTextEnvironment()) {
			protected boolean canBeModified() {
				// Text can be modified only if the viewer allows it and the editor does too.
				// Because TextEditor implements ITextEditorExtension2, the first branch applies
				// here and isEditorInputModifiable decides.
				boolean result = super.canBeModified();
				if (result) {
					IntelliTextEditor ext = IntelliTextEditor.this;
					if (ext instanceof ITextEditorExtension2) {
						result = ((ITextEditorExtension2) ext)
								.isEditorInputModifiable();
					} else if (ext instanceof ITextEditorExtension) {
						result = !((ITextEditorExtension) ext)
								.isEditorInputReadOnly();
					} else {
						result = ext.isEditable();
					}
				}
				return result;
			}
		};
	}
	
	public IntelliTextSourceEditor getIntelliTextSourceViewer() {
		// Returns null before createPartControl has built the viewer; the cast succeeds only for
		// the viewer made by createBRLSourceViewer.
		return (IntelliTextSourceEditor) getSourceViewer();
	}
	
	protected IntelliTextNavigator createNavigator() {
		// Subclasses may return null to run without a navigator, which enableNavigator allows for.
		return new IntelliTextNavigator();
	}
	   
	private void enableNavigator()
   {
      // Guarded so that repeated calls create and install only one navigator.
      if (navigator == null)
      {
         navigator = createNavigator();
         if (navigator != null)
         {
            navigator.install(getIntelliTextSourceViewer());
         }
      }
   }

   private void disableNavigator()
   {
      if (navigator != null)
      {
         // The field is cleared after uninstalling, so a later enableNavigator would build a fresh
         // navigator.
         navigator.uninstall();
         navigator = null;
      }
   }

   public boolean isInTemplateMode()
   {
      // This base editor never reports template mode.
      return false;
   }

   public boolean isEditable()
   {
      return super.isEditable();
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.editors.text.TextEditor#dispose()
    */
   public void dispose()
   {
	   // Removing the preference listener first stops preference changes from reaching a document
	   // that is being disposed.
	   IntelliTextPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(fPredictionPropertyChangeListener);
      disableNavigator();
      // Guarded because dispose can run when createPartControl never built the projection support.
      if (projectionSupport != null) {
            projectionSupport.dispose();
            projectionSupport = null;
      }
      // The cast assumes the provider installed in init. The editor disposes the document of its
      // current input and then detaches itself from the provider.
      IIntelliTextEditorDocumentProvider documentProvider = (IIntelliTextEditorDocumentProvider) getDocumentProvider();
      if (documentProvider != null)
      {
         IntelliTextEditorDocument document = (IntelliTextEditorDocument) documentProvider.getDocument(getEditorInput());
         if (document != null) {
             document.dispose();
         }
         documentProvider.removeElementStateListener(this);
      }
      // The subclass hook for action bindings runs after the superclass has released the editor.
      super.dispose();
      disposeTextEditorActionBindings();
   }

   /**
	 * Updates the editor state, including its read-only state, from the
	 * current editor input.
	 */
	public void ensureReadonly() {
		// call standard behavior
		updateState(getEditorInput());
	}

   /**
    * @return ColorProvider
    */
   public ColorProvider getColorProvider()
   {
      return colorProvider;
   }

   /*
    * (non-Javadoc)
    * 
    * @see org.eclipse.ui.editors.text.TextEditor#doSetInput(org.eclipse.ui.IEditorInput)
    */
   protected void doSetInput(IEditorInput input) throws CoreException
   {
      // remove document listener from previous input
      IEditorInput prev = getEditorInput();
      // Before switching, the editor detaches from the old document. The old document is disposed
      // only when a different input object replaces it (a reference comparison), so setting the
      // same input again keeps the document.
      if (prev != null)
      {
         IntelliTextEditorDocument prevDocument = (IntelliTextEditorDocument) getDocumentProvider().getDocument(prev);
         prevDocument.removeBRLDocumentListener(this);
         if (prev != input)
         {
            prevDocument.dispose();            
         }
         // Cleared so that hasError reports false until a new input supplies a problem manager.
         this.problems = null;
      }
      // The superclass connects the provider to the new input, which is what lets
      // getDocument(input) return its document below.
      super.doSetInput(input);
      if (input != null)
      {
         IntelliTextEditorDocument document = (IntelliTextEditorDocument) getDocumentProvider().getDocument(input);
         // The document gets the shared environment and supplies the problem manager before the
         // editor subscribes, so parse callbacks already find problems set.
         document.setEnvironment(getIntelliTextEnvironment());
         this.problems = (ResourceProblemManager) document.getProblemManager();
         document.addBRLDocumentListener(this);
      }

      // UTF-8 is forced again after each input change, as in createPartControl.
      if (fEncodingSupport != null)
         fEncodingSupport.setEncoding("UTF-8");
   }

   /**
    * Creates an encoding support for this editor. 
    */
   protected void installEncodingSupport() {
      super.installEncodingSupport();
   }

   
   public Object getAdapter(Class required)
   {
      // The outline page is created once and then returned on every request; a new GrammarViewPage
      // is created on each request.
      if (IContentOutlinePage.class.equals(required))
      {
    	  if (outlinePage == null)
    	  {
    		  outlinePage = createOutlinePage();
    	  }
    	  return outlinePage;
      }
      if (GrammarViewPage.class.equals(required)) {
    	  return new GrammarViewPage(getSourceViewer());
      }
		// Projection adapters take precedence over the superclass adapters, but only while the
		// projection support exists.
		if (projectionSupport != null) {
			Object adapter = projectionSupport.getAdapter(getSourceViewer(),
					required);
			if (adapter != null)
				return adapter;
      
		}
      return super.getAdapter(required);
   }
   
   protected IUpdatableOutlinePage createOutlinePage()
   {
      // Subclasses may return another IUpdatableOutlinePage; whichever is returned is refreshed by
      // outlinePageUpdater.
      return new SyntaxTreeOutlinePage(getSourceViewer());
   }

   public IUpdatableOutlinePage getOutlinePage()
   {
      // Null until getAdapter has created the page.
      return outlinePage;
   }

   protected IAnnotationAccess createAnnotationAccess()
   {
      // The default annotation access is wrapped rather than replaced; the wrapper is what the
      // ruler and decorations use.
      return new AnnotationAccessWrapper(super.createAnnotationAccess());
   }
   
   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.ISyntaxTreeProvider#getSyntaxTree()
    */
   public IlrSyntaxTree getSyntaxTree()
   {
      // Needs the provider's document for the current input, cast to the editor document type.
      return ((IntelliTextEditorDocument) getDocumentProvider().getDocument(getEditorInput())).getSyntaxTree();
   }

   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#variableChanged(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent)
    */
   public void variableChanged(IntelliTextDocumentEvent e)
   {
	   // A variable change clears the viewer's cached completion proposals before the event's
	   // document rebuilds its syntax tree.
	   getIntelliTextSourceViewer().clearCompletionProposalsCache();
       e.getDocument().refreshSyntaxTree();
   }

   /**
    * Returns true when the current problem manager counts at least one problem of the given
    * severity; for example, a count of 2 returns true and a count of 0 returns false. It is false
    * when there is no input.
    */
   public boolean hasError(int severity)
   {
      if (problems != null)
      {
         return problems.getProblemCount(severity) > 0;
      }
      return false;
   }

  /**
   * Tells whether problems should be reported.
   * This implementation reports errors only if
   * we are in dirty state.
   * @return <code>true</code> if document is dirty, <code>false</code> otherwise
   */
   public boolean reportProblems()
   {            
      // The dirty state decides whether parse results become dirty annotations; for a saved
      // document, startParsing leaves the existing annotations in place.
      return isDirty();
   }
   
   /**
    * Reports the problems of a problem manager as dirty annotations
    * attached to a given input.
    * @param manager the problem manager to report
    * @param input the source input to report problems for
    * @param computeDirtyState computes the dirty state?
    */
   public void reportProblems(ResourceProblemManager manager, IEditorInput input, boolean computeDirtyState)
   {
      // Errors are attached only if we have a dirty state requiring recomputations
      // and the document is not empty
      IDocument document = getDocumentProvider().getDocument(input);
      // All three conditions must hold. A dirty document that is empty adds no annotations, and
      // neither does a document that is not an IntelliTextEditorDocument.
      if(document instanceof IntelliTextEditorDocument 
    	 && computeDirtyState && !((IntelliTextEditorDocument)document).isEmpty())
      {
         reportProblemsAsDirtyAnnotations(manager, input);
      }
   }


   /**
    * Reports the problems of a problem manager into dirty annotations attached to a given input.
    */
   protected void reportProblemsAsDirtyAnnotations(ResourceProblemManager manager, IEditorInput input)
   {
      // Relies on the provider's annotation model implementing IIntelliTextProblemAnnotationModel.
      getAnnotationModel(input).addDirtyProblems(manager);
   }
   
   /**
    * Returns annotation model for that editor
    * @return IProblemAnnotationModel
    */
   private IIntelliTextProblemAnnotationModel getAnnotationModel(IEditorInput input)
   {
      return (IIntelliTextProblemAnnotationModel)getDocumentProvider().getAnnotationModel(input);
   }

   /**
    * Triggers a dirty state update
    */
    public void elementDirtyStateChanged(Object element, boolean isDirty) 
    {
        // Called by the provider because init registered this editor; the element is cast to
        // IEditorInput.
        getAnnotationModel((IEditorInput)element).setDirty(isDirty);
    }

   /*
    * @see org.eclipse.ui.texteditor.IElementStateListener#elementContentAboutToBeReplaced(java.lang.Object)
    */
   public void elementContentAboutToBeReplaced (Object element) {}

   /*
    * @see org.eclipse.ui.texteditor.IElementStateListener#elementContentReplaced(java.lang.Object)
    */
   public void elementContentReplaced (Object element) {}

   /*
    * @see org.eclipse.ui.texteditor.IElementStateListener#elementDeleted(java.lang.Object)
    */
   public void elementDeleted (Object element) {}

   /*
    * @see org.eclipse.ui.texteditor.IElementStateListener#elementMoved(java.lang.Object, java.lang.Object)
    */
   public void elementMoved (Object originalElement, Object movedElement) {}
   
   /*
    * DocumentListener implementation
    */

   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#startParsing(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent)
    */
   public void startParsing(IntelliTextDocumentEvent event)
   {      
      // Just fill the buffer of error
      parsing = true;
      // The dirty state is read once per parse. When the document is dirty, every problem
      // annotation is removed first so that this parse's markers replace them. The resource comes
      // from adapting the input and can be null for input that has no IResource adapter.
      boolean computeDirtyState = reportProblems();
      if (computeDirtyState)
      {
         getAnnotationModel(getEditorInput()).removeAllProblems();
      }
      problems.startReportingErrors((IResource)getEditorInput().getAdapter(IResource.class), computeDirtyState);
   }

   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#markerAdded(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent, ilog.rules.brl.IlrBRLMarker)
    */
   public void markerAdded(IntelliTextDocumentEvent event, IlrBRLMarker marker)
   {
      // Markers arriving outside a startParsing/stopParsing pair are dropped; the dirty state is
      // read again for each marker.
      if (parsing) problems.addMarker(marker,  reportProblems());
   }

   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#stopParsing(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent)
    */
   public void stopParsing(IntelliTextDocumentEvent event)
   {
      // The flag is cleared first so late markers are ignored. For example, a dirty, non-empty
      // document with three markers gets its annotations cleared in startParsing, collects three
      // markers, and they are added as dirty annotations here.
      parsing = false;
      boolean computeDirtyState = reportProblems();
      problems.stopReportingErrors(computeDirtyState);
      reportProblems(problems, getEditorInput(), computeDirtyState);
   }

   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#documentAboutToBeSaved(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent)
    */
   public void documentAboutToBeSaved(IntelliTextDocumentEvent event)
   {
      // do nothing
   }
   
   /**
    *@see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#documentSaved(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent)
    *
    * Implementation : does nothing.
    */
   public void documentSaved(IntelliTextDocumentEvent event)
   {
   }

   /**
    * One reusable runnable, queued by syntaxTreeChanged; it checks the page again when it runs.
    */
   private final Runnable outlinePageUpdater = new Runnable() {
      public void run() {
         if (outlinePage != null)
            outlinePage.update();
         
      }
   };

   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#syntaxTreeChanged(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent)
    */
   public void syntaxTreeChanged(IntelliTextDocumentEvent event)
   {
	   // Repaint the text presentation and refresh the outline asynchronously.
	   final IntelliTextSourceEditor sourceViewer = getIntelliTextSourceViewer(); 
       // Display.getCurrent is non-null only on a UI thread, so an event raised on any other
       // thread schedules neither the repaint nor the outline update.
       Display display = Display.getCurrent();
       if (display != null) {
          display.asyncExec(new Runnable() {
             public void run() {
                final StyledText textWidget= sourceViewer.getTextWidget();
                // Redraw is suspended while the presentation is cleaned and rebuilt so the widget
                // never paints a half-updated state; the finally block turns it back on even if an
                // update throws.
                textWidget.setRedraw(false);
                try {
                   sourceViewer.cleanPresentationImpl();
                   sourceViewer.updatePresentationImpl();
                   
                } finally {
                   textWidget.setRedraw(true);
                }
             
                
             }
          });
          // Queued after the repaint on the same display, so the outline update runs after it.
          if (outlinePage != null)
            display.asyncExec(outlinePageUpdater);
       }
   }
   
   /* Changes of parser will discard the current completion proposals cache. 
    * (non-Javadoc)
    * @see com.ibm.bdsl.viewer.events.IntelliTextDocumentListener#parserChanged(com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent)
    */
   public void parserChanged(IntelliTextDocumentEvent textDocumentEvent) {
	   IntelliTextSourceEditor sourceViewer= (IntelliTextSourceEditor)getSourceViewer();
	   // The viewer is null before createPartControl, so no cache is cleared before the viewer
	   // exists.
	   if (sourceViewer != null) {
		   sourceViewer.clearCompletionProposalsCache();
	   }
   }

   /**
    * Any specific key action bindings should be cleaned-up here
    * before dispose.
    * 
    * @see #replaceTextEditoActionBinding(String,IAction,IAction)
    **/
   protected void disposeTextEditorActionBindings() {
   }

   /**
    * Any action customizations should be adapted here if needed.
    * 
    * @see #createActions()
    **/
   protected void adaptTextEditorActions() {
   }

   /**
    * Any specific key action should have its
    * rebinding implemented here.
    **/
   protected void replaceTextEditoActionBinding(String actionID, IAction oldAction, IAction newAction) {
   }
   
   public static String[] getConfiguredContentTypes() {
	  // Returns a new array on each call: the default content type plus the two comment partition
	  // types declared above.
	  return 
		new String[] {
			IDocument.DEFAULT_CONTENT_TYPE,
			BRL_SINGLE_LINE_COMMENT,
			BRL_MULTI_LINE_COMMENT
    };	  
   }

   private final class PredictionPropertyChangeListener implements
	IPropertyChangeListener {
		/**
		 * The store the listener was registered on; the new value is read from it rather than from
		 * the event.
		 */
		private final IPreferenceStore preferenceStore;

		private PredictionPropertyChangeListener(
				IPreferenceStore preferenceStore) {
			this.preferenceStore = preferenceStore;
		}

		public void propertyChange(PropertyChangeEvent event) {
			String property= event.getProperty();
			// Each branch pushes one preference into the current document, and nothing happens
			// when the provider has no document for the input.
			if (IntelliTextPreferences.MULTIPLE_PREDICTION.equals(property)) {
		           // The branches are independent ifs keyed on the property name, so a property
		           // that matches none of them changes nothing.
		           IntelliTextEditorDocument document= 
		        		   (IntelliTextEditorDocument)((IIntelliTextEditorDocumentProvider)getDocumentProvider()).
		        		   						getDocument(getEditorInput());
		           if (document != null) {
		               document.setMultiplePrediction(
		            		   preferenceStore.getBoolean(IntelliTextPreferences.MULTIPLE_PREDICTION));
		           }
			}
			if (IntelliTextPreferences.SMART_PREDICTION.equals(property)) {
		           IntelliTextEditorDocument document= 
		        		   (IntelliTextEditorDocument)((IIntelliTextEditorDocumentProvider)getDocumentProvider()).
		        		   						getDocument(getEditorInput());
		           if (document != null) {
		               document.setSmartPrediction(
		            		   preferenceStore.getBoolean(IntelliTextPreferences.SMART_PREDICTION));
		           }
			}
			if (IntelliTextPreferences.TEMPLATE_PREDICTION.equals(property)) {
		           IntelliTextEditorDocument document= 
		        		   (IntelliTextEditorDocument)((IIntelliTextEditorDocumentProvider)getDocumentProvider()).
		        		   						getDocument(getEditorInput());
		           if (document != null) {
		               document.setTemplatePrediction(
		            		   preferenceStore.getBoolean(IntelliTextPreferences.TEMPLATE_PREDICTION));
		           }
			}
			if (IntelliTextPreferences.FILTER_UNREACHABLE.equals(property)) {
		           IntelliTextEditorDocument document= 
		        		   (IntelliTextEditorDocument)((IIntelliTextEditorDocumentProvider)getDocumentProvider()).
		        		   						getDocument(getEditorInput());
		           if (document != null) {
		        	   document.setFilterUnreachable(preferenceStore.getBoolean(IntelliTextPreferences.FILTER_UNREACHABLE));
		           }
			}
			if (IntelliTextPreferences.PATTERN_ENABLED.equals(property)) {
		           IntelliTextEditorDocument document= 
		        		   (IntelliTextEditorDocument)((IIntelliTextEditorDocumentProvider)getDocumentProvider()).
		        		   						getDocument(getEditorInput());
		           if (document != null) {
		               document.setPatternEnabled(preferenceStore.getBoolean(IntelliTextPreferences.PATTERN_ENABLED));
		           }
			}
			// The parse delay is read as an int; the other five preferences are read as booleans.
			if (IntelliTextPreferences.PARSE_DELAY.equals(property)) {
		           IntelliTextEditorDocument document= 
		        		   (IntelliTextEditorDocument)((IIntelliTextEditorDocumentProvider)getDocumentProvider()).
		        		   						getDocument(getEditorInput());
		           if (document != null) {
		        	   document.setParsingDelay(preferenceStore.getInt(IntelliTextPreferences.PARSE_DELAY));
		           }
			}
		}
	}

}
