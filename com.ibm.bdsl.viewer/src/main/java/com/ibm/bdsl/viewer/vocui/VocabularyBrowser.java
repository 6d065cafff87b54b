/*
 * Builds an SWT composite that shows a vocabulary as a sorted, filterable tree, with a one-line
 * filter field and a toolbar button that opens a view menu above it. Each edit of the filter
 * stores the text in currentPattern and schedules the Updater, whose run calls updateFilter.
 * updateFilter refreshes the tree through PatternFilter, expands every node and selects the first
 * leaf whose label matches. The view-menu check boxes set the shared filter flags that
 * PatternFilter reads, then refresh the same way. setInput hands the vocabulary to both providers
 * before the tree shows it, and getVocabulary later reads it back from the content provider.
 * findUsage, selectElement and close do nothing here, and validateElement only calls close, so
 * subclasses override them to act on the user's choice.
 */
package com.ibm.bdsl.viewer.vocui;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.ui.DisplayJob;
import com.ibm.bdsl.viewer.vocui.VocabularyTreeContentProvider.Sentence;

import ilog.rules.shared.util.IlrStringUtil;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.IlrVocabularyElement;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A component to navigate in a Vocabulary.
 * 
 */
public class VocabularyBrowser extends Composite {

	/**
	 * Loaded once for the class: the enabled and disabled images of the view-menu button.
	 */
	private final static Image IMG_DISABLE_VIEW_MENU = IntelliTextBundle.getDefault().getImage("dlcl16/view_menu");
	private final static Image IMG_VIEW_MENU = IntelliTextBundle.getDefault().getImage("elcl16/view_menu");

	/**
	 * Prefix for bundle keys, so the Expand All label is looked up as
	 * "VocabularyBrowser.ExpandAll.label".
	 */
	private String CLASSNAME = "VocabularyBrowser";

	private static final String EXPAND_ALL = "elcl16/expand_all";
	private static final String COLLAPSE_ALL = "elcl16/collapse_all";

	/**
	 * Delay in milliseconds passed to updater.schedule each time the filter text changes.
	 */
	private static final int FILTERING_DELAY = 250;

	/**
	 * Fixed at construction; fillViewMenu reads it to decide whether the category filter toggle is
	 * offered.
	 */
	private boolean useCategories;
	private Text filterText;
	private TreeViewer treeViewer;
	/**
	 * Last text of the filter field; null or empty makes match accept every label.
	 */
	private String currentPattern;

	protected MenuManager fViewMenuManager;
	protected MenuManager fContextualMenuManager;

	private boolean filterOnCategories;
	protected boolean filterInherited;
	/**
	 * Starts true, so deprecated elements are hidden until an action clears it.
	 */
	protected boolean filterDeprecated = true;

	/**
	 * Set by setInput and handed as is to the category manager; while it is null, category
	 * filtering is skipped even if filterOnCategories is on.
	 */
	private Set categoryFilter;

	protected ToolBar toolbar;
	protected Updater updater;

	/**
	 * While true, a text change still updates currentPattern but schedules no refresh; only
	 * setFilterText sets it.
	 */
	private boolean blockUpdate;

	/**
	 * Job scheduled by the filter field's modify listener; its run re-applies all filters to the
	 * tree.
	 */
	public class Updater extends DisplayJob {
		public Updater(Display display) {
			super(display);
		}

		public void run() {
			updateFilter();
		}
	}

	protected class Sorter extends ViewerSorter {
		// Uses the default alphabetic sorting.
	}

	protected class PatternFilter extends ViewerFilter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers
		 * .Viewer, java.lang.Object, java.lang.Object)
		 */
		@SuppressWarnings("rawtypes")
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// The category, inherited and deprecated checks return false before the children are
			// looked at, so an element they reject is hidden along with its whole subtree.
			if (!(viewer instanceof TreeViewer))
				return true;
			if (filterOnCategories && categoryFilter != null && !matchCategories(element))
				return false;
			if (filterInherited && element instanceof Sentence && ((Sentence) element).isInherited())
				return false;
			if (filterDeprecated && isDeprecated(element))
				return false;
			TreeViewer treeViewer = (TreeViewer) viewer;
			// The pattern is tested against the label the user sees, not against the element's own
			// data.
			String matchName = ((ILabelProvider) treeViewer.getLabelProvider()).getText(element);
			if (match(matchName))
				return true;
			// An element whose label does not match stays visible if any child passes select,
			// checked recursively, so the parents of a matching sentence remain as a path to it.
			return hasUnfilteredChild(treeViewer, element);
		}

		private boolean isDeprecated(Object element) {
			// A Sentence is judged by the vocabulary sentence it wraps; element types not listed
			// here are never treated as deprecated.
			if (element instanceof Sentence)
				return IlrVocabularyHelper.isDeprecated(((Sentence) element).getSentence());
			else if (element instanceof IlrConcept)
				return IlrVocabularyHelper.isDeprecated((IlrConcept) element);
			else if (element instanceof IlrConceptInstance)
				return IlrVocabularyHelper.isDeprecated((IlrConceptInstance) element);
			return false;
		}

		@SuppressWarnings({
		"unchecked", "rawtypes"
		})
		private boolean matchCategories(Object element) {
			// Sentences are matched by their fact type; elements of any other type (domain nodes,
			// for example) pass.
			if (element instanceof Sentence) {
				return getVocabulary().getController().getCategoryManager()
						.match(((Sentence) element).getSentence().getFactType(), categoryFilter);
			} else if (element instanceof IlrConcept) {
				return getVocabulary().getController().getCategoryManager().match((IlrConcept) element, categoryFilter);
			} else if (element instanceof IlrConceptInstance) {
				return getVocabulary().getController().getCategoryManager().match((IlrConceptInstance) element,
						categoryFilter);
			}
			return true;
		}

		@SuppressWarnings("rawtypes")
		private boolean hasUnfilteredChild(TreeViewer viewer, Object element) {
			// Children come from the content provider rather than from the viewer's filtered
			// items, so every child is tested, visible or not.
			Object[] children = ((ITreeContentProvider) viewer.getContentProvider()).getChildren(element);
			for (int i = 0; i < children.length; i++)
				if (select(viewer, element, children[i]))
					return true;
			return false;
		}
	}

	protected class ExpandAllAction extends Action {
		public ExpandAllAction() {
			super(IntelliTextBundle.getDefault().getString(CLASSNAME + ".ExpandAll.label"));
			setImageDescriptor(IntelliTextBundle.getDefault().getImageDescriptor(EXPAND_ALL));
		}

		public void run() {
			treeViewer.expandAll();
		}
	}

	protected class CollapseAllAction extends Action {
		public CollapseAllAction() {
			super(IntelliTextBundle.getDefault().getString(CLASSNAME + ".CollapseAll.label"));
			setImageDescriptor(IntelliTextBundle.getDefault().getImageDescriptor(COLLAPSE_ALL));
		}

		public void run() {
			treeViewer.collapseAll();
		}
	}

	protected class FilterCategoryAction extends Action {
		public FilterCategoryAction() {
			// A check-box action that starts unchecked, so the category filter is off until the
			// user turns it on.
			super(IntelliTextBundle.getDefault().getString(CLASSNAME + ".FilterCategory.label"), Action.AS_CHECK_BOX);
			setChecked(false);
		}

		public void run() {
			// For a check-box action run from a menu, JFace has already toggled the checked state,
			// so isChecked gives the new value.
			boolean newValue = isChecked();
			filterOnCategories = newValue;
			updateFilter();
		}
	}

	protected class FilterInheritedAction extends Action {
		public FilterInheritedAction() {
			super(IntelliTextBundle.getDefault().getString(CLASSNAME + ".FilterInherited.label"), Action.AS_CHECK_BOX);
			setChecked(false);
			setImageDescriptor(IntelliTextBundle.getDefault().getImageDescriptor("elcl16/filter_ps"));
		}

		public void run() {
			boolean newValue = isChecked();
			filterInherited = newValue;
			updateFilter();
		}
	}

	protected class FilterDeprecatedAction extends Action {
		public FilterDeprecatedAction() {
			super(IntelliTextBundle.getDefault().getString(CLASSNAME + ".FilterDeprecated.label"), Action.AS_CHECK_BOX);
			setChecked(false);
		}

		public void run() {
			boolean newValue = isChecked();
			filterDeprecated = newValue;
			updateFilter();
		}
	}

	protected class ShowUsageAction extends Action {
		public ShowUsageAction() {
			super(IntelliTextBundle.getDefault().getString(CLASSNAME + ".ShowUsage.label"));
		}

		public void run() {
			findUsage();
		}
	}

	/**
	 * Create a vocabulary browser
	 * 
	 * @param parent
	 *            - parent window
	 */
	public VocabularyBrowser(Composite parent, int style, boolean useCategories) {
		// The composite lays out its own children, so createControl receives this object as its
		// parent.
		super(parent, style);
		this.useCategories = useCategories;
		createControl(this);
	}

	protected void createControl(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		layout.verticalSpacing = 1;
		parent.setLayout(layout);
		setBackground(getBackgroundColor(parent));
		createHeader(parent);
		createHorizontalSeparator(this);
		// Created after the header and the separator, so the one-column GridLayout stacks them as
		// header, line, then tree.
		treeViewer = createTreeViewer(this);
		treeViewer.getTree().setBackground(getBackgroundColor(parent));
		// The contextual menu is built now, while the view menu is built only when its button is
		// first pressed.
		Menu contextualMenu = getContextualMenuManager().createContextMenu(getShell());
		treeViewer.getTree().setMenu(contextualMenu);
		// The filter field's modify listener calls updater.schedule, so the updater must exist
		// before any text change reaches it.
		updater = new Updater(parent.getDisplay());
	}

	protected Color getBackgroundColor(Composite parent) {
		return parent.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	}

	public boolean useCategories() {
		return useCategories;
	}

	protected void createHeader(Composite parent) {
		Composite pane = new Composite(parent, SWT.NONE);
		pane.setBackground(getBackgroundColor(parent));
		pane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Two columns: the filter text fills the width and the toolbar sits at the right end.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		pane.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		filterText = createFilterText(pane);
		filterText.setLayoutData(gd);
		filterText.setBackground(getBackgroundColor(parent));
		createHeaderMenu(pane);
	}

	@SuppressWarnings("restriction")
	private void createHeaderMenu(Composite parent) {
		toolbar = new ToolBar(parent, SWT.FLAT);
		toolbar.setBackground(getBackgroundColor(parent));
		ToolItem viewMenuButton = new ToolItem(toolbar, SWT.PUSH, 0);
		GridData data = new GridData();
		data.horizontalAlignment = GridData.END;
		data.verticalAlignment = GridData.BEGINNING;
		toolbar.setLayoutData(data);
		viewMenuButton.setImage(IMG_VIEW_MENU);
		viewMenuButton.setDisabledImage(IMG_DISABLE_VIEW_MENU);
		viewMenuButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showViewMenu();
			}
		});
	}

	protected MenuManager getViewMenuManager() {
		// The menu is filled only once, so an overriding fillViewMenu is applied only the first
		// time this is called.
		if (fViewMenuManager == null) {
			fViewMenuManager = new MenuManager();
			fillViewMenu(fViewMenuManager);
		}
		return fViewMenuManager;
	}

	protected void fillViewMenu(IMenuManager viewMenu) {
		IAction action = new ExpandAllAction();
		viewMenu.add(action);
		action = new CollapseAllAction();
		viewMenu.add(action);
		viewMenu.add(new Separator());
		// The category toggle is offered only when the browser was built with useCategories set to
		// true.
		if (useCategories()) {
			viewMenu.add(new FilterCategoryAction());
		}
		viewMenu.add(new FilterInheritedAction());
	}

	protected void showViewMenu() {
		Menu aMenu = getViewMenuManager().createContextMenu(getShell());
		Rectangle bounds = toolbar.getBounds();
		// The toolbar's bounds are relative to its own parent.
		Point absolute = toolbar.getParent().toDisplay(bounds.x, bounds.y);
		// Opens the menu just under the toolbar: with the toolbar at display point (500, 100) and
		// 22 pixels high, the menu appears at (500, 122).
		aMenu.setLocation(absolute.x, absolute.y + bounds.height);
		aMenu.setVisible(true);
	}

	private MenuManager getContextualMenuManager() {
		if (fContextualMenuManager == null) {
			fContextualMenuManager = new MenuManager();
			fillContextualMenu(fContextualMenuManager);
			// Each time the menu opens, its first item and that item's action are enabled or
			// disabled from findUsageEnabled; the first item is Show Usage only while
			// fillContextualMenu adds it first.
			fContextualMenuManager.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					boolean enabled = findUsageEnabled();
					Menu m = ((MenuManager) manager).getMenu();
					if (m.getItemCount() > 0) {
						MenuItem item = m.getItem(0);
						item.setEnabled(enabled);
						Object data = item.getData();
						if (data instanceof ActionContributionItem) {
							IAction action = ((ActionContributionItem) data).getAction();
							if (action != null) {
								action.setEnabled(enabled);
							}
						}
					}
				}
			});
		}
		return fContextualMenuManager;
	}

	protected void fillContextualMenu(MenuManager contextualMenu) {
		IAction action = new ShowUsageAction();
		// Disabled at creation; the listener in getContextualMenuManager sets the real state
		// before the menu is shown.
		action.setEnabled(false);
		contextualMenu.add(action);
	}

	public IlrVocabulary getVocabulary() {
		// The cast holds because createContentProvider returns a VocabularyTreeContentProvider;
		// the result is whatever setInput last gave it.
		VocabularyTreeContentProvider treeProvider = (VocabularyTreeContentProvider) treeViewer.getContentProvider();
		return treeProvider.getVocabulary();
	}

	public void setInput(IlrVocabulary vocabulary, Set categoryFilter) {
		this.categoryFilter = categoryFilter;
		VocabularyTreeContentProvider treeProvider = (VocabularyTreeContentProvider) treeViewer.getContentProvider();
		// Both providers get the vocabulary before setInput, so the tree they build during
		// setInput can already use it.
		treeProvider.setVocabulary(vocabulary);
		((VocabularyLabelProvider) treeViewer.getLabelProvider()).setVocabulary(vocabulary);
		treeViewer.setSelection(null);
		treeViewer.setInput(vocabulary);
		// Children are expanded to every level, then the user domain is opened, the basic domain
		// is closed and the user domain is scrolled into view.
		treeViewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		treeViewer.setExpandedState(treeProvider.getUserDomain(), true);
		treeViewer.setExpandedState(treeProvider.getBasicDomain(), false);
		treeViewer.reveal(treeProvider.getUserDomain());
	}

	public IlrVocabulary getInput() {
		return (IlrVocabulary) treeViewer.getInput();
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	protected TreeViewer createTreeViewer(Composite parent) {
		// Single selection, which is why getSelectedElement only reads the first selected element.
		int style = SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE;
		Tree tree = new Tree(parent, style);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		TreeViewer treeViewer = new TreeViewer(tree);
		// Hash lookup maps elements to tree items faster, but it requires elements whose equals
		// and hashCode stay consistent.
		treeViewer.setUseHashlookup(true);
		treeViewer.addFilter(new PatternFilter());
		treeViewer.setSorter(new Sorter());
		treeViewer.setLabelProvider(createLabelProvider());
		treeViewer.setContentProvider(createContentProvider());
		tree.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				int keyCode = e.keyCode;
				if (e.character == SWT.ESC) {
					close();
					return;
				}
				// Ctrl+Shift+G calls findUsage; SWT reports letter keys in lower case, hence 'g'.
				if (((e.stateMask & SWT.CTRL) != 0) && ((e.stateMask & SWT.SHIFT) != 0) && e.keyCode == 'g') {
					findUsage();
				}
			}

			public void keyReleased(KeyEvent e) {
			}
		});
		// A single click calls selectElement, and a double click or Enter (default selection)
		// calls validateElement.
		tree.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				selectElement();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				validateElement();
			}
		});
		return treeViewer;
	}

	protected void findUsage() {
	}

	protected boolean findUsageEnabled() {
		return true;
	}

	protected boolean match(String subject) {
		if (currentPattern == null || currentPattern.length() == 0)
			return true;
		// Every whitespace-separated word must appear somewhere in the subject, in any order. For
		// "age cust" the patterns are "*age*" and "*cust*", and "age of the customer" passes both.
		StringTokenizer st = new StringTokenizer(currentPattern);
		while (st.hasMoreTokens()) {
			String word = st.nextToken();
			word = "*" + word + "*";
			if (!IlrStringUtil.match(subject, word))
				return false;
		}
		return true;
	}

	public VocabularyTreeContentProvider getContentProvider() {
		return (VocabularyTreeContentProvider) treeViewer.getContentProvider();
	}

	public VocabularyLabelProvider getLabelProvider() {
		return (VocabularyLabelProvider) treeViewer.getLabelProvider();
	}

	protected VocabularyTreeContentProvider createContentProvider() {
		return new VocabularyTreeContentProvider();
	}

	protected VocabularyLabelProvider createLabelProvider() {
		return new VocabularyLabelProvider();
	}

	protected Text createFilterText(Composite parent) {
		Text filter = new Text(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The GC only measures the font so the height hint fits one text line; it is disposed
		// right away because it holds a native resource.
		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
		data.heightHint = Dialog.convertHeightInCharsToPixels(fontMetrics, 1);
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.CENTER;
		filter.setLayoutData(data);
		filter.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Enter validates, either arrow key moves focus to the tree, and Escape closes.
				if (e.keyCode == SWT.CR)
					validateElement();
				if (e.keyCode == SWT.ARROW_DOWN)
					treeViewer.getTree().setFocus();
				if (e.keyCode == SWT.ARROW_UP)
					treeViewer.getTree().setFocus();
				if (e.character == SWT.ESC)
					close();
			}

			public void keyReleased(KeyEvent e) {
			}
		});
		filter.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The pattern is stored even while updates are blocked, so the next refresh still
				// uses the current text.
				currentPattern = ((Text) e.widget).getText();
				if (!blockUpdate)
					updater.schedule(FILTERING_DELAY);
			}
		});
		return filter;
	}

	public void setFilterText(String text, boolean update) {
		// SWT fires the modify listener during setText, so the flag must be set before the call
		// and cleared after it. Typing afterwards schedules refreshes again.
		blockUpdate = !update;
		filterText.setText(text);
		blockUpdate = false;
	}

	public Object getSelectedElement() {
		return ((IStructuredSelection) treeViewer.getSelection()).getFirstElement();
	}

	public IlrVocabularyElement getSelectedVocabularyElement() {
		Object selection = getSelectedElement();
		// Returns the vocabulary element behind the selection, unwrapping a Sentence; any other
		// node, or no selection at all, gives null.
		if (selection instanceof IlrConcept)
			return (IlrConcept) selection;
		else if (selection instanceof Sentence)
			return ((Sentence) selection).getSentence();
		else if (selection instanceof IlrConceptInstance)
			return (IlrConceptInstance) selection;
		else
			return null;
	}

	protected void selectElement() {
	}

	protected void validateElement() {
		close();
	}

	protected void updateFilter() {
		// Redraw is off so the refresh and full expansion do not flicker. refresh(false) re-runs
		// the filters and structure without updating labels, and expandAll creates the nested tree
		// items that findElement then walks.
		treeViewer.getControl().setRedraw(false);
		treeViewer.refresh(false);
		treeViewer.expandAll();
		selectFirstMatch();
		treeViewer.getControl().setRedraw(true); 
	}

	protected void selectFirstMatch() {
		Tree tree = treeViewer.getTree();
		Object element = findElement(tree.getItems());
		// Selects and reveals the first match, or clears the selection when nothing matches.
		if (element != null)
			treeViewer.setSelection(new StructuredSelection(element), true);
		else
			treeViewer.setSelection(StructuredSelection.EMPTY);
	}

	@SuppressWarnings({
			"deprecation", "rawtypes" 
				})
	private Object findElement(TreeItem[] items) {
		ILabelProvider labelProvider = (ILabelProvider) treeViewer.getLabelProvider();
		for (int i = 0; i < items.length; i++) {
			TreeItem[] children = items[i].getItems();
			if (children.length == 0) {
				Object element = items[i].getData();
				if (element != null) {
					String label = labelProvider.getText(element);
					if (match(label))
						return element;
				}
			}
			Object element = findElement(children);
			if (element != null)
				return element;
		}
		return null;
	}

	protected void createHorizontalSeparator(Composite parent) {
		// create separator between toolbar and viewer
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.LINE_DOT);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Does nothing here; Escape in either widget and validateElement all call it, so subclasses
	 * override it to dismiss the browser.
	 */
	protected void close() {
	}
}
