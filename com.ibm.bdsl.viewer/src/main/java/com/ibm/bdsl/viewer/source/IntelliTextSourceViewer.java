/*
 * Turns a JFace projection viewer into an editor for rule-language documents by adding semantic
 * highlighting, folding, content-assist prediction, templates, value and structure popups, comment
 * toggling and correction. configure installs the presenters, highlighter and template manager and
 * reads the completion preferences. setDocument connects these helpers to each
 * AbstractIntelliTextDocument and builds the Styler from that document's style manager, and
 * unconfigure takes everything down again. Presentation refreshes run as display jobs: Updater
 * delays and merges requests, then clears the semantic regions and walks the syntax tree to style
 * decorators, placeholders and comments and to reconcile folding annotations. doOperation routes
 * the custom menu ids, and during FORMAT the caret is kept as a line and column so that it can be
 * put back after formatting.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.StyleManager;
import com.ibm.bdsl.viewer.contentassist.PredictionProcessor;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.structure.IStructureEditor;
import com.ibm.bdsl.viewer.structure.StructureEditorPopup;
import com.ibm.bdsl.viewer.ui.DisplayJob;
import com.ibm.bdsl.viewer.ui.StyledIntelliText;
import com.ibm.bdsl.viewer.value.IValueEditor;
import com.ibm.bdsl.viewer.value.ValueEditorPopup;

import ilog.rules.brl.parsing.IlrBRLParsingSemanticContext;
import ilog.rules.brl.parsing.scanner.IlrComment;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationPresentation;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The int constants below are extra operation codes, checked in canDoOperation and carried out in
 * doOperation next to the inherited text operations.
 */
public class IntelliTextSourceViewer extends ProjectionViewer {
	/**
	 * Menu item id for contribution. Restart content assist to show prediction
	 */
	public static final int CONTENTASSIST_PROPOSALS_RESTART = 23;

	/**
	 * Menu item id for contribution. Show the outline view
	 */
	public static final int SHOW_OUTLINE = 24;

	/**
	 * Menu item id for contribution.
	 */
	public static final int SHOW_GRAMMAR = 25;

	/**
	 * Menu item id for contribution.
	 */
	public static final int RELOAD_DEFINITION = 26;

	/**
	 * Menu item id for contribution. Auto correct definition.
	 */
	public static final int CORRECT = 27;

	/**
	 * Menu item id for contribution. Show the vocabulary browser
	 */
	public static final int SHOW_VOCABULARY = 28;

	/**
	 * Menu item id for contribution.
	 * Open the completion popup of content assistant explicitly.
	 */
	public static final int SHOW_COMPLETION = 29;

	/**
	 * Menu item id for contribution. Show raw vocabulary browser.
	 */
	public static final int SHOW_RAW_VOCABULARY = 32;
	
	/**
	 * Menu item id for contribution.
	 */
	public static final int SHOW_QUERY_IRL = 33;
	
	/**
	 * Menu item id for contribution.
	 */
	public static final int SHOW_OUTLINE_NAVIGATOR = 34;

	/**
	 * Menu item id for contribution. Comment or uncomment selection 
	 */
	public final static int TOGGLE_COMMENT = 35;

	/**
	 * Menu item id for contribution. Comment selection
	 */
	public final static int COMMENT_BLOCK = 36;

	/**
	 * Menu item id for contribution. Uncomment selection
	 */
	public final static int UNCOMMENT_BLOCK = 37;

	/**
	 * Delays and merges presentation refreshes. Each schedule(int) call moves a nanosecond
	 * deadline forward, but only a call made while no job is pending queues the job. When the job
	 * fires before the latest deadline, it queues itself again with the latest delay. Example:
	 * schedule(300) at 0 ms and schedule(300) at 200 ms give a deadline of 500 ms. The run at 300
	 * ms sees that the deadline is still ahead and requeues for 300 ms, so the refresh happens at
	 * about 600 ms.
	 */
	class Updater extends DisplayJob {
		/**
		 * True from the first queued request until run performs the refresh, so that later
		 * requests only move the deadline instead of queuing more jobs.
		 */
		private boolean running;
		private int delay;
		/**
		 * System.nanoTime value before which run must not refresh; it is only compared with
		 * nanoTime, never with wall-clock time.
		 */
		private long timestamp;

		Updater(Display display) {
			super(display);
		}

		public boolean isRunning() {
			return this.running;
		}

		/**
		 * Refreshes only once the deadline has passed: it removes every styled region, rebuilds
		 * the presentation from the syntax tree, and then allows the next request to queue a new
		 * job.
		 */
		public void run() {
			long now = System.nanoTime();
			if (this.timestamp > now) {
				super.schedule(this.delay);
			} else {
				cleanPresentationImpl();
				updatePresentationImpl();
				this.running = false;
			}
		}

		public void schedule(int milliseconds) {
			// a new request postpones an already scheduled update
			this.timestamp = (System.nanoTime() + milliseconds * 1000000L);
			this.delay = milliseconds;
			// While a job is pending, the call above has already pushed the deadline that run will
			// honour, so no second job is needed.
			if (!isRunning()) {
				this.running = true;
				super.schedule(milliseconds);
			}
		}
	}

	/**
	 * Display job that only removes all semantic styled regions; cleanPresentation uses it to
	 * clear highlighting asynchronously without rebuilding it.
	 */
	class Cleaner extends DisplayJob {
		Cleaner(Display display) {
			super(display);
		}

		public void run() {
			cleanPresentationImpl();
		}
	}

	/**
	 * Opens content assist (CONTENTASSIST_PROPOSALS) after a space key is released, but only when
	 * the character before the caret is a space and the completion presenter is in use.
	 */
	class AutoActivation extends DisplayJob {
		AutoActivation(Display display) {
			super(display);
		}

		public void run() {
			try {
				// When the caret is at offset 0 the index becomes -1, getChar throws
				// BadLocationException, and the catch below turns that into doing nothing.
				if (isUsingCompletionPresenter()
						&& getDocument().getChar(getSelectedRange().x - 1) == ' ') {
					doOperation(CONTENTASSIST_PROPOSALS);
				}
			} catch (BadLocationException ignore) {
			}
		}
	}

	/**
	 * Decorator visitor that turns each token position visited into a styled region in the
	 * semantic highlighter. prepare sets the style for one decorator before it is visited, and
	 * dispose drops that style afterwards.
	 */
	private final class Styler implements
			IlrBRLParsingSemanticContext.Decorator.Visitor {

		public Styler(StyleManager.Style frozenStyle) {
			this.frozenStyle = frozenStyle;
		}
		public void prepare(StyleManager.Style style, boolean frozen) {
			this.style = style;
			this.frozen = frozen; 
		}
		/**
		 * With the frozen flag set, every token gets the frozen style captured at construction;
		 * otherwise it gets the style most recently passed to prepare.
		 */
		public void visit(IlrBRLSemanticContext.Position token) {
			if (this.frozen) {
				semanticHighlighter.addStyledRegion(new Region(token.getOffset(), token
						.getLength()), this.frozenStyle);
			} else {
				semanticHighlighter.addStyledRegion(new Region(token.getOffset(), token
						.getLength()), this.style);
			}
		}
		public void dispose() {
			this.style = null;
		}
		private StyleManager.Style style;
		private final StyleManager.Style frozenStyle;
		private boolean frozen;
	}

	/**
	 * Keeps the three completion flags in step with the preference store while the viewer is
	 * configured; any other property is ignored. It is registered in initializePreferences and
	 * removed in unconfigure.
	 */
	private final IPropertyChangeListener propertyListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			if (IntelliTextPreferences.COMPLETION_RESTART.equals(event.getProperty()))
				completionRestart = environment.getPreferenceStore()
						.getBoolean(IntelliTextPreferences.COMPLETION_RESTART);
			else if (IntelliTextPreferences.COMPLETION_PRESENTER.equals(event.getProperty()))
				useCompletionPresenter = environment.getPreferenceStore()
						.getBoolean(IntelliTextPreferences.COMPLETION_PRESENTER);
			else if (IntelliTextPreferences.COMPLETION_MENU_STRATEGY.equals(event.getProperty())) {
				activateOnSpaceKey = environment.getPreferenceStore()
						.getBoolean(IntelliTextPreferences.COMPLETION_MENU_STRATEGY);
			}
		}
	};
	
	/**
	 * Created and installed in configure and set back to null in unconfigure, so the methods that
	 * use it check for null first.
	 */
	protected SemanticHighlighter semanticHighlighter;
	private StyleManager styleManager;
	/**
	 * Rebuilt on each setDocument with a non-null document, from that document's frozen style.
	 */
	private Styler styler;

	/**
	 * Installed only when the configuration implements IIntelliTextSourceViewerConfiguration;
	 * otherwise it stays null and SHOW_OUTLINE is reported as unavailable.
	 */
	private IInformationPresenter fOutlinePresenter;
	/**
	 * Stays null unless the configuration supplies it, and CORRECT then does nothing.
	 */
	private IntelliTextCorrectingStrategy fContentCorrector;
	private IntelliTextCommentStrategy fContentComment;
	
	/**
	 * Supplied by the same configuration as the outline presenter; while it is null,
	 * SHOW_COMPLETION is reported as unavailable.
	 */
	private IInformationPresenter fCompletionPresenter;
	private TemplateManager templateManager;

	/**
	 * Both popups are created on first use by editValue or editStructure, reused after that, and
	 * disposed in unconfigure.
	 */
	private ValueEditorPopup valueEditorPopup;
	private StructureEditorPopup structureEditorPopup;

	/**
	 * The three flags mirror preference values: loaded in initializePreferences and refreshed by
	 * propertyListener.
	 */
	protected boolean completionRestart;
	protected boolean useCompletionPresenter;
	protected boolean activateOnSpaceKey;
	/**
	 * These jobs are created once per viewer, bound to the parent's display, and public so that
	 * other code can schedule them.
	 */
	public final Updater updater;
	public final Cleaner cleaner;
	public final AutoActivation autoActivation;

	/**
	 * When space is released with both the presenter and the space-key strategy enabled, opening
	 * content assist is delayed by 150 ms. AutoActivation then checks again that the character
	 * before the caret is a space.
	 */
	private final KeyListener keyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
			if (useCompletionPresenter && e.character == ' ' && activateOnSpaceKey)
				autoActivation.schedule(150);
		}
	};
	
	private final IntelliTextEnvironment environment;
	/**
	 * Starts true so that operations work before the first focus event. The widget's focus
	 * listener keeps it current, and doOperation does nothing while it is false.
	 */
	private boolean hasFocus;
	
	public IntelliTextSourceViewer(Composite parent, IVerticalRuler ruler,
			int styles, IntelliTextEnvironment environment) {
		// This variant has no overview ruler and does not show the annotations overview.
		super(parent, ruler, null, false, styles);
		this.environment = environment;
		this.updater = new Updater(parent.getDisplay());
		this.cleaner = new Cleaner(parent.getDisplay());
		this.autoActivation = new AutoActivation(parent.getDisplay());
		hasFocus = true;
	}

	public IntelliTextSourceViewer(Composite parent,
			IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showAnnotationsOverview, int styles, IntelliTextEnvironment environment) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview,
				styles);
		this.environment = environment;
		this.updater = new Updater(parent.getDisplay());
		this.cleaner = new Cleaner(parent.getDisplay());
		this.autoActivation = new AutoActivation(parent.getDisplay());
		hasFocus = true;
	}
	
	public IntelliTextEnvironment getEnvironment() {
		return environment;
	}

	protected TemplateManager createTextTemplateManager() {
		return new TemplateManager();
	}

	/**
	 * Uses the StyledIntelliText widget and attaches a listener that keeps hasFocus in step with
	 * the widget's focus.
	 */
	protected StyledText createTextWidget(Composite parent, int styles) {
		StyledIntelliText styledText = new StyledIntelliText(parent, styles);
		styledText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				hasFocus = true;
			}
			public void focusLost(FocusEvent e) {
				hasFocus = false;
			}
		});
		return styledText;
	}
	protected boolean hasFocus() {
		return this.hasFocus;
	}

	public ITextHover getTextHover(int offset) {
		return super.getTextHover(offset);
	}

	/**
	 * Clears asynchronously through the Cleaner job; cleanPresentationImpl does the same thing
	 * immediately.
	 */
	public void cleanPresentation() {
		this.cleaner.schedule();
	}

	public final void updatePresentation() {
		updatePresentation(0);
	}

	/**
	 * A delay of 0 calls the no-argument schedule instead of Updater.schedule(int), so it does not
	 * touch the Updater's deadline or running flag.
	 */
	public void updatePresentation(int delay) {
		if (delay == 0)
			this.updater.schedule();
		else
			this.updater.schedule(delay);
	}

	/**
	 * Reads the inherited strategy map directly, so a content type with no registered strategy
	 * returns null.
	 */
	public ITextDoubleClickStrategy getDoubleClickStrategy(String contentType) {
		return this.fDoubleClickStrategies.get(contentType);
	}

	public void configure(SourceViewerConfiguration configuration) {
		// super.configure runs first because it sets up the content assistant and the other
		// inherited helpers that later methods read.
		super.configure(configuration);
		initializePreferences();
		getTextWidget().addKeyListener(this.keyListener);
		
		// Presenters, corrector and comment strategy come only from this configuration type. The
		// semantic highlighter and template manager below are created for every configuration.
		if (configuration instanceof IIntelliTextSourceViewerConfiguration) {
			this.fCompletionPresenter = ((IIntelliTextSourceViewerConfiguration) configuration)
					.getCompletionPresenter(this);
			this.fCompletionPresenter.install(this);
			this.fOutlinePresenter = ((IIntelliTextSourceViewerConfiguration) configuration)
					.getOutlinePresenter(this);
			this.fOutlinePresenter.install(this);
			
			this.fContentCorrector = ((IIntelliTextSourceViewerConfiguration) configuration)
					.getContentCorrector(this);
			this.fContentComment = ((IIntelliTextSourceViewerConfiguration) configuration)
					.getContentComment();
		}
		this.semanticHighlighter = new SemanticHighlighter(getEnvironment());
		this.semanticHighlighter.install(this);
		
		this.templateManager = createTextTemplateManager();
		this.templateManager.install(this);
	}

	/**
	 * Reads the current values before registering the listener, so the flags are correct from the
	 * start and then follow later changes.
	 */
	protected void initializePreferences() {
		IPreferenceStore preferenceStore = this.environment.getPreferenceStore();
		this.completionRestart = preferenceStore
				.getBoolean(IntelliTextPreferences.COMPLETION_RESTART);
		this.useCompletionPresenter = preferenceStore
				.getBoolean(IntelliTextPreferences.COMPLETION_PRESENTER);
		this.activateOnSpaceKey = preferenceStore
				.getBoolean(IntelliTextPreferences.COMPLETION_MENU_STRATEGY);

		preferenceStore.addPropertyChangeListener(this.propertyListener);
	}

	public final boolean isUsingCompletionPresenter() {
		return this.useCompletionPresenter;
	}

	public SemanticHighlighter getSemanticHighlighter() {
		return this.semanticHighlighter;
	}
	public TemplateManager getTemplateManager() {
		return this.templateManager;
	}
	/**
	 * Can be called before configure or after unconfigure; it does nothing while no highlighter
	 * exists.
	 */
	public void cleanPresentationImpl() {
		if (this.semanticHighlighter != null) {
			this.semanticHighlighter.removeAllRegions();
		}
	}

	/**
	 * Assumes the current document is an AbstractIntelliTextDocument; the cast fails for other
	 * document types.
	 */
	public void reloadDefinition() {
		((AbstractIntelliTextDocument) getDocument()).fireParserChanged();
	}

	/**
	 * Position updater that does nothing; inputChanged registers it on each new input document and
	 * removes it from the old one.
	 */
	private IPositionUpdater positionUpdater = new IPositionUpdater() {
		public void update(DocumentEvent event) {
		}
	};

	/**
	 * The updater is removed from the old input before super.inputChanged runs and added to the
	 * new input only after it.
	 */
	protected void inputChanged(Object newInput, Object oldInput) {
		if (oldInput != null) {
			AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument) oldInput;
			doc.removePositionUpdater(this.positionUpdater);
		}
		super.inputChanged(newInput, oldInput);
		if (newInput != null) {
			AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument) newInput;
			doc.addPositionUpdater(this.positionUpdater);
		}
	}

	/**
	 * Removes the key listener, disposes the popups, uninstalls each installed helper and clears
	 * its field, unregisters the preference listener, and lets super.unconfigure run last.
	 */
	public void unconfigure() {
		getTextWidget().removeKeyListener(this.keyListener);
		if (this.valueEditorPopup != null)
			this.valueEditorPopup.dispose();
		if (this.structureEditorPopup != null)
			this.structureEditorPopup.dispose();
		this.fContentCorrector = null;
		if (this.fCompletionPresenter != null) {
			this.fCompletionPresenter.uninstall();
			this.fCompletionPresenter = null;
		}
		if (this.templateManager != null) {
			this.templateManager.uninstall();
			this.templateManager = null;
		}
		if (this.semanticHighlighter != null) {
			this.semanticHighlighter.uninstall();
			this.semanticHighlighter = null;
		}
		if (this.fOutlinePresenter != null) {
			this.fOutlinePresenter.uninstall();
			this.fOutlinePresenter = null;
		}
		this.environment.getPreferenceStore().removePropertyChangeListener(this.propertyListener);
		super.unconfigure();
	}

	/**
	 * Opens the shared value popup on the replacement range given, creating the popup on first
	 * use.
	 */
	public void editValue(IValueEditor editor, int replacementOffset,
			int replacementLength) {
		if (this.valueEditorPopup == null) {
			this.valueEditorPopup = new ValueEditorPopup(this);
		}
		this.valueEditorPopup.edit(editor, replacementOffset, replacementLength);
	}

	/**
	 * Same lazy single-popup pattern as editValue, for structure editors.
	 */
	public void editStructure(IStructureEditor editor, int replacementOffset,
			int replacementLength) {
		if (this.structureEditorPopup == null) {
			this.structureEditorPopup = new StructureEditorPopup(this);
		}
		this.structureEditorPopup.edit(editor, replacementOffset,
				replacementLength);
	}

	/**
	 * Redraw is turned off while the range is expanded out of any collapsed projection, scrolled
	 * into view and selected, so the widget repaints once. exposeModelRange must come first
	 * because revealRange cannot scroll to text that is folded away.
	 */
	public void selectAndReveal(int start, int length) {
		StyledText widget = getTextWidget();
		widget.setRedraw(false);
		exposeModelRange(new Region(start, length));
		revealRange(start, length);
		setSelectedRange(start, length);
		widget.setRedraw(true);
	}

	public void navigateTo(IlrSyntaxTree.Node node) {
	}

	/**
	 * The helpers are disconnected from the old document in the reverse order of connecting them
	 * to the new one. styleManager is set to null first, so updatePresentationImpl does nothing
	 * until the new document's style manager is in place. The processor is looked up once, before
	 * super.setDocument, and used for both the old and the new document.
	 */
	public void setDocument(IDocument document,
			IAnnotationModel annotationModel, int modelRangeOffset,
			int modelRangeLength) {
		PredictionProcessor contentAssistant = getContentAssistProcessor();
		IDocument oldDocument = getDocument();
		if (oldDocument != null) {
			this.styleManager = null;
			AbstractIntelliTextDocument brlDoc = (AbstractIntelliTextDocument) oldDocument;
			if (contentAssistant != null)
				contentAssistant.disconnect(brlDoc);
			if (this.templateManager != null)
				this.templateManager.disconnect(brlDoc);
			if (this.semanticHighlighter != null)
				this.semanticHighlighter.disconnect(brlDoc);
		}
		super.setDocument(document, annotationModel, modelRangeOffset,
				modelRangeLength);
		if (document != null) {
			AbstractIntelliTextDocument brlDoc = (AbstractIntelliTextDocument) document;
			if (this.semanticHighlighter != null)
				this.semanticHighlighter.connect(brlDoc);
			if (this.templateManager != null)
				this.templateManager.connect(brlDoc);
			if (contentAssistant != null)
				contentAssistant.connect(brlDoc, canBeModified());
			this.styleManager = brlDoc.getStyleManager();
			this.styler = new Styler(this.styleManager.getFrozenStyle());
		}
	}

	/**
	 * Returns null when no content assistant is installed. The cast requires the processor for the
	 * default content type to be a PredictionProcessor.
	 */
	public PredictionProcessor getContentAssistProcessor() {
		PredictionProcessor contentAssistProcessor = null;
		if (this.fContentAssistant != null) {
			contentAssistProcessor = (PredictionProcessor) this.fContentAssistant
					.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
		}
		return contentAssistProcessor;
	}

	/**
	 * Tells the prediction processor whether it may offer edits when connecting to a document;
	 * here that is simply the editable state.
	 */
	protected boolean canBeModified() {
		return isEditable();
	}

	/**
	 * nextTemplatePrediction decides the mode for the next repeated invocation while the popup is
	 * open. lastFullPrediction remembers the last full-prediction flag so that the proposal cache
	 * is cleared only when that flag changes.
	 */
	private boolean nextTemplatePrediction = true;
	private boolean lastFullPrediction = false;

	/**
	 * Prepares a prediction for the caret, shows it, then disposes it, unless the document already
	 * holds a prepared prediction, in which case it only shows proposals. While the popup is open
	 * and this is not a restart, repeated calls alternate template prediction on and off, starting
	 * with on. A restart or a closed popup resets the mode so that the next repeat starts on
	 * template prediction. A placeholder at the caret forces template mode.
	 */
	protected void doContentAssistProposals(boolean restart) {
		AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) this
				.getDocument();
		if (!document.isPredictionPrepared()) {
			IntelliTextContentAssistant contentAssistant = (IntelliTextContentAssistant) this.fContentAssistant;
			boolean templatePrediction = false;

			// repeated invocation while the popup is open alternates the prediction mode
			if (!restart && contentAssistant.isPossibleCompletionsActive()) {
				templatePrediction = this.nextTemplatePrediction;
				this.nextTemplatePrediction = !this.nextTemplatePrediction;
			} else {
				this.nextTemplatePrediction = true;
			}
			contentAssistant.closePossibleCompletions();

			IlrSyntaxTree.Node node = document.getPlaceHolder(getSelectedRange().x);
			if (node != null) {
				IlrBRLSemanticContext.Position position = IlrBRLSemanticContext
						.getPosition(node);
				if (position != null) {
					// Selects the whole placeholder with the caret at its start by giving a
					// negative length from its end. Example: a placeholder at offset 10, length 5,
					// gives setSelectedRange(15, -5).
					setSelectedRange(position.getOffset() + position.getLength(),
							-position.getLength());
					templatePrediction = true;
				}
			}
			if (this.useCompletionPresenter) {
				document.preparePrediction(node, true, true);
				this.fCompletionPresenter.showInformation();
				document.disposePrediction();
			} else {
				// Full prediction is used only for a non-restart template request. When this flag
				// differs from the previous call, cached proposals are dropped so that proposals
				// from the other mode are not reused.
				boolean newFullPrediction = !restart && templatePrediction;
				if (this.lastFullPrediction != newFullPrediction) {
					clearCompletionProposalsCache();
				}
				this.lastFullPrediction = newFullPrediction;
				document.preparePrediction(node, templatePrediction,
						newFullPrediction);
				super.doOperation(CONTENTASSIST_PROPOSALS);
				document.disposePrediction();
			}
		} else
		{
			// Someone else prepared the prediction, so it is shown here without being prepared or
			// disposed.
			if (this.useCompletionPresenter) {
				this.fCompletionPresenter.showInformation();
			} else {
				super.doOperation(CONTENTASSIST_PROPOSALS);
			}
		}
	}
	/**
	 * Does nothing when no assistant is installed or when it has no processor for the default
	 * content type.
	 */
	public void clearCompletionProposalsCache() {
		if (this.fContentAssistant != null) {
			PredictionProcessor contentAssistProcessor = (PredictionProcessor) this.fContentAssistant
					.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
			if (contentAssistProcessor != null) {
				contentAssistProcessor.clearCompletionProposalsCache();
			}
		}
	}
	
	/**
	 * Scratch list of fold candidates: decorators append to it during a presentation pass, and
	 * updateFolders consumes and then clears it.
	 */
	private ArrayList<Position> folders = new ArrayList<Position>();
	/**
	 * Orders by offset, then by length; binarySearch in updateFolders relies on the list being
	 * sorted with this same comparator.
	 */
	private static final Comparator<Position> POSITION_COMPARATOR = new Comparator<Position>() {
		public int compare(Position lhs, Position rhs) {
			int cmp = lhs.getOffset() - rhs.getOffset();
			return (cmp != 0) ? cmp : (lhs.getLength() - rhs.getLength());
		}
	};
	/**
	 * True only while doOperation runs FORMAT; rememberSelection and restoreSelection then keep
	 * the caret as a line and column.
	 */
	private boolean formatting;

	public void updatePresentationImpl() {
		updatePresentationImpl(false);
	}

	/**
	 * Does nothing until a style manager and a highlighter exist and a syntax tree is available.
	 * Styling is bracketed by startStyling and stopStyling. The finally block turns redraw back
	 * on, reconciles folding and stops styling even when the tree walk throws. With clean set, old
	 * regions are removed inside the same redraw-off block, so the widget does not paint an empty
	 * state in between.
	 */
	public void updatePresentationImpl(boolean clean) {
		if (this.styleManager == null || this.semanticHighlighter == null) {
			return; // not yet fully initialized
		}
		IDocument document = getDocument();
		if (document == null) {
			return;
		}
		AbstractIntelliTextDocument brlDocument = ((AbstractIntelliTextDocument) document);
		IlrSyntaxTree syntaxTree = brlDocument.getSyntaxTree();
		if (syntaxTree != null) {
			semanticHighlighter.startStyling();
			ProjectionAnnotationModel model = getProjectionAnnotationModel();
			StyledText textWidget = getTextWidget();
			textWidget.setRedraw(false);
			if (clean) {
				cleanPresentationImpl();
			}
			try {
				for (IlrSyntaxTree.Iterator i = new IlrSyntaxTree.Iterator(syntaxTree); i
						.hasNext();) {
					updatePresentation(i.nextNode(), model);
				}
				// Comments come from the syntax tree's parsing context and are styled after every
				// node, using the comment style.
				Iterable<IlrComment> comments = IlrBRLParsingSemanticContext
						.getComments(syntaxTree);
				for (IlrComment c : comments) {
					this.semanticHighlighter.addStyledRegion(new Region(c
							.getOffset(), c.getLength()), this.styleManager
							.getCommentStyle(), false);
				}
			} finally {
				textWidget.setRedraw(true);
				updateFolders(model);
				semanticHighlighter.stopStyling();
			}

		}
	}

	protected void updateFolders(ProjectionAnnotationModel model) {
		ArrayList<Position> newFolders = new ArrayList<Position>(this.folders
				.size());
		IDocument doc = getDocument();
		for (Position position : this.folders) {
			int offset = position.getOffset();
			int length = position.getLength();
			int end = offset + length - 1;
			try {// making sure the folder contains more than one line
				int startLine = doc.getLineOfOffset(offset);
				int endLine = doc.getLineOfOffset(end);
				// A fold is kept only when it spans two or more lines; an offset outside the
				// document throws BadLocationException, and that fold is silently skipped.
				if (startLine < endLine) {
					int start = doc.getLineOffset(startLine);
					int stop = doc.getLineOffset(endLine)
							+ doc.getLineLength(endLine);
					newFolders.add(new Position(start, stop - start));
				}
			} catch (BadLocationException e) {
			}
		}
		this.folders = newFolders;

		ArrayList<Annotation> toRemove = null;
		HashMap<Annotation, Position> toAdd = null;
		// Sorting is required before the binary search below; a fold listed twice matches only one
		// existing annotation, so its duplicate is added again.
		Collections.sort(this.folders, POSITION_COMPARATOR);
		if (model != null) {
			for (Iterator i = model.getAnnotationIterator(); i.hasNext();) {
				ProjectionAnnotation projection = (ProjectionAnnotation) i.next();
				int hit = Collections.binarySearch(this.folders, model
						.getPosition(projection), POSITION_COMPARATOR);
				if (hit >= 0) {
					this.folders.remove(hit);
				} else {
					if (toRemove == null) {
						toRemove = new ArrayList<Annotation>();
					}
					toRemove.add(projection);
				}
			}
		}
		for (Position position : this.folders) {
			if (position != null) {
				if (toAdd == null) {
					toAdd = new HashMap<Annotation, Position>();
				}
				toAdd.put(new ProjectionAnnotation(false), position);
			}
		}

		// The model is touched only when something changed, so an unchanged folding structure
		// causes no annotation events.
		if ((toRemove != null) || (toAdd != null)) {
			model.modifyAnnotations((toRemove != null) ? toRemove
					.toArray(new Annotation[toRemove.size()])
					: null, toAdd, null);
		}
		// Emptied so that the next presentation pass starts collecting folds from scratch.
		this.folders.clear();
	}

	/**
	 * Styles a placeholder node's whole range with the placeholder style and then applies the
	 * node's decorator chain, except for nodes created by error recovery. The frozen flag comes
	 * from the template manager and is false when there is none.
	 */
	protected void updatePresentation(IlrSyntaxTree.Node node,
			ProjectionAnnotationModel model) {
		if (node.isPlaceHolder()) {
			IlrBRLSemanticContext.Position position = IlrBRLSemanticContext.getPosition(node);
			if (position != null && !node.isErrorRecovery()) {
				this.semanticHighlighter.addStyledRegion(new Region(
						position.getOffset(), position.getLength()),
						this.styleManager.getPlaceHolderStyle(), true);
			}
		}
		if (!node.isErrorRecovery()) {
			IlrBRLParsingSemanticContext.Decorator decorator = IlrBRLParsingSemanticContext
					.getDecorator(node);
			if (decorator != null) {
				updatePresentation(decorator, (this.templateManager != null) ? this.templateManager
						.isFrozen(node)
						: false, model);
			}
		}
	}

	/**
	 * Walks up the parent decorators first, so outer decorators are styled and record their folds
	 * before inner ones. A frozen decorator with a style name uses "<name>.frozen". If that style
	 * is not registered yet, it is built from the base style with a brighter foreground, a darker
	 * background and italic added, then registered, so each name is built only once per style
	 * manager. Example: "keyword" becomes "keyword.frozen". A frozen decorator without a name uses
	 * the frozen style; an unknown name leaves it unstyled.
	 */
	protected void updatePresentation(
			IlrBRLParsingSemanticContext.Decorator decorator, boolean frozen,
			ProjectionAnnotationModel model) {
		IlrBRLParsingSemanticContext.Decorator parent = decorator.getDecorator();
		if (parent != null) {
			updatePresentation(parent, frozen, model);
		}
		String styleName = decorator.getStyle();
		StyleManager.Style style = null;
		if ((styleName != null) || (frozen)) {
			if (frozen) {
				if (styleName != null) {
					style = this.styleManager
							.getStyle(styleName + ".frozen");
					if (style == null) {
						// derive and register a frozen variant of the referenced style
						StyleManager.Style refStyle = this.styleManager
								.getStyle(styleName);
						if (refStyle != null) {
							style = new StyleManager.Style(styleName + ".frozen");
							if (refStyle.foreground != null) {
								style.foreground = IntelliTextBundle.getDefault()
										.brighter(refStyle.foreground);
							}
							if (refStyle.background != null) {
								style.background = IntelliTextBundle.getDefault()
										.darker(refStyle.background);
							}
							style.fontStyle = (refStyle.fontStyle | SWT.ITALIC);
							style.underline = refStyle.underline;
							style.image = refStyle.image;
							this.styleManager.registerStyle(style);
						}
					}
				} else {
					style = this.styleManager.getFrozenStyle();
				}
			} else {
				style = this.styleManager.getStyle(styleName);
			}
		}

		if (style != null) {
			// The frozen choice is already made above, so the Styler is always prepared in
			// non-frozen mode with the style chosen here.
			this.styler.prepare(style, false);
			decorator.visit(this.styler);
			this.styler.dispose();
		}

		// Folds are collected only when a projection model exists, and only for decorators marked
		// as folders that have a position.
		if ((model != null) && (decorator.isFolder())) {
			IlrBRLSemanticContext.Position position = decorator.getPosition();
			if (position != null)
				this.folders.add(new Position(position.getOffset(), position
						.getLength()));
		}
	}
	
	/**
	 * Builds a correcting context on the current document; doOperation adds the selected region to
	 * it when the selection is not empty.
	 */
	protected IntelliTextCorrectingContext createCorrectingContext() {
		IntelliTextCorrectingContext context = new IntelliTextCorrectingContext(
				(AbstractIntelliTextDocument) getDocument());
		return context;
	}

	/**
	 * The restart operation is allowed only when its preference is on, and then defers to the
	 * check for CONTENTASSIST_PROPOSALS; comment and uncomment blocks need a non-empty selection.
	 */
	public boolean canDoOperation(int operation) {
		// Completion can be shown on request only when the configuration supplied a completion
		// presenter.
		if (operation == SHOW_COMPLETION) {
			if (this.fCompletionPresenter != null) {
				return true;
			}
			return false;
		}
		if (operation == CONTENTASSIST_PROPOSALS_RESTART) {
			if (!this.completionRestart) {
				return false;
			}
			// After this remapping the restart operation matches none of the checks below and gets
			// the base check for CONTENTASSIST_PROPOSALS.
			operation = CONTENTASSIST_PROPOSALS;
		}
		if (operation == SHOW_OUTLINE) {
			if (this.fOutlinePresenter != null) {
				return true;
			}
			return false;
		}
		if (operation == CORRECT) {
			return true;
		}
		// Toggle is always reported as available; doOperation does nothing for it when no comment
		// strategy is set.
		if (operation == TOGGLE_COMMENT) {
			return true;
		} else if (operation == UNCOMMENT_BLOCK || operation == COMMENT_BLOCK) {
			Point selectedRange = getSelectedRange();
			if (this.fContentComment != null && selectedRange.y > 0) {
				return true;
			} else {
				return false;
			}
		}

		return super.canDoOperation(operation);
	}

	/**
	 * Does nothing without a widget or while the widget lacks focus. Cases that return handle the
	 * operation fully. Cases that end in break, and ids not listed, also pass the id on to
	 * super.doOperation afterwards.
	 */
	public void doOperation(int operation) {
		if (getTextWidget() == null || !this.hasFocus)
			return;
		switch (operation) {
		case CONTENTASSIST_PROPOSALS:
			doContentAssistProposals(false);
			return;
		case FORMAT:
			// The flag marks this FORMAT so that the selection hooks keep the caret as a line and
			// column around the base formatter.
			this.formatting = true;
			super.doOperation(FORMAT);
			this.formatting = false;
			return;
		case CONTENTASSIST_PROPOSALS_RESTART:
			if (this.completionRestart)
				doContentAssistProposals(true);
			return;
		case SHOW_OUTLINE:
			this.fOutlinePresenter.showInformation();
			return;
		case RELOAD_DEFINITION:
			reloadDefinition();
			break;
		case CORRECT:
			if (this.fContentCorrector != null) {
				IntelliTextCorrectingContext context = createCorrectingContext();
				Point selectedRange = getSelectedRange();
				if (selectedRange.y > 0) {
					context.setProperty(IntelliTextCorrectingContext.CONTEXT_REGION, new Region(
							selectedRange.x, selectedRange.y));
				}
				// The corrector is driven in a fixed order: start with the context, correct, then
				// stop.
				this.fContentCorrector.correctorStarts(context);
				this.fContentCorrector.correct();
				this.fContentCorrector.correctorStops();
			}
			break;
		case SHOW_COMPLETION:
			// Forces the completion presenter for this one request and then restores the user's
			// preference value.
			boolean lastUseCompletionPresenter = this.useCompletionPresenter;
			this.useCompletionPresenter = true;
			doContentAssistProposals(false);
			this.useCompletionPresenter = lastUseCompletionPresenter;
			return;
		case TOGGLE_COMMENT:
			if (this.fContentComment != null) {
				Point selectedRange = getSelectedRange();
				Region region = new Region(selectedRange.x, selectedRange.y);
				this.fContentComment.toggleComment((AbstractIntelliTextDocument)getDocument(), region);
			}
			break;
		case COMMENT_BLOCK:
			if (this.fContentComment != null) {
				Point selectedRange = getSelectedRange();				
				if (selectedRange.y > 0) {
					Region region = new Region(selectedRange.x, selectedRange.y);
					this.fContentComment.commentBlock((AbstractIntelliTextDocument)getDocument(), region);
				}
			}
			break;
		case UNCOMMENT_BLOCK:
			if (this.fContentComment != null) {
				Point selectedRange = getSelectedRange();				
				if (selectedRange.y > 0) {
					Region region = new Region(selectedRange.x, selectedRange.y);
					this.fContentComment.uncommentBlock((AbstractIntelliTextDocument)getDocument(), region);
				}
			}
			break;
		}
		super.doOperation(operation);
	}

	/**
	 * Position that also carries the caret's line and column, taken before formatting, so that
	 * restoreSelection can put the caret back by line rather than by offset.
	 */
	private static class Selection extends Position {
		private int line;
		private int column;

		public Selection(Position position, int line, int column) {
			super(position.getOffset(), position.getLength());
			this.line = line;
			this.column = column;
		}

		public int getLine() {
			return this.line;
		}

		public int getColumn() {
			return this.column;
		}
	}

	/**
	 * While formatting, replaces the position that super pushed on the selection stack with a
	 * zero-length Selection holding the caret's line and column. Example: caret at offset 57 on a
	 * line starting at 50 gives column 7. The zero length means the selection comes back as a bare
	 * caret.
	 */
	protected Point rememberSelection() {
		Point selection = super.rememberSelection();
		if (this.formatting) {
			// remember the caret as line and column so it survives formatting
			Position position = this.fSelections.pop();
			IDocument document = getDocument();
			try {
				int line = document.getLineOfOffset(position.getOffset());
				int column = position.getOffset()
						- document.getLineOffset(line);
				position.setLength(0);
				this.fSelections.push(new Selection(position, line, column));
			} catch (BadLocationException ignore) {
			}
		}
		return selection;
	}

	/**
	 * Recomputes the offset from the remembered line and column before super restores it. The line
	 * is clamped to the last line. On any line but the last, a column at or beyond the line length
	 * is pulled back to length minus one (0 for an empty line). Example: column 7 on a line now 5
	 * characters long gives column 4.
	 */
	protected void restoreSelection() {
		if (this.formatting && !this.fSelections.isEmpty()) {
			IDocument document = getDocument();
			Position position = this.fSelections.peek();

			if (position instanceof Selection) {
				Selection selection = (Selection) position;
				int line = selection.getLine();
				int numberOfLines = document.getNumberOfLines();
				if (line >= numberOfLines) {
					line = (numberOfLines > 0) ? numberOfLines - 1 : 0;
				}
				try {
					int lineLength = document.getLineLength(line);
					int column = selection.getColumn();
					if ((column >= lineLength) && (line < numberOfLines - 1)) {
						column = (lineLength > 0) ? lineLength - 1 : 0;
					}
					int offset = document.getLineOffset(line);
					selection.setOffset(offset + column);
				} catch (BadLocationException ignore) {
				}
			}
		}
		super.restoreSelection();
	}

	/**
	 * Picks the fixable annotation on the line with the highest layer; when its layer is not
	 * higher, the one with the smaller offset wins, then selects it and runs quick assist
	 * (QUICK_ASSIST).
	 */
	public void doQuickAssitAtLine(int line) {
		// Returns at once for a negative line or when quick assist is not available.
		if (line < 0 || !canDoOperation(QUICK_ASSIST))
			return;
		IDocument document = getDocument();
		IAnnotationModel model = getAnnotationModel();
		Annotation annotation = null;
		Iterator iter = model.getAnnotationIterator();
		while (iter.hasNext()) {
			Annotation cursor = (Annotation) iter.next();
			if (cursor instanceof IIntelliTextAnnotation) {
				if (((IIntelliTextAnnotation) cursor).isFixable()) {
					Position pos = model.getPosition(cursor);
					if (IntelliTextAnnotationHover.isPositionAtLine(pos,
							line, document)) {
						if (annotation == null) {
							annotation = cursor;
						} else {
							// The casts to IAnnotationPresentation assume every fixable annotation
							// also implements that interface.
							if (((IAnnotationPresentation) cursor).getLayer() > ((IAnnotationPresentation) annotation)
									.getLayer()) {
								annotation = cursor;
							} else {
								Position pos2 = model.getPosition(annotation);
								if (pos.getOffset() < pos2.getOffset()) {
									annotation = cursor;
								}
							}
						}
					}
				}
			}
		}

		// Selecting the chosen annotation's range first means quick assist runs on that problem
		// and not on the previous selection.
		if (annotation != null) {
			Position pos = model.getPosition(annotation);
			selectAndReveal(pos.getOffset(), pos.getLength());
			doOperation(QUICK_ASSIST);
		}
	}

	/**
	 * Gives formatters an empty preferences map under CONTEXT_PREFERENCES, so any formatting
	 * options they need must come from elsewhere.
	 */
	public IFormattingContext createFormattingContext() {
		IFormattingContext context = super.createFormattingContext();
		Map map = new HashMap();
		context.setProperty(FormattingContextProperties.CONTEXT_PREFERENCES, map);
		return context;
	}

	/**
	 * Passes the editable state on to the prediction processor so that it matches the state given
	 * at connect time through canBeModified.
	 */
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		PredictionProcessor contentAssistProcessor = (PredictionProcessor) this.fContentAssistant
				.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
		if (contentAssistProcessor != null)
			contentAssistProcessor.setEditable(editable);
	}
}
