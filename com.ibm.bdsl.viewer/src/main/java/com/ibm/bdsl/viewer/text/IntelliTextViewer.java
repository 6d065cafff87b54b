/*
 * Wraps an IntelliTextSourceViewer in a JFace Viewer and wires annotation display, code folding,
 * undo/redo and keyboard shortcuts around it. The constructor builds the inner source viewer and
 * then installs projection support, the annotation painter and a ruler mouse listener. The rulers,
 * annotation access, configuration and painter are each created once by lazy getters that pair an
 * overridable create step with a configure step. setInput binds one AbstractIntelliTextDocument at
 * a time, attaching two listeners. One listener records undo entries and refreshes the
 * presentation. The other brackets each parse with problem reporting and annotation model updates.
 */
package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentListener;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.rules.bidi.IlrBidiUtil;

import ilog.rules.brl.IlrBRLMarker;

import java.util.LinkedList;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationAccessExtension2;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class IntelliTextViewer extends Viewer {
	
	/**
	 * Colors shared by the overview ruler and the annotation painter, one per annotation type:
	 * semantic, error, warning and info.
	 */
	public static final RGB COLOR_SEMANTIC = new RGB(0, 128, 0);
	public static final RGB COLOR_ERROR = new RGB(128, 0, 0);
	public static final RGB COLOR_WARNING = new RGB(128, 128, 0);
	public static final RGB COLOR_INFO = new RGB(0, 0, 128);

	// Undo/Redo

	private static final int UNDO_STACK_LIMIT = 16;
	
	// Rulers

	private static final int VERTICAL_RULER_WIDTH = 12;
	private static final int OVERVIEW_RULER_WIDTH = 12;

	// Painter

	public static final String STYLE_NONE       = "NONE";
	public static final String STYLE_SQUIGGLES  = "SQUIGGLES";

	/**
	 * Acts on key release only, handing the event to triggerKeyAction; key presses are ignored.
	 */
	private final class SourceViewerKeyListener implements KeyListener {
		public void keyReleased(KeyEvent e) {
			triggerKeyAction(e);
		}
		public void keyPressed(KeyEvent e) {
		}
	}

	private final KeyListener keyListener = new SourceViewerKeyListener();

	private IAnnotationAccess annotationAccess;

	private IOverviewRuler overviewRuler;

	private IVerticalRuler verticalRuler;
	
	/**
	 * On mouse release over the vertical ruler, asks the ruler which line was last clicked and
	 * runs the ruler action for that line.
	 */
	private final class VerticalRulerListener implements MouseListener {
		public void mouseUp(MouseEvent e) {
			triggerVerticalRulerAction(
					verticalRuler.getLineOfLastMouseButtonActivity());
		}
		public void mouseDown(MouseEvent e) {
		}
		public void mouseDoubleClick(MouseEvent e) {
		}
	}
	
	private final MouseListener verticalRulerListener = new VerticalRulerListener();

	private IntelliTextSourceViewerConfiguration sourceViewerConfiguration;

	private Composite control;

	private IntelliTextSourceViewer sourceViewer;

	private ProjectionSupport projectionSupport;

	private AnnotationPainter annotationPainter;

	private IntelliTextAnnotationModel annotationModel; 
	
	/**
	 * True while undo or redo replays an edit, so onChange does not record the replayed change as
	 * a new edit.
	 */
	private boolean updating;
	
	/**
	 * Both stacks keep the newest entry at the head: entries are added with addFirst and taken
	 * with removeFirst, and the oldest entry sits at the tail.
	 */
	private final LinkedList<IntelliTextDocumentUpdate> undoStack = new LinkedList<IntelliTextDocumentUpdate>();
	
	private final LinkedList<IntelliTextDocumentUpdate> redoStack = new LinkedList<IntelliTextDocumentUpdate>();

	/**
	 * Handed to the inner source viewer at creation and to every document passed to setInput.
	 */
	private final IntelliTextEnvironment environment;

	/**
	 * Creates a viewer with the given parent, style bits and environment. 
	 */
	public IntelliTextViewer(final Composite parent, final int style, IntelliTextEnvironment environment) {
		this.environment = environment;
		// The composite is the control returned by getControl; FillLayout makes the source viewer
		// fill it.
		control = new Composite(parent, style);
		control.setLayout(new FillLayout());
		// Building the source viewer also builds the vertical ruler, the overview ruler and the
		// annotation access through their lazy getters.
		sourceViewer = createIntelliTextSourceViewer(control);
		// The two-argument factory can be overridden; if it returns null, none of the listeners,
		// projection support or painter below are set up.
		if (sourceViewer != null) {
			hookControl(control);
			IntelliTextSourceViewerConfiguration config = getSourceViewerConfiguration();
			if (config != null) {
				sourceViewer.configure(config);
			}
			StyledText textWidget = sourceViewer.getTextWidget();
			textWidget.addKeyListener(keyListener);
			textWidget.setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
			ProjectionViewer projectionViewer = sourceViewer;
			projectionSupport = new ProjectionSupport(projectionViewer, getAnnotationAccess(), 
					getSharedColors());
			// Error and warning annotations inside a collapsed region are summarized on the folded
			// region instead of being hidden with it.
			projectionSupport.addSummarizableAnnotationType(IntelliTextAnnotation.TYPE_ERROR);
			projectionSupport.addSummarizableAnnotationType(IntelliTextAnnotation.TYPE_WARNING);
			projectionSupport.setHoverControlCreator(new IInformationControlCreator() {
				public IInformationControl createInformationControl(Shell shell) {
					return new DefaultInformationControl(shell);
				}
			});
			projectionSupport.install();
			// Toggles projection mode on the viewer right after the projection support is
			// installed.
			projectionViewer.doOperation(ProjectionViewer.TOGGLE);
			// The painter is registered both as a text presentation listener and as a painter, so
			// it takes part in presentation updates as well as in painting.
			AnnotationPainter annotationPainter = getAnnotationPainter();
			sourceViewer.addTextPresentationListener(annotationPainter);
			sourceViewer.addPainter(annotationPainter);
			IVerticalRuler verticalRuler = getVerticalRuler();
			// This local is the ruler's widget and shadows the composite field of the same name.
			Control control = verticalRuler.getControl();
			control.addMouseListener(verticalRulerListener);
		}
	}

	protected final IntelliTextEnvironment getEnvironment() {
		return this.environment;
	}
	
	protected final IntelliTextSourceViewer createIntelliTextSourceViewer(Composite parent) {
		// Multi-line text with both scroll bars, a border and full-line selection; right-to-left
		// orientation is added only in a bidi locale.
		int styles = SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION;
		if (IlrBidiUtil.isBidiLocale()) {
			styles |= SWT.RIGHT_TO_LEFT;
		}
		return createIntelliTextSourceViewer(parent, styles);
	}

	protected IntelliTextSourceViewer createIntelliTextSourceViewer(Composite parent, int styles) {
		IntelliTextSourceViewer sourceViewer = new IntelliTextSourceViewer(parent, getVerticalRuler(),
				getOverviewRuler(), true, styles, environment);
		return sourceViewer;
	}

	public IntelliTextSourceViewer getSourceViewer() {
		return sourceViewer;
	}

	/**
	 * Created on first use and cached; later calls return the same instance.
	 */
	public IntelliTextSourceViewerConfiguration getSourceViewerConfiguration() {
		if (sourceViewerConfiguration == null) {
			sourceViewerConfiguration = createSourceViewerConfiguration();
		}
		return sourceViewerConfiguration;
	}

	protected IntelliTextSourceViewerConfiguration createSourceViewerConfiguration() {
		return new IntelliTextSourceViewerConfiguration();
	}

	protected IAnnotationAccess createAnnotationAccess() {
		return new IntelliTextAnnotationAccess();
	}

	/**
	 * Only annotation access that implements IAnnotationAccessExtension2 receives the
	 * configuration's quick assist assistant; any other kind is returned unchanged.
	 */
	protected void configureAnnotationAccess(IAnnotationAccess annotationAccess) {
		if (annotationAccess instanceof IAnnotationAccessExtension2) {
			IntelliTextSourceViewerConfiguration sourceViewerConfiguration = getSourceViewerConfiguration();
			((IAnnotationAccessExtension2)annotationAccess).setQuickAssistAssistant(sourceViewerConfiguration.getQuickAssistAssistant(sourceViewer));
		}
	}

	/**
	 * Shared by the overview ruler, the annotation ruler column, projection support and the
	 * painter, so it is created and configured once.
	 */
	protected IAnnotationAccess getAnnotationAccess() {
		if (annotationAccess == null) {
			annotationAccess = createAnnotationAccess();
			configureAnnotationAccess(annotationAccess);
		}
		return annotationAccess;
	}

	protected ISharedTextColors getSharedColors() {
		return IntelliTextBundle.getDefault().getColorProvider();
	}

	protected IOverviewRuler createOverviewRuler(ISharedTextColors sharedColors) {
		IOverviewRuler ruler = new OverviewRuler(getAnnotationAccess(), OVERVIEW_RULER_WIDTH, sharedColors);
		return ruler;
	}

	/**
	 * For each of the four annotation types, sets its color and layer, shows it in the ruler
	 * header and tracks it in the ruler. A type left out here does not appear in the overview
	 * ruler.
	 */
	protected void configureOverviewRuler(IOverviewRuler overviewRuler) {
		ISharedTextColors colors = getSharedColors();
		overviewRuler.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_INFO, colors.getColor(COLOR_INFO));
		overviewRuler.setAnnotationTypeLayer(IntelliTextAnnotation.TYPE_INFO, IntelliTextAnnotation.LAYER_INFO);
		overviewRuler.addHeaderAnnotationType(IntelliTextAnnotation.TYPE_INFO);
		overviewRuler.addAnnotationType(IntelliTextAnnotation.TYPE_INFO);
		overviewRuler.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_WARNING, colors.getColor(COLOR_WARNING));
		overviewRuler.setAnnotationTypeLayer(IntelliTextAnnotation.TYPE_WARNING, IntelliTextAnnotation.LAYER_WARNING);
		overviewRuler.addHeaderAnnotationType(IntelliTextAnnotation.TYPE_WARNING);
		overviewRuler.addAnnotationType(IntelliTextAnnotation.TYPE_WARNING);
		overviewRuler.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_ERROR, colors.getColor(COLOR_ERROR));
		overviewRuler.setAnnotationTypeLayer(IntelliTextAnnotation.TYPE_ERROR, IntelliTextAnnotation.LAYER_ERROR);
		overviewRuler.addHeaderAnnotationType(IntelliTextAnnotation.TYPE_ERROR);
		overviewRuler.addAnnotationType(IntelliTextAnnotation.TYPE_ERROR);
		overviewRuler.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_SEMANTIC, colors.getColor(COLOR_SEMANTIC));
		overviewRuler.setAnnotationTypeLayer(IntelliTextAnnotation.TYPE_SEMANTIC, IntelliTextAnnotation.LAYER_SEMANTIC);
		overviewRuler.addHeaderAnnotationType(IntelliTextAnnotation.TYPE_SEMANTIC);
		overviewRuler.addAnnotationType(IntelliTextAnnotation.TYPE_SEMANTIC);
	}

	protected IOverviewRuler getOverviewRuler() {
		if (overviewRuler == null) {
			overviewRuler = createOverviewRuler(getSharedColors());
			configureOverviewRuler(overviewRuler);
		}
		return overviewRuler;
	}

	protected IVerticalRuler createVerticalRuler() {
		return new CompositeRuler();
	}
	
	/**
	 * The cast requires createVerticalRuler to return a CompositeRuler; an override returning
	 * another ruler type fails here with ClassCastException. The annotation column is inserted as
	 * the first decorator, at index 0.
	 */
	protected void configureVerticalRuler(IVerticalRuler verticalRuler) {
		CompositeRuler ruler = (CompositeRuler) verticalRuler;
		AnnotationRulerColumn annotationRulerColumn = new AnnotationRulerColumn(VERTICAL_RULER_WIDTH, getAnnotationAccess());
		annotationRulerColumn.addAnnotationType(IntelliTextAnnotation.TYPE_INFO);
		annotationRulerColumn.addAnnotationType(IntelliTextAnnotation.TYPE_WARNING);
		annotationRulerColumn.addAnnotationType(IntelliTextAnnotation.TYPE_ERROR);
		annotationRulerColumn.addAnnotationType(IntelliTextAnnotation.TYPE_SEMANTIC);
		ruler.addDecorator(0, annotationRulerColumn);
	}

	protected IVerticalRuler getVerticalRuler() {
		if (verticalRuler == null) {
			verticalRuler = createVerticalRuler();
			configureVerticalRuler(verticalRuler);
		}
		return verticalRuler;
	}

	/*
	 * @see Viewer#getControl()
	 */
	public Control getControl() {
		return control;
	}

	/*
	 * @see Viewer#getInput()
	 */
	public Object getInput() {
		return sourceViewer.getInput();
	}

	/*
	 * @see Viewer#getSelection()
	 */
	public ISelection getSelection() {
		return sourceViewer.getSelection();
	}
	
	/*
	 * @see Viewer#setSelection(ISelection, boolean)
	 */
	public void setSelection(ISelection selection, boolean reveal) {
		sourceViewer.setSelection(selection, reveal);
	}

	/*
	 * @see Viewer#refresh()
	 */
	public void refresh() {
		sourceViewer.refresh();
	}

	public IntelliTextAnnotationModel getAnnotationModel() {
		return annotationModel;
	}

	/**
	 * Called once per setInput, so each new document gets its own annotation model.
	 */
	protected IntelliTextAnnotationModel createAnnotationModel(AbstractIntelliTextDocument doc) {
		return new IntelliTextAnnotationModel();
	}

	protected AnnotationPainter createAnnotationPainter(IntelliTextSourceViewer sourceViewer, IAnnotationAccess annotationAccess) {
		AnnotationPainter painter = new AnnotationPainter(sourceViewer, annotationAccess);
		return painter;
	}

	/**
	 * Registers a null strategy and a squiggle strategy by key; all four annotation types are
	 * drawn as squiggles in their own color.
	 */
	protected void configureAnnotationPainter(AnnotationPainter annotationPainter) {
		annotationPainter.addDrawingStrategy(STYLE_NONE, new AnnotationPainter.NullStrategy());
		annotationPainter.addDrawingStrategy(STYLE_SQUIGGLES, new AnnotationPainter.SquigglesStrategy());
		ISharedTextColors colors = getSharedColors();
		annotationPainter.addAnnotationType(IntelliTextAnnotation.TYPE_INFO, STYLE_SQUIGGLES);
		annotationPainter.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_INFO, colors.getColor(COLOR_INFO));
		annotationPainter.addAnnotationType(IntelliTextAnnotation.TYPE_WARNING, STYLE_SQUIGGLES);
		annotationPainter.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_WARNING, colors.getColor(COLOR_WARNING));
		annotationPainter.addAnnotationType(IntelliTextAnnotation.TYPE_ERROR, STYLE_SQUIGGLES);
		annotationPainter.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_ERROR, colors.getColor(COLOR_ERROR));
		annotationPainter.addAnnotationType(IntelliTextAnnotation.TYPE_SEMANTIC, STYLE_SQUIGGLES);
		annotationPainter.setAnnotationTypeColor(IntelliTextAnnotation.TYPE_SEMANTIC, colors.getColor(COLOR_SEMANTIC));
	}

	public AnnotationPainter getAnnotationPainter() {
		if (annotationPainter == null) {
			// Uses the sourceViewer field, so this must run after the constructor has assigned it,
			// as it does.
			annotationPainter = createAnnotationPainter(sourceViewer, getAnnotationAccess());
			configureAnnotationPainter(annotationPainter);
		}
		return annotationPainter;
	}
	
	/**
	 * Before a change, the edit is recorded for undo; after it, the presentation is refreshed
	 * using the document's parsing delay. The cast holds because setInput attaches this listener
	 * only to AbstractIntelliTextDocument instances.
	 */
	private final IDocumentListener documentListener = new  IDocumentListener() {
		public void documentAboutToBeChanged(DocumentEvent event) {
			onChange(event);
		}

		public void documentChanged(DocumentEvent event) {
			sourceViewer.updatePresentation(((AbstractIntelliTextDocument) event.getDocument()).getParsingDelay());
		} 
	};

	/**
	 * Brackets each parse. Starting a parse starts error reporting and reverts the annotation
	 * model for the document; stopping it stops reporting and commits the model. Both steps skip
	 * the model when the viewer has none.
	 */
	private final IntelliTextDocumentListener brlDocListener = new IntelliTextDocumentListener() {
		public void startParsing(IntelliTextDocumentEvent e) {
			AbstractIntelliTextDocument document = e.getDocument();
			document.getProblemManager().startReportingErrors(false);
			IntelliTextAnnotationModel annotationModel = (IntelliTextAnnotationModel) sourceViewer.getAnnotationModel();
			if (annotationModel != null) {
				annotationModel.revert(document);
			}
		}
		
		public void stopParsing(IntelliTextDocumentEvent e) {
			AbstractIntelliTextDocument document = e.getDocument();
			document.getProblemManager().stopReportingErrors(false);
			IntelliTextAnnotationModel annotationModel = (IntelliTextAnnotationModel) sourceViewer.getAnnotationModel();
			if (annotationModel != null) {
				annotationModel.commit(document);
			}
		}
		
		public void syntaxTreeChanged(IntelliTextDocumentEvent e) {
		}
	
		// A parser change and a variable change are handled alike: cached completion proposals are
		// cleared and the syntax tree is rebuilt.
		public void parserChanged(IntelliTextDocumentEvent e) {
			sourceViewer.clearCompletionProposalsCache();
			e.getDocument().refreshSyntaxTree();
		}

		// Each marker reported by the document is passed straight on to the document's problem
		// manager.
		public void markerAdded(IntelliTextDocumentEvent e, IlrBRLMarker marker) {
			AbstractIntelliTextDocument document = e.getDocument();
			document.getProblemManager().addMarker(marker, false);
		}

		public void documentSaved(IntelliTextDocumentEvent e) {
		}

		@Override
		public void documentAboutToBeSaved(IntelliTextDocumentEvent e) {
		}

		@Override
		public void variableChanged(IntelliTextDocumentEvent e) {
			sourceViewer.clearCompletionProposalsCache();
			e.getDocument().refreshSyntaxTree();
		}
	};

	/*
	 * @see Viewer#setInput(Object)
	 */
	public void setInput(Object input) {
		// Any input other than an AbstractIntelliTextDocument, null included, throws before
		// cleanInput runs, so the current document stays bound.
		if (input instanceof AbstractIntelliTextDocument) {
			cleanInput();
			AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument)input;
			// The environment is set and both listeners are attached before the document is shown.
			// The annotation model is then shared by the source viewer and the vertical ruler, and
			// projection is enabled before the first presentation update.
			doc.setEnvironment(environment);
			doc.addDocumentListener(documentListener);
			doc.addBRLDocumentListener(brlDocListener);
			annotationModel = createAnnotationModel(doc);
			sourceViewer.setDocument(doc, annotationModel);
			getVerticalRuler().setModel(annotationModel);
			sourceViewer.enableProjection();
			sourceViewer.updatePresentation();
		} else {
			throw new IllegalArgumentException("'input' must be an instance of com.ibm.bdsl.viewer.text.IntellipadDocument");
		}
	}

	/**
	 * Detaches both listeners from the old document and disposes it, so the viewer owns the
	 * document it was given, and drops its undo and redo history. Does nothing when there is no
	 * input.
	 */
	protected void cleanInput() {
		Object oldInput = getInput();
		if (oldInput != null) {
			undoStack.clear();
			redoStack.clear();
			sourceViewer.cleanPresentation();
			sourceViewer.disableProjection();
			// The cast holds because setInput accepts only AbstractIntelliTextDocument inputs.
			AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument)oldInput;
			doc.removeBRLDocumentListener(brlDocListener);
			doc.removeDocumentListener(documentListener);
			doc.dispose();
			annotationModel = null;
		}
	}

	/**
	 * Runs when the composite is disposed and detaches the key listener and the ruler mouse
	 * listener. Projection support is disposed and nulled so it is not disposed twice. The
	 * document itself is released by dispose, not here.
	 */
	protected void handleDispose(DisposeEvent event) {
		StyledText textWidget = sourceViewer.getTextWidget();
		textWidget.removeKeyListener(keyListener);
		if (projectionSupport != null) {
			projectionSupport.dispose();
			projectionSupport = null;
		}
		IVerticalRuler verticalRuler = getVerticalRuler();
		if (verticalRuler != null) {
			verticalRuler.getControl().removeMouseListener(verticalRulerListener);
		}
	}

	/**
	 * Registers a dispose listener on the given control that calls handleDispose.
	 */
	protected void hookControl(Control control) {
		control.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				handleDispose(event);
			}
		});
	}
		
	// Keyboard shortcuts, all of them with Ctrl held down
	protected void triggerKeyAction(KeyEvent e) {
		if ((e.stateMask & SWT.CTRL) == SWT.CTRL) {
			if (e.character == ' ' || e.keyCode == ' ') {
				if ((e.stateMask & SWT.SHIFT) == SWT.SHIFT) {
					if (sourceViewer.canDoOperation(IntelliTextSourceViewer.SHOW_COMPLETION)) {
						sourceViewer.doOperation(IntelliTextSourceViewer.SHOW_COMPLETION);
						return;
					}
				} else {
					if (sourceViewer.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS)) {
						sourceViewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
						return;
					}
				}
			} else if (e.character == '1') {
				if (sourceViewer.canDoOperation(ISourceViewer.QUICK_ASSIST)) {
					sourceViewer.doOperation(ISourceViewer.QUICK_ASSIST);
					return;
				}
			} else if (e.keyCode == 'a') {
				triggerSelectAll();
				return;
			} else if (e.keyCode == 'z') {
				triggerUndo();
				return;
			} else if (e.keyCode == 'y') {
				triggerRedo();
				return;
			} else if ((e.stateMask & SWT.SHIFT) == SWT.SHIFT) {
				if (e.keyCode == 'f') {
					if (sourceViewer.canDoOperation(ISourceViewer.FORMAT)) {
						sourceViewer.doOperation(ISourceViewer.FORMAT);
						return;
					}
				} else if (e.keyCode == 'o') {
					if (sourceViewer.canDoOperation(IntelliTextSourceViewer.SHOW_OUTLINE)) {
						sourceViewer.doOperation(IntelliTextSourceViewer.SHOW_OUTLINE);
						return;
					}
				}
			}
		}
	}
	 
	/**
	 * Runs quick assist for the ruler line that was last clicked.
	 */
	protected void triggerVerticalRulerAction(int line) {
		sourceViewer.doQuickAssitAtLine(line);
	}

	/**
	 * Selects from offset 0 through the document's length, which covers the whole text.
	 */
	private void triggerSelectAll() {
		IDocument document = sourceViewer.getDocument();
		sourceViewer.setSelectedRange(0, document.getLength());
	}

	/**
	 * Takes the newest edit and undoes it with updating set, so the resulting document change is
	 * not recorded by onChange; the finally clears the flag even if the undo throws. The edit then
	 * moves to the head of the redo stack. Example: with 16 redo entries, the oldest is dropped
	 * first, so the stack stays at 16.
	 */
	public void triggerUndo() {
		if (undoStack.size() > 0) {
			IntelliTextDocumentUpdate lastEdit = undoStack.removeFirst();
			this.updating = true;
			try {
				lastEdit.undo(sourceViewer);
			} finally {
				this.updating = false;
			}
			if (redoStack.size() == UNDO_STACK_LIMIT) {
				redoStack.removeLast();
			}
			redoStack.addFirst(lastEdit);
		}
	}

	/**
	 * Mirror of triggerUndo: takes the newest redo entry, replays it with updating set, and pushes
	 * it back on the undo stack, dropping the oldest undo entry when 16 are already held.
	 */
	public void triggerRedo() {
		if (redoStack.size() > 0) {
			IntelliTextDocumentUpdate lastEdit = redoStack.removeFirst();
			updating = true;
			try {
				lastEdit.redo(sourceViewer);
			} finally {
				this.updating = false;
			}
			if (undoStack.size() == UNDO_STACK_LIMIT) {
				undoStack.removeLast();
			}
			undoStack.addFirst(lastEdit);
		}
	}

	public void setEditable(boolean editable) {
		sourceViewer.setEditable(editable);
	}
	
	/**
	 * Releases only the current document and the undo history; the widgets and their listeners are
	 * released when the composite is disposed.
	 */
	public void dispose() {
		cleanInput();
	}

	/**
	 * Records each outside edit on the undo stack just before it is applied. Edits made while undo
	 * or redo is replaying are skipped via the updating flag, so a replay never pushes itself back
	 * onto the stack. A new edit clears the redo stack, whose entries no longer match the text.
	 */
	protected void onChange(DocumentEvent event) {
		// IntelliTextDocumentUpdate.create may return null for an event; such a change is not
		// recorded and leaves the redo stack intact. Example: with 16 undo entries, the oldest is
		// removed before the new one is added at the head.
		if (!updating) {
			IntelliTextDocumentUpdate update = IntelliTextDocumentUpdate.create(event);
			if (update != null) {
				if (undoStack.size() == UNDO_STACK_LIMIT) {
					undoStack.removeLast();
				}
				undoStack.addFirst(update);
				redoStack.clear();
			}
		}
	}

}
