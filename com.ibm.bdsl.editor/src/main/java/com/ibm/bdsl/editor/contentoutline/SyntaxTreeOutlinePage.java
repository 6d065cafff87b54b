/*
 * Shows the syntax tree of the viewer's document in the Outline view and maps a selected tree item
 * back to a range of text. createControl installs the content provider, which also gives the
 * labels, and fills the tree through update; an owner calls update again after each parse.
 * selectionChanged turns the selected item into a syntax node by walking its tree items up to the
 * root, then asks the document for that node's region and selects and reveals it in the source
 * viewer.
 */
package com.ibm.bdsl.editor.contentoutline;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

import com.ibm.bdsl.viewer.contentoutline.SyntaxTreeContentProvider;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

/**
 * The Outline view's page: the syntax tree of the editor's document. Selecting a node reveals its
 * text in the editor.
 */
public class SyntaxTreeOutlinePage extends ContentOutlinePage implements IUpdatableOutlinePage {
	/**
	 * The viewer whose document is both the tree's input and the target of the selection.
	 */
	private final ISourceViewer sourceViewer;

	public SyntaxTreeOutlinePage(ISourceViewer sourceViewer) {
		this.sourceViewer = sourceViewer;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer treeViewer = getTreeViewer();
		SyntaxTreeContentProvider contentProvider = new SyntaxTreeContentProvider(false, true);
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(contentProvider);
		// The input can only be set once the tree viewer exists, so the first fill happens here.
		update();
	}

	public void update() {
		TreeViewer treeViewer = getTreeViewer();
		// update may run before createControl, when there is no tree viewer yet, or after the
		// control is disposed; both cases do nothing.
		if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
			treeViewer.setInput(sourceViewer.getDocument());
			// Only the top levels are opened, so a fresh input shows the root's children and keeps
			// deeper nodes folded.
			treeViewer.expandToLevel(2);
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event);
		TreeItem[] selection = getTreeViewer().getTree().getSelection();
		AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) sourceViewer.getDocument();
		// Only the first selected item counts; with nothing selected, or no syntax tree, node
		// stays null and the editor's selection is left unchanged.
		IlrSyntaxTree.Node node = selection.length > 0 ? getNode(selection[0], document.getSyntaxTree()) : null;
		AbstractIntelliTextDocument.Region region = node != null ? document.getRegion(node, false) : null;
		if (region != null) {
			sourceViewer.setSelectedRange(region.getOffset(), region.getLength());
			sourceViewer.revealRange(region.getOffset(), region.getLength());
		}
	}

	/**
	 * The syntax node of a tree item: the items under a node are its contents, if any, then its
	 * sub nodes, in order.
	 */
	private static IlrSyntaxTree.Node getNode(TreeItem item, IlrSyntaxTree tree) {
		// Without a syntax tree no item maps to a node, and the null goes back up through each
		// recursive call.
		if (tree == null)
			return null;
		TreeItem parent = item.getParentItem();
		if (parent == null)
			return tree.getRoot();
		IlrSyntaxTree.Node node = getNode(parent, tree);
		// Under a node with contents, item 0 shows the contents and item i+1 shows sub node i:
		// item 2 gives index 1, so sub node 1, while item 0 gives index -1, so the node itself.
		int index = parent.indexOf(item) - (node.hasContents() ? 1 : 0);
		return index < 0 ? node : node.getSubNode(index);
	}
}
