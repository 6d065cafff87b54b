/*
 * Shows the parser's completion predictions in a popup SWT tree, with a filter text field on top,
 * a sash and an optional documentation pane below. setInput hands the predictions to the
 * TreeViewer, whose content provider clears the five category nodes and rebuilds the node tree in
 * synchronize(). Predictions are grouped by holder concept or by value hierarchy. Typing in the
 * filter field turns the text into wildcard patterns in currentPattern. updateFilter then resets
 * each node's status bits and refreshes the viewer, so PatternFilter and match() decide visibility
 * and grey out nodes accepted only through a parameter. Tree selection feeds HTML documentation
 * into the doc pane, and Enter, double-click and Escape route to selectElement/close, which do
 * nothing here beyond calling close.
 */
package com.ibm.bdsl.viewer.contentassist;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;
import com.ibm.bdsl.viewer.ui.text.html.HtmlTextPresenter;
import com.ibm.bdsl.viewer.vocui.VocabularyUIImages;

import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.brldf.IlrBRLGrammarContext;
import ilog.rules.brl.brldf.IlrBRLVariable;
import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.IlrBRLPredictions;
import ilog.rules.brl.parsing.parser.prediction.IlrParserPrediction;
import ilog.rules.brl.value.info.IlrValueInfo;
import ilog.rules.brl.value.info.IlrValueProvider;
import ilog.rules.shared.util.IlrAssert;
import ilog.rules.shared.util.IlrStringUtil;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrSyntacticRole;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The category nodes, the lookup maps and the prediction nodes are rebuilt on every input; the
 * viewer, filter field, sash and doc pane are built once, by createControl, at the end of the
 * constructor.
 */
public class TreeCompletionBrowser extends Composite{
	/**
	 * Leaf node wrapping one parser prediction. Its label is the prediction's display string, and
	 * leaves sort with the locale comparator built in the constructor unless a subclass overrides
	 * compareTo, as ConceptInstanceNode does.
	 */
	public abstract class PredictionNode extends Node {
		protected final IlrParserPrediction prediction;
	
		/**
	 * Creates a new prediction node.
	 */
		public PredictionNode(IlrParserPrediction prediction) {
			this.prediction = prediction;
		}
	
		/**
	 * Returns the prediction associated with this node.
	 */
		public IlrParserPrediction getPrediction() {
			return prediction;
		}
	
		/**
	 * Compares two nodes
	 */
		public int compareTo(PredictionNode node) {
			// Goes through getText rather than the raw display, so a leaf whose getText is
			// overridden (the last-segment leaves built by createHierarchicalBranch) sorts by the
			// text it actually shows.
			return comparator.compare(getText(), node.getText());
		}
	
		/**
	 * @see Node#getText()
	 */
		public String getText() {
			return prediction.getDisplay();
		}
	
		/**
	 * @see Node#getImage()
	 */
		public abstract Image getImage();
	
		/**
	 * @see Node#getAdditionalProposalInfo()
	 */
		public String getAdditionalProposalInfo() {
			return prediction.getAdditionalProposalInfo();
		}
	}
	
	/**
	 * Orders siblings in two bands: any non-prediction node (category, holder concept,
	 * hierarchical group) gets category 0 and sorts before prediction leaves, which get category
	 * 1.
	 */
	protected class Sorter extends ViewerSorter {
		private static final int VALUES = 0;
		private static final int PATTERNS = 1;
		public int category(Object element) {
			return element instanceof PredictionNode ? PATTERNS : VALUES;
		}

		/**
		 * Only holder-concept and hierarchical group nodes are ordered by text. Other
		 * non-prediction pairs, such as the five top-level categories, compare as 0, so their
		 * order comes from the order getElements returns them in, which follows the configured
		 * categories array.
		 */
		private boolean isComparable(Object element) {
			if(element instanceof ConceptNode || element instanceof HierarchicalValueNode)
				return true;
			else
				return false;
		}

		public int compare(Viewer viewer, Object e1, Object e2) {
			int cat1 = category(e1);
			int cat2 = category(e2);
			if (cat1 != cat2) {
				// For example, a ConceptNode (0) against a ValueNode (1) gives -1, so the holder
				// group is listed above loose value leaves under the same parent.
				return cat1 - cat2;
			}
			if(cat1 == VALUES) {
				if(isComparable(e1) && isComparable(e2))
					return compare((Node) e1, (Node) e2);
				else
					return 0;
			} else
				return ((PredictionNode) e1).compareTo((PredictionNode) e2);
		}

		/**
		 * A null label is compared as an empty string, so the comparator is never handed null.
		 */
		protected int compare(Node e1, Node e2) {
			String t1 = e1.getText();
			if (t1 == null) {
				t1 = "";
			}
			String t2 = e2.getText();
			if (t2 == null) {
				t2 = "";
			}
			return comparator.compare(t1, t2);
		}
	}

	/**
	 * Keeps a node visible if it matches the current pattern or if any descendant does. This is
	 * why a category or group node stays shown while at least one leaf below it matches.
	 */
	protected class PatternFilter extends ViewerFilter {
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (!(viewer instanceof TreeViewer))
				return true;
			TreeViewer treeViewer = (TreeViewer) viewer;
			// match() also records the MATCHED/INHERITED status bits that the label provider later
			// reads to grey out nodes, so this call has side effects as well as giving a yes/no
			// answer.
			if (match((Node) element))
				return true;
			return hasUnfilteredChild(treeViewer, element);
		}

		/**
		 * Walks every child from the content provider, hidden ones included, and recurses through
		 * select, so the cost grows with the whole subtree below a non-matching node.
		 */
		private boolean hasUnfilteredChild(TreeViewer viewer, Object element) {
			Object[] children =
				((ITreeContentProvider) viewer.getContentProvider()).getChildren(element);
			for (int i = 0; i < children.length; i++) {
				if (select(viewer, element, children[i]))
					return true;
			}
			return false;
		}
	}
	/**
	 * By this point the field initializers for the five category nodes have run, because they
	 * execute right after super(); that is why values, variables and the rest are already non-null
	 * when the order string is parsed below.
	 */
	public TreeCompletionBrowser(IlrVocabulary vocabulary, Composite parent, int style, IntelliTextEnvironment environment) {
		super(parent, style);
		this.environment = environment;
		this.vocabulary = vocabulary;
		comparator = IlrStringUtil.getComparator(vocabulary.getLocale());
		// The order is a comma-separated list of the five names, case-insensitive. For example,
		// "concepts,values,variables,sentences,others" puts the concepts category first. Unknown
		// tokens are skipped.
		String categoriesOrder = environment.getContentAssistCategoriesOrder();
		if (categoriesOrder != null && categoriesOrder.length() > 0) {
			int categoriesSize = 0;
			// One counter per known category. A category is stored only on its first occurrence,
			// so categoriesSize can never exceed the five array slots.
			int[] categoryInUse = new int[5]; // expected categories count
			try {
				categories = new MutableNode[5];
				StringTokenizer categoriesTokenizer = new StringTokenizer(categoriesOrder, ",");
				while (categoriesTokenizer.hasMoreTokens()) {
					String category = categoriesTokenizer.nextToken();
					if (category.equalsIgnoreCase("values")) {
						if (categoryInUse[0] == 0) {
							categories[categoriesSize++] = values;
						}
						categoryInUse[0]++;
					} else if (category.equalsIgnoreCase("variables")) {
						if (categoryInUse[1] == 0) {
							categories[categoriesSize++] = variables;
						}
						categoryInUse[1]++;
					} else if (category.equalsIgnoreCase("sentences")) {
						if (categoryInUse[2] == 0) {
							categories[categoriesSize++] = sentences;
						}
						categoryInUse[2]++;
					} else if (category.equalsIgnoreCase("concepts")) {
						if (categoryInUse[3] == 0) {
							categories[categoriesSize++] = concepts;
						}
						categoryInUse[3]++;
					} else if (category.equalsIgnoreCase("others")) {
						if (categoryInUse[4] == 0) {
							categories[categoriesSize++] = others;
						}
						categoryInUse[4]++;
					}
				}
			} catch (Exception e) {
				// should not happen
				categoriesSize = 0;
				IntelliTextBundle.getDefault().log(e);
			}
			int categoriesNotUsed = 0;
			// A counter of 0 means the category was never named, and more than 1 means it was
			// named twice. Either way the order is rejected. For example,
			// "values,values,variables,sentences,concepts" leaves others at 0 and values at 2.
			for(int used : categoryInUse) {
				if(used != 1) {
					categoriesNotUsed++; //count categories not used, or present twice
				}
			}
			// A rejected order sets categories back to null and logs the value, so the default
			// order below applies.
			if (categoriesSize != 5 || categoriesNotUsed != 0) {
				categories = null;
				IntelliTextBundle.getDefault().logErrorMessage(MessageFormat
						.format("Invalid property value {0} : {1}", environment.getContentAssistCategoriesOrder(),
								categoriesOrder));
			}
		}
		// This also covers an absent or empty property, since categories is then still null.
		// Either way categories always ends up holding exactly five nodes, which getElements
		// relies on when it loops five times.
		if (categories == null) {
			categories = new MutableNode[] { values, variables, sentences, concepts, others };
		}
		// Must come after environment is assigned, because createControl reads preferences and
		// content-assist colours through it.
		createControl(this);
	}

	/**
	 * Sets the predictions as the input of this browser.
	 * 
	 * @param predictions
	 *            The predictions to display in the browser.
	 */
	public void setInput(final IlrBRLPredictions predictions) {
		// The initializing flag makes the modify listener ignore the programmatic clear of the
		// filter field, so no updateFilter pass runs. A null currentPattern then makes match()
		// accept every node.
		initializing = true;
		currentPattern = null;
		filterText.setText("");
		initializing = false;
		// Triggers the content provider's inputChanged, which clears the old nodes and runs
		// synchronize to build the new tree before any expansion below.
		treeViewer.setInput(predictions);
		// With an empty prediction set nothing is expanded or selected, and the shell listener is
		// not installed.
		if (predictions.size() > 0) {
			expandDirectPredictions();
			Object[] expandedElements = treeViewer.getExpandedElements();
			if (expandedElements.length > 0) {
				treeViewer.reveal(expandedElements[0]);
			}
			// A level of 0 leaves every branch collapsed; a level above 0 expands only the
			// top-level category nodes. A negative level keeps the direct-prediction expansion
			// computed just above.
			if (environment.getContentAssistExpandedLevel() >= 0) {
				treeViewer.collapseAll();
				ITreeContentProvider provider = (ITreeContentProvider) treeViewer.getContentProvider();
				Node[] elements = (Node[]) provider.getElements(treeViewer.getInput());
				if (environment.getContentAssistExpandedLevel() > 0 && elements != null) {
					treeViewer.setExpandedElements(elements);
				}
				if (elements != null && elements.length > 0) {
					treeViewer.reveal(elements[0]);
				}
			}
			// Selection comes after expansion so that reveal and setSelection can reach the chosen
			// node: the preselected prediction if there is one, otherwise the first leaf in tree
			// order.
			Node element = retrieveElementToSelect();
			if (element != null) {
				treeViewer.reveal(element);
				treeViewer.setSelection(new StructuredSelection(element), true);
				/*
	    * Refreshes the documentation of the selection each time the shell gets activated; added
	    * once, and removed when the browser is disposed.
	    */
				if (shellListener == null)
					getShell().addShellListener(shellListener = new ShellAdapter() {
						public void shellActivated(
							ShellEvent e) {
							selectionChanged();
						}
					});
			}
		}
	}

	/*
	 * Expands direct predictions starting from the elements.
	 */
	protected void expandDirectPredictions() {
		// Stops the viewer from expanding every level on later inputs and refreshes, the level set
		// in createTreeViewer, so the expansion state chosen here is what the user sees.
		treeViewer.setAutoExpandLevel(0);
		ITreeContentProvider provider = (ITreeContentProvider) treeViewer.getContentProvider();
		Node[] elements = (Node[]) provider.getElements(treeViewer.getInput());
		for (int e = 0; e < elements.length; e++) {
			expandDirectPredictions(elements[e], provider);
		}
	}

	/**
	 * Returns true when the subtree holds at least one prediction that is a sentence, plain text
	 * or not indirect. Each branch is expanded exactly when that holds for it, so branches holding
	 * only indirect predictions stay closed.
	 */
	protected boolean expandDirectPredictions(Node element, ITreeContentProvider provider) {
		if (element instanceof PredictionNode) {
			IlrParserPrediction prediction = ((PredictionNode) element).getPrediction();
			// Non-prediction leaves, such as an empty group, fall through to the final false.
			if (prediction.isSentence() || prediction.isText() || !prediction.isIndirect()) {
				return true;
			}
			return false;
		} else if (provider.hasChildren(element)) {
			boolean expand = false;
			Node[] childrens = (Node[]) provider.getChildren(element);
			for (int e = 0; e < childrens.length; e++) {
				// The recursive call is placed before the || so every child subtree is visited and
				// has its own state set. For example, a holder with children [indirect value,
				// direct value] returns false then true, and the holder ends up expanded.
				expand = expandDirectPredictions(childrens[e], provider) || expand;
			}
			treeViewer.setExpandedState(element, expand);
			return expand;
		}
		return false;
	}

	/**
	 * The preselected element recorded by synchronize wins. Otherwise the first leaf in displayed
	 * (sorted) order is chosen.
	 */
	protected Node retrieveElementToSelect() {
		Tree tree = treeViewer.getTree();
		Node element = null;
		if (preselectedElement != null)
			element = preselectedElement;
		if (element == null) {
			element = retrieveElementToSelect(tree.getItems());
		}
		return element;
	}

	/**
	 * Depth-first over the TreeItems the viewer has created, returning the first item with no
	 * child items that carries node data.
	 */
	private Node retrieveElementToSelect(TreeItem[] items) {
		for (int i = 0; i < items.length; i++) {
			TreeItem[] children = items[i].getItems();
			if (children.length == 0) {
				Node element = (Node) items[i].getData();
				if (element != null)
					return element;
			}
			Node element = retrieveElementToSelect(children);
			if (element != null)
				return element;
		}
		return null;
	}

	/**
	 * Resizes the documentation pane when the sash is released. Drag events are skipped, so layout
	 * runs once per move.
	 */
	private SelectionAdapter selectionListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent e) {
			if (docText == null)
				return;
			Rectangle bounds = getClientArea();
			Point location = new Point(e.x, e.y);
			int distanceFromEdge = Geometry.getDistanceFromEdge(bounds, location, SWT.BOTTOM);
			// The new height is the sash's distance from the bottom of the client area, less 15
			// pixels. For example, with a 400-pixel-high area starting at y 0 and the sash dropped
			// at y 250, the distance is 150 and the height hint becomes 135.
			if (e.detail != SWT.DRAG) {
				((GridData) docText.getLayoutData()).heightHint = distanceFromEdge - 15;
				sash.redraw();
				layout();
			}
		}
	};
	protected void createControl(Composite parent) {
		parent.setLayout(new GridLayout());
		Display display = parent.getDisplay();
		// Uses the content-assist colours from the JFace registry when defined, else the system
		// info colours. The descriptors are kept so the dispose listener destroys only colours
		// created here, never system colours.
		foregroundDesc = !JFaceResources.getColorRegistry().hasValueFor(JFacePreferences.CONTENT_ASSIST_FOREGROUND_COLOR) ? null
			: JFaceResources.getColorRegistry().getColorDescriptor(
				JFacePreferences.CONTENT_ASSIST_FOREGROUND_COLOR);
		Color foreground =
			foregroundDesc == null
			? display.getSystemColor(SWT.COLOR_INFO_FOREGROUND)
		: foregroundDesc.createColor(display);
		// The Composite's single-column GridLayout places children in creation order: filter pane,
		// separator, tree, sash, then the optional doc pane last.
		parent.setForeground(foreground);
		setForeground(foreground);
		backgroundDesc = !JFaceResources.getColorRegistry().hasValueFor(JFacePreferences.CONTENT_ASSIST_BACKGROUND_COLOR) ? null
			: JFaceResources.getColorRegistry().getColorDescriptor(
				JFacePreferences.CONTENT_ASSIST_BACKGROUND_COLOR);
		Color background =
			backgroundDesc == null
			? display.getSystemColor(SWT.COLOR_INFO_BACKGROUND)
		: backgroundDesc.createColor(display);
		parent.setBackground(background);
		setBackground(background);
		filterText = createFilterText(this);
		filterText.setForeground(foreground);
		filterText.setBackground(background);
		createHorizontalSeparator(this);
		treeViewer = createTreeViewer(this);
		treeViewer.getTree().setForeground(foreground);
		treeViewer.getTree().setBackground(background);
		// The sash is created even when documentation is hidden, so the doc pane re-created by
		// ShowDocumentationAction lands after it, at the bottom.
		sash = new Sash(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sash.addSelectionListener(selectionListener);
		if (environment.getPreferenceStore().getBoolean(IntelliTextPreferences.SHOW_ADDITIONAL_INFO)) {
			docText = createDocumentation(this);
		}
		excludeParamFromFiltering = environment.getPreferenceStore().getBoolean(IntelliTextPreferences.EXCLUDE_PARAM_FROM_FILTERING);
		explicitPatternFiltering = environment.getPreferenceStore().getBoolean(IntelliTextPreferences.EXPLICIT_PATTERN_FILTERING);
		// The presenter and presentation are built whether or not the doc pane exists, because the
		// pane can be switched on later from the view menu.
		docPresenter = new HtmlTextPresenter(false, IntelliTextBundle.getDefault().getColorProvider());
		docPresentation = new TextPresentation();
		// Undoes what this browser added to shared objects: the activation listener on the shell
		// and the colours created from the registry descriptors.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (shellListener != null)
					getShell().removeShellListener(shellListener);
				if (foregroundDesc != null)
					foregroundDesc.destroyColor(getForeground());
				if (backgroundDesc != null)
					backgroundDesc.destroyColor(getBackground());
			}
		});
	}

	/**
	 * Shared zero-length pattern. match() treats any empty pattern array as "no filter" and
	 * accepts every node.
	 */
	private static final String[] EMPTY_PATTERN = new String[0];
	/*
	 * Creates the Text control for entering the filter patterns.
	 * @param parent the parent control
	 * @return the text control
	 */
	protected Text createFilterText(Composite parent) {
		Composite pane = new Composite(parent, SWT.NONE);
		pane.setForeground(parent.getForeground());
		pane.setBackground(parent.getBackground());
		pane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns: the filter text on the left, the view-menu toolbar from createHeaderMenu on
		// the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		pane.setLayout(layout);
		Text filter = new Text(pane, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// A temporary GC is used only to read the font metrics for a one-line height hint, and is
		// disposed at once.
		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
		data.heightHint = Dialog.convertHeightInCharsToPixels(fontMetrics, 1);
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.CENTER;
		filter.setLayoutData(data);
		// Enter commits the selection, either arrow key moves focus into the tree so the user can
		// pick from the list, and Escape closes the popup.
		filter.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					selectElement();
				}
				if (e.keyCode == SWT.ARROW_DOWN) {
					treeViewer.getTree().setFocus();
				}
				if (e.keyCode == SWT.ARROW_UP) {
					treeViewer.getTree().setFocus();
				}
				if (e.character == SWT.ESC)
					close();
			}

			public void keyReleased(KeyEvent e) {}
		});
		// Rebuilds currentPattern from the field text on each user edit, then re-filters. The edit
		// made by setInput is skipped through the initializing flag.
		filter.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (!initializing) {
					String pattern = ((Text) e.widget).getText();
					// Default mode splits on whitespace and wraps each word in wildcards, and
					// match(String) later requires every word. For example, "get name" becomes
					// ["*get*", "*name*"]. Empty text yields a zero-length array, which disables
					// filtering.
					if (!explicitPatternFiltering) {
						StringTokenizer st = new StringTokenizer(pattern);
						currentPattern = new String[st.countTokens()];
						int w = 0;
						while (st.hasMoreTokens()) {
							currentPattern[w] = "*" + st.nextToken() + "*";
							w++;
						}
					} else {
						// Explicit mode keeps the whole text, spaces included, as a single prefix
						// pattern. For example, "get n" becomes ["get n*"]. Empty text uses
						// EMPTY_PATTERN.
						if (pattern == null || pattern.length() == 0)
							currentPattern = EMPTY_PATTERN;
						else {
							currentPattern = new String[1];
							currentPattern[0] = pattern + "*";
						}
					}
					updateFilter();
				}
			}
		});
		//Fill the Menu of the view
		createHeaderMenu(pane);
		return filter;
	}
	/**
	 * Check-box menu item that shows or hides the documentation pane and stores the choice in the
	 * preference store.
	 */
	protected class ShowDocumentationAction extends Action {

		public ShowDocumentationAction() {
			super(IntelliTextBundle.getDefault().getString("TreeCompletionBrowser.ShowDocumentation.label"),
									Action.AS_CHECK_BOX);
			setChecked(environment.getPreferenceStore().getBoolean(
									IntelliTextPreferences.SHOW_ADDITIONAL_INFO));
			setImageDescriptor(DOCUMENTATION);
		}

		/**
		 * @see Action#run()
		 */
		public void run() {
			boolean showInfo = isChecked();
			if (!showInfo) {
				// Disposing the pane fires its dispose listener, which saves the current height
				// into ADDITIONAL_INFO_SIZE so the pane reopens at the same size.
				docText.dispose();
				docText = null;
				layout(true);
			} else {
				// The pane is re-created at the stored height and then filled for the current
				// selection, since it starts empty.
				docText = createDocumentation(TreeCompletionBrowser.this);
				layout(true);
				selectionChanged();
			}
			environment.getPreferenceStore().setValue(IntelliTextPreferences.SHOW_ADDITIONAL_INFO, showInfo);
		}
	}
	
	/**
	 * Toggles whether match() may accept a sentence through its parameter concepts. Only the flag
	 * and preference change here; the tree is re-filtered on the next edit of the filter text.
	 */
	protected class ExcludeParameterAction extends Action {

		public ExcludeParameterAction() {
			super(IntelliTextBundle.getDefault().getString("TreeCompletionBrowser.ExcludeParameter.label"),
									Action.AS_CHECK_BOX);
			setChecked(environment.getPreferenceStore().getBoolean(
									IntelliTextPreferences.EXCLUDE_PARAM_FROM_FILTERING));
		}

		/**
		 * @see Action#run()
		 */		
		public void run() {
			excludeParamFromFiltering = isChecked();
			environment.getPreferenceStore().setValue(IntelliTextPreferences.EXCLUDE_PARAM_FROM_FILTERING,
									excludeParamFromFiltering);
		}
	}
	
	/**
	 * Toggles between prefix matching of the whole filter text and word-by-word wildcard matching.
	 * Like the parameter toggle, it takes effect on the next edit of the filter text.
	 */
	protected class ExplicitPatternAction extends Action {

		public ExplicitPatternAction() {
			super(IntelliTextBundle.getDefault().getString("TreeCompletionBrowser.ExplicitPattern.label"),
									Action.AS_CHECK_BOX);
			setChecked(environment.getPreferenceStore().getBoolean(
									IntelliTextPreferences.EXPLICIT_PATTERN_FILTERING));
		}
	
		/**
		 * @see Action#run()
		 */	
		public void run() {
			explicitPatternFiltering = isChecked();
			environment.getPreferenceStore().setValue(IntelliTextPreferences.EXPLICIT_PATTERN_FILTERING,
									explicitPatternFiltering);
		}
	}
	
	/**
	 * Enabled and disabled icons for the toolbar button that opens the view menu.
	 */
	private static final Image IMG_DISABLE_VIEW_MENU = IntelliTextBundle.getDefault().getImage("dlcl16/view_menu"); //$NON-NLS-1$
	private static final Image IMG_VIEW_MENU = IntelliTextBundle.getDefault().getImage("elcl16/view_menu"); //$NON-NLS-1$
	
	private MenuManager menuManager;
	/**
	 * Returns the manager of the view menu, creating and filling it on first use.
	 */
	protected MenuManager getMenuManager() {
		// Built once and reused, so the three actions are created a single time and their initial
		// check state reflects the preferences at that moment.
		if (menuManager == null) {
			// initialize menu manager
			menuManager = new MenuManager();

			// fill menu already
			fillViewMenu(menuManager);
		}
		return menuManager;
	}
	
	/**
	 * Fills the menu into the given menu manager.
	 * 
	 * @param viewMenu the menu to fill
	 */
	protected void fillViewMenu(IMenuManager viewMenu) {
		viewMenu.add(new ShowDocumentationAction());
		viewMenu.add(new ExcludeParameterAction());
		viewMenu.add(new ExplicitPatternAction());
	}
	
	/**
	 * Creates the toolbar holding the button that opens the view menu.
	 */
	
	private ToolBar createHeaderMenu(Composite parent) {
		// Returns a flat toolbar with one push button, aligned to the end of the filter pane's
		// second column.
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT);
		toolbar.setForeground(parent.getForeground());
		toolbar.setBackground(parent.getBackground());
		ToolItem viewMenuButton = new ToolItem(toolbar, SWT.PUSH, 0);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.END;
		data.verticalAlignment = GridData.BEGINNING;
		toolbar.setLayoutData(data);
		viewMenuButton.setImage(IMG_VIEW_MENU);
		viewMenuButton.setDisabledImage(IMG_DISABLE_VIEW_MENU);
		viewMenuButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * Opens the view menu below the toolbar.
			 */
			public void widgetSelected(SelectionEvent e) {
				// The toolbar bounds are in the pane's coordinates, so the bottom-left corner is
				// converted to display coordinates before the menu is placed just below the
				// button.
				Menu aMenu = getMenuManager().createContextMenu(getShell());
				Rectangle bounds = toolbar.getBounds();
				Point topLeft = new Point(bounds.x, bounds.y + bounds.height);
				topLeft = parent.toDisplay(topLeft);
				aMenu.setLocation(topLeft.x, topLeft.y);
				aMenu.setVisible(true);
			}
		});
		return toolbar;
	}
	
	/**
	 * Creates the documentation area.
	 * @param parent the parent control
	 * @return the documentation control
	 */
	protected StyledText createDocumentation(Composite parent) {
		// Read-only wrapped text that shows the selected node's additional information. The
		// presentation colouring is applied by selectionChanged.
		final StyledText text = new StyledText(parent, SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// The height comes from a preference and is written back by the dispose listener, so
		// resizing with the sash persists across popups.
		gridData.heightHint = environment.getPreferenceStore().getInt(IntelliTextPreferences.ADDITIONAL_INFO_SIZE);
		text.setLayoutData(gridData);
		text.setForeground(parent.getForeground());
		text.setBackground(parent.getBackground());
		text.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				environment.getPreferenceStore().setValue(IntelliTextPreferences.ADDITIONAL_INFO_SIZE, ((GridData) text.getLayoutData()).heightHint);
			}
		});
		return text;
	}
	/**
	 * Creates a horizontal separator.
	 * @param parent the parent control
	 */
	protected void createHorizontalSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.LINE_DOT);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	/**
	 * Creates the tree viewer.
	 * @param parent the parent control
	 * @return the tree viewer
	 */
	protected TreeViewer createTreeViewer(Composite parent) {
		// SWT.SINGLE matters because getSelectedElement and selectionChanged only look at the
		// first selected element.
		Tree tree = new Tree(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_FILL));
		TreeViewer treeViewer = new TreeViewer(tree);
		// Hash lookup lets the viewer map node objects to tree items quickly; nodes use identity
		// equality, so each node maps to its own item.
		treeViewer.setUseHashlookup(true);
		treeViewer.addFilter(new PatternFilter());
		treeViewer.setSorter(new Sorter());
		treeViewer.setLabelProvider(getLabelProvider());
		treeViewer.setContentProvider(getContentProvider());
		// Every level is expanded when input is set, before expandDirectPredictions turns
		// auto-expansion off.
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		tree.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					selectElement();
				}
				if (e.character == SWT.ESC)
					close();
			}

			public void keyReleased(KeyEvent e) {}
		});
		tree.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}

			// Default selection, such as a double-click or Enter on an item, commits the choice.
			public void widgetDefaultSelected(SelectionEvent e) {
				selectElement();
			}
		});
		return treeViewer;
	}
	/**
	 * Returns the selected element
	 */
	public Object getSelectedElement() {
		// Returns null when nothing is selected.
		return ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
	}
	/**
	 * Base of every tree node. The status bits record the last filter pass: neither bit set means
	 * unfiltered, and INHERITED means the node was accepted only through a parameter concept. The
	 * brother field links siblings into the circular list kept by MutableNode.
	 */
	private abstract static class Node {
		public static final int MATCHED = 1;
		public static final int INHERITED = 2;
		private static final int FILTER_MASK = MATCHED | INHERITED;
		protected Node parent;
		protected Node brother;
		protected int status;
		/**
		 * Returns the parent of this node.
		 */
		public Node getParent() {
			return parent;
		}
		/**
		 * Returns whether this node has any child.
		 */
		boolean hasChildren() {
			return false;
		}
		/**
		 * Returns the children nodes.
		 */
		public Node[] getChildren() {
			return NO_CHILDREN;
		}
		/**
		 * Resets the filtering status.
		 */
		public void resetFiltered() {
			// Clears both filter bits. For example, status 3 becomes 0, so the node reads as
			// matched again until the next pass.
			status &= ~FILTER_MASK;
		}
		/**
		 * Set the matching status.
		 */
		public void setMatched() {
			// Clears only INHERITED; nothing sets the MATCHED bit.
			status &= ~INHERITED;
		}
		/**
		 * Set the inheriting status.
		 */
		public void setInherited() {
			// The INHERITED bit is set only when neither filter bit is already present.
			if ((status & FILTER_MASK) == 0) {
				status |= INHERITED;
			}
		}
		/**
		 * Returns true it the node was accepted by the filter.
		 */
		public boolean isMatched() {
			// For example, a node with status 2 (INHERITED only) gives (2 & 3) != 0 and (2 & 1) ==
			// 0, so this returns false and the label provider draws it dark grey. A node with
			// status 0 returns true.
			if ((status & FILTER_MASK) == 0 || (status & MATCHED) != 0)
				return true;
			else
				return false;
		}
		/**
		 * Returns true if the node was accepted through one of its parameters.
		 */
		public boolean isInherited() {
			if ((status & INHERITED) != 0)
				return true;
			else
				return false;
		}
		/**
		 * Returns the node display.
		 */
		public abstract String getText();
		/**
		 * Returns the node image.
		 */
		public abstract Image getImage();
		/**
		 * Returns the addition informations.
		 */
		public String getAdditionalProposalInfo() {
			return null;
		}
		public boolean hasStructureEditor() {
			return false;
		}
	}
	/**
	 * Node with children stored as a circular singly-linked list. childTail is the last child
	 * added and childTail.brother is the first. The array built by getChildren is cached until the
	 * next addChild.
	 */
	private abstract static class MutableNode extends Node {
		private int childCount;
		private Node childTail;
		private Node[] children;
		/**
		 * Creates a new mutable node.
		 */
		protected MutableNode() {}
		/**
		 * Adds a new child to this node.
		 */
		public void addChild(Node child) {
			// For example, adding A gives A.brother = A and tail A. Adding B then gives B.brother
			// = A and A.brother = B, with tail B, so the ring reads A then B in insertion order.
			if (childTail == null) {
				child.brother = child;
			} else {
				child.brother = childTail.brother;
				childTail.brother = child;
			}
			childTail = child;
			childCount++;
			child.parent = this;
			// Drops the cached array so the next getChildren includes the new child.
			children = null;
		}
		/**
		 * Removes all the children of this node.
		 */
		public void removeAllChildren() {
			childCount = 0;
			childTail = null;
			children = null;
		}
		/**
		 * Returns whether this node has any child.
		 */
		public boolean hasChildren() {
			if (childCount > 0) {
				return true;
			}
			return false;
		}
		/**
		 * Returns the number of children of this node.
		 */
		public int getChildCount() {
			return childCount;
		}
		/**
		 * @see Node#getChildren()
		 */
		public Node[] getChildren() {
			if (children != null) {
				return children;
			}
			if (childTail != null) {
				Node[] children = new Node[childCount];
				int index = 0;
				// Starts at the tail and steps once before storing, so the first stored node is
				// the head. The array therefore lists children in the order they were added.
				Node cursor = childTail;
				do {
					cursor = cursor.brother;
					children[index++] = cursor;
				} while (cursor != childTail);
				this.children = children;
				return children;
			}
			return NO_CHILDREN;
		}
	}
	/**
	 * Top-level category for value predictions, holding holder-concept groups, hierarchical groups
	 * and loose value leaves.
	 */
	private final MutableNode values = new MutableNode() {
		public String getText() {
			return "Values";
		}

		public Image getImage() {
			return VocabularyUIImages.getConceptInstanceImage();
		}
	};

	/**
	 * Group node for a level of a value hierarchy, labelled with a display name computed when it
	 * was created.
	 */
	private static class HierarchicalValueNode extends MutableNode {

		private final String displayName;

		public HierarchicalValueNode(String displayName) {
			this.displayName = displayName;
		}

		public String getText() {
			return displayName;
		}

		public Image getImage() {
			return VocabularyUIImages.getValueImage();
		}

	}

	private final MutableNode variables = new MutableNode() {
		public String getText() {
			return getString("Variables");
		}
		public Image getImage() {
			return VocabularyUIImages.getVariableImage();
		}
	};
	private final MutableNode concepts = new MutableNode() {
		public String getText() {
			return getString("Concepts");
		}
		public Image getImage() {
			return VocabularyUIImages.getConceptImage();
		}
	};
	private final MutableNode sentences = new MutableNode() {
		public String getText() {
			return getString("Sentences");
		}
		public Image getImage() {
			return VocabularyUIImages.getSentenceImage();
		}
	};
	private final MutableNode others = new MutableNode() {
		public String getText() {
			return getString("Others");
		}
		public Image getImage() {
			return VocabularyUIImages.getTextImage();
		}
	};
	/**
	 * The five top-level category nodes in display order, fixed by the constructor.
	 */
	private MutableNode[] categories;
	/**
	 * Groups predictions by their holder concept and is labelled with the concept's label. Used
	 * under both the values and sentences categories.
	 */
	private static class ConceptNode extends MutableNode {
		private IlrConcept concept;

		public ConceptNode(IlrConcept concept) {
			this.concept = concept;
		}
		public String getText() {
			return concept.getLabel();
		}
		public Image getImage() {
			return VocabularyUIImages.getConceptImage();
		}
	}
	/**
	 * Leaf for a value prediction. Its icon comes from the concept stored under the TARGET
	 * property.
	 */
	private class ValueNode extends PredictionNode {
		public ValueNode(IlrParserPrediction prediction) {
			super(prediction);
		}
		public Image getImage() {
			return VocabularyUIImages.getValueImage(
				(IlrConcept) prediction.getProperty(IlrBRLParsingGenerator.TARGET),
				vocabulary,
				environment,
				true);
		}
	}
	private class VariableNode extends PredictionNode {
		public VariableNode(IlrParserPrediction prediction) {
			super(prediction);
		}
		public Image getImage() {
			IlrBRLVariable variable = (IlrBRLVariable)prediction.getProperty(IlrBRLParsingGenerator.VARIABLE);
			return VocabularyUIImages.getVariableImage(variable, vocabulary, environment, true);
		}
	}
	private class SentenceNode extends PredictionNode {
		private final boolean hasStructureEditor;

		public SentenceNode(IlrParserPrediction prediction, boolean hasStructureEditor) {
			super(prediction);
			this.hasStructureEditor  = hasStructureEditor;
		}
		public Image getImage() {
			return VocabularyUIImages.getSentenceImage(
					(IlrSentence) prediction.getProperty(IlrBRLParsingGenerator.SENTENCE),
					vocabulary,
					environment,
					true);
		}
		public boolean hasStructureEditor() {
			return hasStructureEditor;
		}
	}
	/**
	 * Leaf added to the concepts category. Its icon falls back to the plain concept image when the
	 * prediction carries no grammar context.
	 */
	private class TargetNode extends PredictionNode {
		public TargetNode(IlrParserPrediction prediction) {
			super(prediction);
		}
		public Image getImage() {
			IlrBRLGrammarContext context =
				(IlrBRLGrammarContext) prediction.getProperty(IlrBRLParsingGenerator.CONTEXT);
			if (context != null)
				return VocabularyUIImages.getTargetImage(
						context.getConcept(),
						vocabulary,
						environment,
						true);
			else
				return VocabularyUIImages.getConceptImage();
		}
	}
	private class TextNode extends PredictionNode {
		private boolean hasStructureEditor;
		public TextNode(IlrParserPrediction prediction, boolean hasStructureEditor) {
			super(prediction);
			this.hasStructureEditor = hasStructureEditor;
		}
		public Image getImage() {
			return hasStructureEditor
				? VocabularyUIImages.getTemplateImage(true)
						: VocabularyUIImages.getTextImage();
		}
		public boolean hasStructureEditor() {
			return hasStructureEditor;
		}
	}
	/**
	 * Leaf for a domain value, carrying the concept instance used for icon and ordering.
	 */
	private class ConceptInstanceNode extends PredictionNode {
		private IlrConceptInstance value;
		public ConceptInstanceNode(IlrParserPrediction prediction, IlrConceptInstance value) {
			super(prediction);
			this.value = value;
		}
		/**
		 * Against another domain value, instances with a non-negative "sortIndex" property come
		 * first in index order. For example, 2 against 5 gives -3, and an indexed instance against
		 * one without an index gives -1. When neither has an index, or the other node is a
		 * different kind, the text order applies.
		 */
		public int compareTo(PredictionNode node) {
			if (!(node instanceof ConceptInstanceNode))
				return super.compareTo(node);
			int sortIndex1 =
				IlrVocabularyHelper.getIntegerProperty(value, "sortIndex", -1);
			int sortIndex2 =
				IlrVocabularyHelper.getIntegerProperty(
						((ConceptInstanceNode) node).value,
						"sortIndex",
						-1);
			if (sortIndex1 >= 0 && sortIndex2 >= 0)
				return sortIndex1 - sortIndex2;
			else if (sortIndex1 >= 0)
				return -1;
			else if (sortIndex2 >= 0)
				return 1;
			else
				return super.compareTo(node);
		}
		public Image getImage() {
			return VocabularyUIImages.getDomainValueImage(
					value,
					vocabulary,
					environment,
					true);
		}
	}
	/**
	 * Holder concept to its ConceptNode under the values category, so every domain value of one
	 * concept shares a group.
	 */
	private HashMap<IlrConcept, MutableNode> valuesHolders = new HashMap<IlrConcept, MutableNode>();
	/**
	 * Keys are of three kinds: value objects and IlrValueInfo objects from the value-provider
	 * hierarchy, and "conceptRef:prefix" strings from separator-based domain hierarchies. All
	 * three map to the group node to reuse.
	 */
	private HashMap<Object, HierarchicalValueNode> hierarchicalValuesHolders = new HashMap<Object, HierarchicalValueNode>();
	/**
	 * Holder concept to its ConceptNode under the sentences category.
	 */
	private HashMap<IlrConcept, MutableNode> sentencesHolders = new HashMap<IlrConcept, MutableNode>();

	private static final String CLASSNAME = "TreeCompletionBrowser";

	private static final Node[] NO_CHILDREN = new Node[0];
	private IlrBRLPredictions predictions;
	private TreeViewer treeViewer;
	private Sash sash;
	private StyledText docText;
	private HtmlTextPresenter docPresenter;
	private TextPresentation docPresentation;
	/**
	 * Null until the user edits the filter; null or empty means every node matches.
	 */
	private String[] currentPattern;
	private Text filterText;
	/**
	 * Node of the last prediction flagged as preselected during synchronize; it is reset at the
	 * start of each rebuild.
	 */
	private Node preselectedElement;
	
	private final IlrVocabulary vocabulary;
	private boolean excludeParamFromFiltering;
	private boolean explicitPatternFiltering;
	private boolean initializing;
	private ShellAdapter shellListener;
	private ColorDescriptor foregroundDesc;
	private ColorDescriptor backgroundDesc;
	/**
	 * Node-based provider. Children come straight from the nodes, and the roots are the non-empty
	 * categories.
	 */
	protected ITreeContentProvider getContentProvider() {
		return new ITreeContentProvider() {
			public Object[] getChildren(Object parentElement) {
				return ((Node) parentElement).getChildren();
			}
			public Object getParent(Object element) {
				return ((Node) element).getParent();
			}
			public boolean hasChildren(Object element) {
				return ((Node) element).hasChildren();
			}
			// The input must be the prediction set (asserted), but the roots come from the
			// category nodes built in inputChanged. Categories with no children are left out, and
			// the rest keep their configured order.
			public Object[] getElements(Object inputElement) {
				IlrAssert.isTrue(inputElement instanceof IlrBRLPredictions);
				ArrayList<MutableNode> out = new ArrayList<MutableNode>(5);
				for(int i = 0; i < 5; i++) {
					if (categories[i].getChildCount() > 0) {
						out.add(categories[i]);
					}
				}
				return out.toArray(new Node[out.size()]);
			}
			public void dispose() {}
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Old nodes and lookup maps are dropped before synchronize runs, so groups from
				// the previous input are never reused.
				clear();
				predictions = (IlrBRLPredictions) newInput;
				if (predictions != null) {
					synchronize();
				}
			}
		};
	}
	
	private Comparator comparator;
	private final IntelliTextEnvironment environment;
	/**
	 * Looks up "TreeCompletionBrowser.<key>" in the bundle; for example, "Variables" becomes
	 * "TreeCompletionBrowser.Variables".
	 */
	protected String getString(String key) {
		return IntelliTextBundle.getDefault().getString(CLASSNAME + "." + key);
	}
	/**
	 * Empties the five categories and the three holder maps. Each map is cleared together with the
	 * category it feeds, so a map never points at a node outside the current tree.
	 */
	private void clear() {
		values.removeAllChildren();
		valuesHolders.clear();
		hierarchicalValuesHolders.clear();
		variables.removeAllChildren();
		concepts.removeAllChildren();
		sentences.removeAllChildren();
		sentencesHolders.clear();
		others.removeAllChildren();
	}
	/**
	 * Returns the group node under which a value's leaf goes, building missing ancestors. The
	 * provider's parents are walked up to a root, and a root hangs under one node per
	 * IlrValueInfo, which is added to the values category.
	 */
	private HierarchicalValueNode createHierarchicalBranch(Object value, IlrValueInfo valueInfo) {
		HierarchicalValueNode valueNode;
		HierarchicalValueNode parentNode;
		valueNode = hierarchicalValuesHolders.get(value);
		if (valueNode == null) {
			IlrValueProvider valueProvider = valueInfo.getValueProvider();
			// For example, if "Paris" has parent "France" and "France" has none, the call for
			// "France" creates the value-info group and a "France" group under it, because France
			// has children. The leaf "Paris" has no children, so the France group is returned and
			// the ValueNode goes there.
			Object parent = valueProvider.getParent(value);
			if (parent != null)
				parentNode = createHierarchicalBranch(parent, valueInfo);
			else {
				parentNode = hierarchicalValuesHolders.get(valueInfo);
				if (parentNode == null) {
					parentNode =
						new HierarchicalValueNode(valueInfo.getDisplayName(vocabulary.getLocale()));
					hierarchicalValuesHolders.put(valueInfo, parentNode);
					values.addChild(parentNode);
				}
			}
			// Only values with children get their own cached group. A childless value returns its
			// parent's group so its leaf sits beside its siblings.
			if (valueProvider.hasChildren(value)) {
				valueNode =
					new HierarchicalValueNode(valueProvider.getDisplayText(value, vocabulary.getLocale()));
				hierarchicalValuesHolders.put(value, valueNode);
				parentNode.addChild(valueNode);
			} else {
				valueNode = parentNode;
			}
		}
		return valueNode;
	}
	/**
	 * Splits a domain value's display text on the concept's separator into nested group nodes. It
	 * returns the node the caller must attach to the holder, or null when the new nodes joined an
	 * existing, already attached group.
	 */
	private Node createHierarchicalBranch(IlrParserPrediction prediction,
			IlrConceptInstance domainValue, String sep) {
		int to;
		String displayName;
		String keyName;
		HierarchicalValueNode parent;
		HierarchicalValueNode node;
		final ConceptInstanceNode leaf;
		HierarchicalValueNode res;
		String display = prediction.getDisplay();
		to = display.lastIndexOf(sep);
		// Without a separator in the text, a plain leaf is returned for the caller to add
		// directly.
		if(to == -1) {
			return new ConceptInstanceNode(prediction, domainValue);
		} else {
			String conceptRef = domainValue.getConceptRef();
			// The leaf shows only the last segment, and filtering and sorting use that short text.
			// For example, with sep "/" and display "A/B/C", the leaf reads "C".
			final String text = display.substring(to + sep.length());
			leaf = new ConceptInstanceNode(prediction, domainValue) {
				public String getText() {
					return text;
				}
			};
			res = null;
			// Continuing the example with conceptRef "X": from is 1, the group is named "B" and
			// keyed "X:A/B". The concept reference in the key keeps equal paths of different
			// concepts apart.
			int from = display.lastIndexOf(sep, to - 1);
			displayName = display.substring(from == -1 ? 0 : from + sep.length(), to);
			keyName = conceptRef + ':' + display.substring(0, to);
			node = hierarchicalValuesHolders.get(keyName);
			// res stays null when the immediate group already exists. The leaf then joins it, and
			// null is returned because that group is already in the tree.
			if (node == null) {
				hierarchicalValuesHolders.put(keyName, node = new HierarchicalValueNode(displayName));
				res = node;
			}
			node.addChild(leaf);
			// Climbs one segment per turn. In the example, "A" is keyed "X:A"; if it is new, B is
			// added under it and A becomes the node to return. If an ancestor exists, the new
			// chain hangs from it and null is returned.
			if (res != null) {
				while (from != -1) {
					to = from;
					from = display.lastIndexOf(sep, to - 1);
					displayName = display.substring(from == -1 ? 0 : from + sep.length(), to);
					keyName = conceptRef + ':' + display.substring(0, to);
					parent = hierarchicalValuesHolders.get(keyName);
					if (parent != null) {
						parent.addChild(node);
						return null;
					}
					hierarchicalValuesHolders.put(keyName,
							parent = new HierarchicalValueNode(displayName));
					parent.addChild(node);
					node = res = parent;
				}
			}
			// For "A/B/C" on an empty map this returns the "A" group. A later "A/B/D" finds
			// "X:A/B" and returns null after adding D under B.
			return res;
		}
	}
	/**
	 * Builds the node tree for the current input, one node per accepted prediction, placed by
	 * prediction type. Unhandled types get no node.
	 */
	private void synchronize() {
		preselectedElement = null;
		// If several predictions are preselected, the last one seen wins, since each overwrites
		// preselectedElement.
		for (Iterator p = predictions.iterator(); p.hasNext();) {
			IlrParserPrediction prediction = (IlrParserPrediction) p.next();
			if (!acceptPrediction(prediction))
				continue;
			Node element = null;
			switch (prediction.getType()) {
				// Sentence predictions are grouped under the concept of the fact type's holder
				// role, with one ConceptNode per holder in the sentences category.
				case 8 :
					{
						IlrSentence sentence = (IlrSentence) prediction.getProperty(IlrBRLParsingGenerator.SENTENCE);
						IlrConcept holder =
							vocabulary.getConcept(sentence.getFactType().getHolderRole().getConceptRef());
						MutableNode holderNode = sentencesHolders.get(holder);
						if (holderNode == null) {
							sentencesHolders.put(holder, holderNode = new ConceptNode(holder));
							sentences.addChild(holderNode);
						}
						holderNode.addChild(
							element = new SentenceNode(prediction, hasStructureEditor(prediction)));
					}
					break;
				// Domain values are grouped by their concept. Predictions with a value-info
				// property follow the provider hierarchy, and any others go straight under the
				// values category.
				case 2 :
					{
						IlrConceptInstance domainValue =
							(IlrConceptInstance) prediction.getProperty(IlrBRLParsingGenerator.DOMAIN_VALUE);
						if (domainValue != null) {
							IlrConcept holder =
								IlrVocabularyHelper.findConcept(domainValue.getConceptRef(), vocabulary);
							MutableNode holderNode = valuesHolders.get(holder);
							if (holderNode == null) {
								valuesHolders.put(holder, holderNode = new ConceptNode(holder));
								values.addChild(holderNode);
							}
							// On the separator path element stays null, so such a value is never
							// recorded as the preselected element.
							String sep = (String) holder.getProperty("domainHierarchicalSeparator");
							if (sep != null) {
								Node branch =
									createHierarchicalBranch(prediction, domainValue, sep);
								if (branch != null)
									holderNode.addChild(branch);
							} else
								holderNode.addChild(
									element = new ConceptInstanceNode(prediction, domainValue));
						} else {
							// The "valueInfo" and "Value" properties are read by these string
							// keys.
							IlrValueInfo valueInfo = (IlrValueInfo) prediction.getProperty("valueInfo");
							if (valueInfo != null) {
								Object value = prediction.getProperty("Value");
								HierarchicalValueNode parentNode = createHierarchicalBranch(value, valueInfo);
								parentNode.addChild(element = new ValueNode(prediction));
							} else
								values.addChild(element = new ValueNode(prediction));
						}
					}
					break;
				// Added flat to the concepts category.
				case 16 :
					{
						concepts.addChild(element = new TargetNode(prediction));
					}
					break;
				// Added flat to the others category, with a template icon when a structure editor
				// is declared.
				case 1 :
					{
						boolean hasStructureEditor = hasStructureEditor(prediction);
						others.addChild(element = new TextNode(prediction, hasStructureEditor));
					}
					break;
				// Added flat to the variables category.
				case 4 :
					variables.addChild(element = new VariableNode(prediction));
					break;
				default:
					break;
			}
			// element is null for unhandled types and for separator-based domain values, so only
			// nodes built here can be recorded.
			if (element != null && prediction.isPreselected())
				preselectedElement = element;
		}
	}
	
	/**
	 * A sentence prediction needs a "sentenceEditor" property; any other prediction needs both a
	 * grammar node and a "structureEditor" property.
	 */
	protected boolean hasStructureEditor(IlrParserPrediction proposal) {
		if (proposal.isSentence()) {
			String sentenceEditorKey =
				(String) proposal.getProperty("sentenceEditor");
			if (sentenceEditorKey != null) {
				return true;
			}
		} else {
			IlrBRLGrammar.Node grmNode =
				(IlrBRLGrammar.Node) proposal.getProperty(
						IlrBRLParsingGenerator.GRAMMAR_NODE);
			if (grmNode != null) {
				String structureEditorKey =
					(String) proposal.getProperty("structureEditor");
				if (structureEditorKey != null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A protected hook; here every prediction is accepted.
	 */
	protected boolean acceptPrediction(IlrParserPrediction prediction) {
		return true;
	}
	/**
	 * Takes icon and text from the node, and draws dark grey any node whose isMatched() is false,
	 * that is one accepted only through a parameter concept.
	 */
	private static class NodeLabelProvider extends LabelProvider implements IColorProvider {
		public Image getImage(Object element) {
			return ((Node) element).getImage();
		}
		public String getText(Object element) {
			return ((Node) element).getText();
		}

		/**
		 * A null colour keeps the tree's own foreground.
		 */
		public Color getForeground(Object element) {
			return ((Node) element).isMatched()
				? null
				: Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
		}

		public Color getBackground(Object element) {
			return null;
		}
	}
	private LabelProvider getLabelProvider() {
		return new NodeLabelProvider();
	}
	private ArrayList<IlrConcept> assignableConcepts = new ArrayList<IlrConcept>();
	/**
	 * Expects currentPattern to be non-null, since match(String) reads its length; the modify
	 * listener always sets it before calling here.
	 */
	protected void updateFilter()  {
		try {
			// Collects every concept whose label matches the current pattern. With a zero-length
			// pattern every labelled concept is collected. match() uses this list to accept
			// sentences through their parameter concepts.
			for(Iterator c = vocabulary.getConcepts().iterator(); c.hasNext();) {
				IlrConcept concept = (IlrConcept) c.next();
				String label = concept.getLabel();
				if(label != null && match(label))
					assignableConcepts.add(concept);
			}
			ITreeContentProvider contentProvider = (ITreeContentProvider) treeViewer.getContentProvider();
			// Status bits from the previous pattern are cleared on every node, hidden ones
			// included, before the refresh recomputes them.
			resetNodes(contentProvider.getElements(predictions), contentProvider);
			// Redraw is suspended around refresh and expandAll so the tree isn't repainted at each
			// step. The refresh runs PatternFilter, which calls match() on the nodes and sets
			// their bits.
			treeViewer.getControl().setRedraw(false);
			treeViewer.refresh();
			treeViewer.expandAll();
			// Runs inside the try while assignableConcepts is still filled, so the match() calls
			// it makes see the same concept list as the filter did.
			selectFirstMatch();
		} finally {
			// The list only lives for one filter pass; outside updateFilter, isAssignable finds
			// nothing.
			treeViewer.getControl().setRedraw(true);
			assignableConcepts.clear();
		}
	}
	/**
	 * Depth-first over all children from the provider; the order of visiting doesn't affect the
	 * result.
	 */
	private static void resetNodes(Object[] nodes, ITreeContentProvider provider) {
		for(int n = nodes.length - 1; n >= 0; n--) {
			Node node = (Node) nodes[n];
			node.resetFiltered();
			if(provider.hasChildren(node))
				resetNodes(provider.getChildren(node), provider);
		}
	}
	/**
	 * Keeps the preselected node if it still matches, otherwise selects the first matching leaf in
	 * tree order. When nothing matches, the selection is cleared.
	 */
	protected void selectFirstMatch() {
		Tree tree = treeViewer.getTree();
		Object element = null;
		if (preselectedElement != null && match(preselectedElement))
			element = preselectedElement;
		if (element == null) {
			element = findElement(tree.getItems());
		}
		if (element != null) {
			treeViewer.setSelection(new StructuredSelection(element), true);
		} else {
			treeViewer.setSelection(StructuredSelection.EMPTY);
		}
	}
	/**
	 * Same depth-first walk as retrieveElementToSelect, but a leaf must also pass match().
	 */
	private Object findElement(TreeItem[] items) {
		for (int i = 0; i < items.length; i++) {
			TreeItem[] children = items[i].getItems();
			if (children.length == 0) {
				Object element = items[i].getData();
				if (element != null && match((Node) element))
					return element;
			}
			Object element = findElement(children);
			if (element != null)
				return element;
		}
		return null;
	}
	/**
	 * Does nothing while the doc pane is hidden. Otherwise the selected node's HTML info is turned
	 * into plain text plus a style presentation, sized to the pane.
	 */
	protected void selectionChanged() {
		if (docText != null) {
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			Node element = (Node) selection.getFirstElement();
			docPresentation.clear();
			if (element != null) {
				String additionalProposalInfo = element.getAdditionalProposalInfo();
				if (additionalProposalInfo != null) {
					Point size = docText.getSize();
					additionalProposalInfo =
						docPresenter.updatePresentation(
								docText,
								additionalProposalInfo,
								docPresentation,
								size.x,
								size.y);
					// A null result from the presenter, or a node with no info, empties the pane.
					if (additionalProposalInfo != null) {
						docText.setText(additionalProposalInfo);
						TextPresentation.applyTextPresentation(docPresentation, docText);
					} else {
						docText.setText("");
					}
				} else {
					docText.setText("");
				}
			}
		}
	}
	/**
	 * Enter, double-click on an item and default selection all end here; here it only closes.
	 */
	protected void selectElement() {
		close();
	}
	/**
	 * Has an empty body; Escape and selectElement both call it.
	 */
	protected void close() {}
	/**
	 * With no pattern, every node is accepted and its status bits are left unchanged.
	 */
	protected boolean match(Node element) {
		if (currentPattern == null || currentPattern.length == 0)
			return true;
		String text = element.getText();
		// A text match clears INHERITED, so a node accepted by its own text is drawn normally.
		if (match(text)) {
			element.setMatched();
			return true;
		} else if (!excludeParamFromFiltering) {
			if (element instanceof PredictionNode) {
				IlrParserPrediction prediction = ((PredictionNode) element).getPrediction();
				switch (prediction.getType()) {
					case 8 :
						IlrSentence sentence = (IlrSentence) prediction.getProperty(IlrBRLParsingGenerator.SENTENCE);
						for(Iterator r = sentence.getSyntacticRoles().iterator(); r.hasNext();) {
							IlrSyntacticRole role = (IlrSyntacticRole) r.next();
							IlrConcept concept =
								IlrVocabularyHelper.findConcept(
										role.getSemanticRole().getConceptRef(),
										vocabulary);
							if (!IlrVocabularyHelper.isObject(concept) && isAssignable(concept)) {
								element.setInherited();
								return true;
							}
						}
						break;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * True when any concept collected by updateFilter is related to the given concept by
	 * IlrVocabularyHelper.isSubConceptOf.
	 */
	private boolean isAssignable(IlrConcept concept) {
		for(Iterator<IlrConcept> c = assignableConcepts.iterator(); c.hasNext();)
			if(IlrVocabularyHelper.isSubConceptOf(c.next(), concept, vocabulary))
				return true;
		return false;
	}
	/**
	 * Every pattern must match: a single failing word rejects the subject. For example, "get the
	 * name" passes ["*get*", "*name*"] but fails once "*age*" is added. A null subject counts as a
	 * match.
	 */
	private boolean match(String subject) {
		if (subject != null) {
			for (int w = currentPattern.length - 1; w >= 0; w--) {
				if (!IlrStringUtil.match(subject, currentPattern[w]))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Icon for the show-documentation menu item.
	 */
	private static final ImageDescriptor DOCUMENTATION  = IntelliTextBundle.getDefault().getImageDescriptor("documentation");
}
