/*
 * Shows the editor document's outline in a popup tree that the user narrows by typing a pattern
 * into a filter box. Each edit of the filter box stores the text in pattern and, unless
 * blockUpdate is set, schedules the Updater UI job with a 200 ms delay. That job runs
 * updateFilter, which refreshes the tree through PatternFilter, expands it and selects the first
 * matching leaf. Selecting a node shows its documentation in the footer. Validating a node (Enter
 * in the filter box, or a default selection in the tree) asks the document to select it and then
 * disposes the popup.
 */
package com.ibm.bdsl.editor.source;

import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.contentoutline.CustomizableSyntaxTreeContentProvider;
import com.ibm.bdsl.viewer.source.AbstractInformationControl;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.shared.util.IlrStringUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.UIJob;

/**
 * An information control based on a filtered tree.
 */
public class OutlineNavigatorControl extends AbstractInformationControl {
	/**
	 * Both view-menu icons come from the shared bundle; the disabled one is used by the tool item
	 * whenever it is disabled.
	 */
	private static final Image IMG_VIEW_MENU_DISABLED = IntelliTextBundle
			.getDefault().getImage("dlcl16/view_menu");
	private static final Image IMG_VIEW_MENU = IntelliTextBundle.getDefault()
			.getImage("elcl16/view_menu");

	private static final String DEFAULT_FOOTER_TEXT = "Select an element to see its description";

	private final static String COLLAPSE_ALL_LABEL = "collapseAll.label";
	private final static String EXPAND_ALL_LABEL = "expandAll.label";
	private final static String EXPAND_ALL_IMG = "elcl16/expand_all";
	private final static String COLLAPSE_ALL_IMG = "elcl16/collapse_all";
	/**
	 * Delay in milliseconds passed to Updater.schedule on every edit of the filter text.
	 */
	private final static int FILTERING_DELAY = 200;

	/**
	 * Set by createTreeViewer and cleared in widgetDisposed; every method and inner action reads
	 * it directly.
	 */
	private TreeViewer treeViewer;

	private Text filterText;

	/**
	 * Shows the documentation of the selected outline node, or DEFAULT_FOOTER_TEXT when there is
	 * none.
	 */
	private Label footerLabel;

	/** Actual string used to filter. */
	private String pattern;

	/**
	 * Built lazily by getViewMenuManager and then reused for each showViewMenu call.
	 */
	protected MenuManager fViewMenuManager;

	/** Class used to update the tree asynchronously. */
	protected Updater updater;

	/**
	 * Flag to prevent change events from the filter to put a filter job in the
	 * queue.
	 */
	private boolean blockUpdate;

	/**
	 * Kept so showViewMenu can place the popup menu from the toolbar's bounds.
	 */
	private ToolBar toolbar;

	/**
	 * Create a new OutlineNavigatorControl
	 * 
	 * @param anEditor
	 */
	public OutlineNavigatorControl(IntelliTextSourceEditor anEditor) {
		super(anEditor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.bdsl.viewer.source.AbstractInformationControl#createClientControl
	 * (org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createClientControl(Composite aParent) {

		// The default GridLayout has one column, so header, tree and footer stack top to bottom in
		// the order they are created below.
		Composite clientComposite = new Composite(aParent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		layout.verticalSpacing = 1;

		clientComposite.setLayout(layout);

		// The header must come first: it creates filterText, and createFilterText creates the
		// updater that the filter's modify listener relies on.
		createHeader(clientComposite);
		createTreeViewer(clientComposite);
		createFooter(clientComposite);

		return clientComposite;
	}

	/**
	 * Create the tree viewer
	 * 
	 * @param aParent
	 */
	protected void createTreeViewer(Composite aParent) {
		treeViewer = new TreeViewer (aParent, SWT.MULTI | SWT.H_SCROLL |
				SWT.V_SCROLL);


		// Hash lookup lets the viewer map elements to items quickly, which requires the outline
		// elements to have consistent equals and hashCode.
		treeViewer.setUseHashlookup(true);

		treeViewer.getTree().setForeground(
				aParent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		treeViewer.getTree().setBackground(
				aParent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));

		treeViewer.getTree().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		// The filter hides non-matching branches. Sorter adds no overrides, so it sorts siblings
		// by the ViewerSorter default of label text.
		treeViewer.addFilter(new PatternFilter());
		treeViewer.setSorter(new Sorter());

		// The content and label providers are supplied by the editor, so the popup shows whatever
		// outline model the editor builds.
		ITreeContentProvider theContentProvider = ((IntelliTextSourceEditor) sourceViewer)
				.getOutlineNavigatorContentProvider();
		treeViewer.setContentProvider(theContentProvider);

		ILabelProvider theLabelProvider = ((IntelliTextSourceEditor) sourceViewer)
				.getOutlineNavigatorLabelProvider();
		treeViewer.setLabelProvider(theLabelProvider);

		treeViewer.getTree().addKeyListener(new KeyListener(){

			@Override
			public void keyPressed(KeyEvent aKey) {
				// Enter here only refreshes the footer; SWT also reports Enter as a default
				// selection, so the listener below validates the node as well.
				if (aKey.keyCode == SWT.CR) {
					selectElement();
				}

				// Escape disposes the whole popup; the return skips nothing since no code follows.
				if (aKey.character == SWT.ESC) {
					close();
					return;
				}
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
			}});

		treeViewer.getTree().addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// A default selection (double-click or Enter) jumps to the node and closes the
				// popup.
				validateElement();
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A plain selection change, by mouse or arrow keys, only updates the footer text.
				selectElement();

			}});
	}

	/**
	 * Create the header of the information control
	 * 
	 * @param aParent
	 */
	protected void createHeader(Composite aParent) {
		Composite headerComposite = new Composite(aParent, SWT.NONE);
		headerComposite.setBackground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));
		headerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Two columns: the filter text grabs the spare width and the menu toolbar sits at the
		// right end.
		GridLayout theLayout = new GridLayout(2, false);
		theLayout.marginHeight = 0;
		theLayout.marginWidth = 0;

		headerComposite.setLayout(theLayout);

		GridData textData = new GridData(GridData.FILL_HORIZONTAL);

		filterText = createFilterText(headerComposite);
		filterText.setLayoutData(textData);
		filterText.setForeground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_INFO_FOREGROUND));
		filterText.setBackground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));

		createHeaderMenu(headerComposite);
		// The separator is added to the outer composite, so it lies between the header row and the
		// tree.
		createHorizontalSeparator(aParent);
	}

	/**
	 * Create the action menu on the header.
	 * 
	 * @param aParent
	 */
	protected void createHeaderMenu(Composite aParent) {

		toolbar = new ToolBar(aParent, SWT.FLAT);
		toolbar.setForeground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_INFO_FOREGROUND));
		toolbar.setBackground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));

		// The toolbar holds only this push item, which opens the view menu.
		final ToolItem item = new ToolItem(toolbar, SWT.PUSH, 0);
		GridData theData = new GridData();
		theData.horizontalAlignment = GridData.END;
		theData.verticalAlignment = GridData.BEGINNING;
		toolbar.setLayoutData(theData);
		item.setImage(IMG_VIEW_MENU);
		item.setDisabledImage(IMG_VIEW_MENU_DISABLED);

		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showViewMenu();
			}
		});

	}

	/**
	 * Create the footer
	 * 
	 * @param aParent
	 */
	protected void createFooter(Composite aParent) {
		// This separator is placed between the tree and the footer row.
		createHorizontalSeparator(aParent);
		Composite footerComposite = new Composite(aParent, SWT.NONE);
		footerComposite.setBackground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));
		footerComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridLayout theLayout = new GridLayout(1, false);
		theLayout.marginHeight = 0;
		theLayout.marginWidth = 0;

		footerComposite.setLayout(theLayout);

		GridData textData = new GridData(GridData.FILL_HORIZONTAL);

		footerLabel = new Label(footerComposite, SWT.LEFT);
		footerLabel.setText(DEFAULT_FOOTER_TEXT);
		footerLabel.setLayoutData(textData);
		footerLabel.setForeground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_WIDGET_DARK_SHADOW));
		footerLabel.setBackground(aParent.getDisplay().getSystemColor(
				SWT.COLOR_INFO_BACKGROUND));
		// The label is disabled so it takes no focus or input; its text is still changed by
		// selectElement.
		footerLabel.setEnabled(false);
	}

	/**
	 * Create the filtering text box
	 * 
	 * @param aParent
	 * @return The filtering text box
	 */
	protected Text createFilterText(Composite aParent) {
		// The updater is created here, before the modify listener below can call schedule on it.
		updater = new Updater(aParent.getDisplay(), "");
		final Text theFilterText = new Text(aParent, SWT.NONE);
		GridData theData = new GridData(GridData.FILL_HORIZONTAL);
		// A temporary GC measures the parent's font so the box can be sized to one text line; it
		// is disposed at once because a GC holds a native resource.
		GC theGCForDefaultFont = new GC(aParent);
	    theGCForDefaultFont.setFont(aParent.getFont());
	    FontMetrics fm = theGCForDefaultFont.getFontMetrics();
	    theGCForDefaultFont.dispose();
	    theData.heightHint = Dialog.convertHeightInCharsToPixels(fm, 1);
		theData.horizontalAlignment = GridData.FILL;
		theData.verticalAlignment = GridData.CENTER;
		theFilterText.setLayoutData(theData);

		theFilterText.addKeyListener(new KeyListener(){

			@Override
			public void keyPressed(KeyEvent aKey) {
				// Enter validates the current tree selection, which updateFilter set to the first
				// match; so typing a pattern and pressing Enter jumps straight to that node.
				if (aKey.keyCode == SWT.CR) {
					validateElement();
				}

				// Either arrow key moves focus into the tree so the user can walk the filtered
				// results.
				if (aKey.keyCode == SWT.ARROW_DOWN) {
					treeViewer.getTree().setFocus();
				}

				if (aKey.keyCode == SWT.ARROW_UP) {
					treeViewer.getTree().setFocus();
				}

				if (aKey.character == SWT.ESC) {
					close();
				}

			}

			@Override
			public void keyReleased(KeyEvent arg0) {
			}

		});

		theFilterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The pattern is stored even while updates are blocked, so match always sees the
				// current text.
				pattern = ((Text) e.widget).getText();
				// While blockUpdate is true (during setVisible's reset) no job is queued;
				// setVisible runs the filter itself instead.
				if (!blockUpdate) {
					updater.schedule(FILTERING_DELAY);
				}
			}
		});
		return theFilterText;
	}

	/**
	 * Create an horizontal separator in the given parent
	 * 
	 * @param aParent
	 */
	protected void createHorizontalSeparator(Composite aParent) {
		Label separator = new Label(aParent, SWT.HORIZONTAL | SWT.SEPARATOR | SWT.LINE_DOT);
		separator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * Show the hidden menu
	 */
	protected void showViewMenu() {
		// A new SWT menu is built from the cached manager each time and shown just below the
		// toolbar.
		Menu aContextMenu = getViewMenuManager().createContextMenu(getShell());

		final Rectangle theItemBounds = toolbar.getBounds();
		Point theDisplayLocation = getShell().toDisplay(theItemBounds.x,
				theItemBounds.y);
		aContextMenu.setLocation(theDisplayLocation.x, theDisplayLocation.y
				+ theItemBounds.height);
		aContextMenu.setVisible(true);

	}

	/**
	 * @return the information view menu
	 */
	protected MenuManager getViewMenuManager() {
		if (fViewMenuManager == null) {
			fViewMenuManager = new MenuManager();
			fillViewMenu(fViewMenuManager);
		}

		return fViewMenuManager;
	}

	/**
	 * Fill the view menu with available actions.
	 * 
	 * @param aMenu
	 */
	protected void fillViewMenu(IMenuManager aMenu) {
		aMenu.add(new ExpandAllAction());
		aMenu.add(new CollapseAllAction());
	}

	/**
	 * Update filter
	 */
	protected void updateFilter() {
		// Redraw is turned off so the refresh, full expansion and selection change appear as a
		// single repaint.
		treeViewer.getControl().setRedraw(false);
		treeViewer.refresh(false);
		// Expanding everything is needed because findElement walks widget TreeItems, and collapsed
		// branches may not have created their child items yet.
		treeViewer.expandAll();
		selectFirstMatch();
		treeViewer.getControl().setRedraw(true);
	}

	/**
	 * Select the first item that match the current filter (pattern)
	 */
	protected void selectFirstMatch() {
		// For example, if the pattern is "ab" and the tree is Rules > [xy, abc], findElement skips
		// Rules because it has children, rejects leaf xy, returns abc, and it is selected and
		// revealed.
		Object element = findElement(treeViewer.getTree().getItems());
		if (element != null) {
			treeViewer.setSelection(new StructuredSelection(element), true);
		} else {
			treeViewer.setSelection(StructuredSelection.EMPTY);

		}
	}

	/**
	 * Search the given items depth-first for the first leaf matching the filter.
	 * 
	 * @param someItems
	 * @return the data of the first matching leaf, or <code>null</code>
	 */
	private Object findElement(TreeItem[] someItems) {
		ILabelProvider labelProvider = (ILabelProvider) treeViewer
				.getLabelProvider();

		for (int i = 0; i < someItems.length; i++) {
			TreeItem item = someItems[i];
			TreeItem[] children = item.getItems();

			// Only leaves are tested against the pattern; a parent node is never returned, even
			// when its own label matches.
			if (children.length == 0) {
				Object data = item.getData();
				// Items with no data are skipped, since there is no element to label or select.
				if (data == null) {
					continue;
				}
				String theText = labelProvider.getText(data);
				if (match(theText)) {
					return data;
				}
			}
			// A leaf has no children, so this recursive call returns null at once; for a parent,
			// the search goes depth-first into its subtree before its next sibling.
			Object element = findElement(children);
			if (element != null) {
				return element;
			}
		}

		return null;
	}

	/**
	 * Actual matching algorithm.
	 * 
	 * @param someText
	 * @return <code>true</code> if some text matches the current filter.
	 */
	protected boolean match(String someText) {
		// A null or empty pattern matches every label. Otherwise "*" is appended, so typing "ab"
		// passes "ab*" to IlrStringUtil.match.
		return pattern == null || pattern.length() == 0
				|| IlrStringUtil.match(someText, pattern + "*", false);
	}

	@Override
	public void setInformation(String anInformation) {
		// Only the default content type loads the document as input; any other value leaves the
		// tree unchanged.
		if (anInformation == IDocument.DEFAULT_CONTENT_TYPE) {
			treeViewer.setInput(sourceViewer.getDocument());
			treeViewer.expandAll();
		}

	}

	/**
	 * @see org.eclipse.jface.text.IInformationControl#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean aVisible) {

		if (aVisible) {
			// The filter is cleared under blockUpdate so no delayed job is queued; updateFilter
			// then runs at once, so the tree is fully shown before the popup appears.
			blockUpdate = true;
			filterText.setText("");
			blockUpdate = false;
			updateFilter();
		}

		super.setVisible(aVisible);
	}

	@Override
	public void widgetDisposed(DisposeEvent arg0) {
		// The viewer is dropped on dispose; the actions and updater use it without a null check,
		// so a pending filter job is cancelled first.
		updater.cancel();
		treeViewer = null;

		super.widgetDisposed(arg0);
	}

	protected void close() {
		dispose();
	}

	/**
	 * User has selected an item in the tree
	 * 
	 */
	protected void selectElement() {
		String theInfo = null;
		// Only the first selected element is used, even though the tree allows multiple selection.
		ITreeSelection theSelection = (ITreeSelection) treeViewer.getSelection();
		Object theSelectedElement = theSelection.getFirstElement();

		// The footer text is reset to the default when the selection is empty, is not an outline
		// node, or has no documentation.
		if (theSelectedElement instanceof CustomizableSyntaxTreeContentProvider.OutlineSyntaxNode) {
			theInfo = ((CustomizableSyntaxTreeContentProvider.OutlineSyntaxNode) theSelectedElement).getDocumentation();
		}

		if (theInfo != null) {
			footerLabel.setText(theInfo);
		} else {
			footerLabel.setText(DEFAULT_FOOTER_TEXT);
		}
	}

	protected void validateElement() {
		ITreeSelection theSelection = (ITreeSelection) treeViewer.getSelection();
		Object theSelectedElement = theSelection.getFirstElement();

		// With an empty selection or a non-outline element nothing happens and the popup stays
		// open.
		if (theSelectedElement instanceof CustomizableSyntaxTreeContentProvider.OutlineSyntaxNode) {
			IlrSyntaxTree.Node theNode = ((CustomizableSyntaxTreeContentProvider.OutlineSyntaxNode) theSelectedElement).getNode();
			((IntelliTextEditorDocument) sourceViewer.getDocument()).selectNode(theNode);
			// The popup is disposed only after the document has been asked to select the node.
			close();
		}

	}

	/**
	 * Inner class for expand all action
	 */
	protected class ExpandAllAction extends Action {
		/**
		 * Default constructor.
		 */
		public ExpandAllAction() {
			super(IntelliTextPlugin.getDefault().getString(EXPAND_ALL_LABEL));
			setImageDescriptor(IntelliTextPlugin.getImageDescriptor(EXPAND_ALL_IMG));
		}

		/**
		 * Implement run method.
		 */
		@Override
		public void run() {
			treeViewer.expandAll();
		}
	}

	/**
	 * Inner class for collapse all action
	 */
	protected class CollapseAllAction extends Action {
		public CollapseAllAction() {
			super(IntelliTextPlugin.getDefault().getString(COLLAPSE_ALL_LABEL));
			setImageDescriptor(IntelliTextPlugin.getImageDescriptor(COLLAPSE_ALL_IMG));
		}

		/**
		 * Implementation of run method.
		 */
		@Override
		public void run() {
			treeViewer.collapseAll();
		}
	}

	/**
	 * Class to update the tree
	 */
	public class Updater extends UIJob {
		public Updater(Display aDisplay, String aJobName) {
			super(aDisplay, aJobName);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor aMonitor) {
			// Runs on the display thread, so updateFilter can touch the widgets directly.
			updateFilter();
			return Status.OK_STATUS;
		}
	}

	/**
	 * Used to filter complete tree
	 */
	protected class PatternFilter extends ViewerFilter {

		@Override
		public boolean select(Viewer aViewer, Object aParentElement,
				Object anElement) {

			// Viewers other than a TreeViewer get no filtering at all.
			if (!(aViewer instanceof TreeViewer)) {
				return true;
			}

			TreeViewer theTreeViewer = (TreeViewer) aViewer;
			String labelText = ((ILabelProvider) theTreeViewer
					.getLabelProvider()).getText(anElement);
			// An element is kept if its own label matches or any descendant's does. For example,
			// with pattern "ab", a parent "Rules" fails to match but stays visible because its
			// child "abc" matches.
			if (match(labelText)) {
				return true;
			}
			return hasUnfilteredChild(theTreeViewer, anElement);
		}

		private boolean hasUnfilteredChild(TreeViewer aViewer, Object anElement) {
			Object[] children = ((ITreeContentProvider) aViewer
					.getContentProvider()).getChildren(anElement);
			// A null array of children counts as no match, the same as an empty array.
			if (children != null) {
				for (int i = 0; i < children.length; i++)
					if (select(aViewer, anElement, children[i])) {
						return true;
					}
				return false;
			}
			return false;
		}
	}

	/**
	 * Sorter class
	 */
	protected class Sorter extends ViewerSorter {
	}
}
