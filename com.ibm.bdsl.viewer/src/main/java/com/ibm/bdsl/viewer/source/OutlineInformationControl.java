/*
 * Shows the editor document's syntax tree in a popup tree control. A single
 * SyntaxTreeContentProvider serves as both content and label provider. setInformation loads and
 * fully expands the document's tree. setVisible scrolls the tree to the document's root before the
 * control appears.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.contentoutline.SyntaxTreeContentProvider;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

/**
 * Editor's outline information compound control on a secondary shell.
 */
public class OutlineInformationControl extends AbstractInformationControl {
  
  /** The tree viewer. */
  private TreeViewer treeViewer;

  /**
   * Creates the outline information control for the given source viewer.
   *
   * @param sourceViewer the source viewer
   */
  public OutlineInformationControl(IntelliTextSourceViewer sourceViewer) {
    super(sourceViewer);
  }

  @Override
  protected Control createClientControl(Composite parent) {
    treeViewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
    SyntaxTreeContentProvider contentProvider = new SyntaxTreeContentProvider();
    treeViewer.setContentProvider(contentProvider);
    treeViewer.setLabelProvider(contentProvider);
    return treeViewer.getTree();
  }

  public void setInformation(String information) {
    // This is a reference comparison, so only the constant itself loads the document; any other
    // value leaves the tree unchanged.
    if (information == IDocument.DEFAULT_CONTENT_TYPE) {
      treeViewer.setInput(sourceViewer.getDocument());
      treeViewer.expandAll();
    }
  }

  @Override
  public void setVisible(boolean visible) {
    if(visible) {
      Tree tree = treeViewer.getTree();
      // Redraw is off during reveal, so the scroll is painted once when it is turned back on.
      tree.setRedraw(false);
      
      SyntaxTreeContentProvider contentProvider = (SyntaxTreeContentProvider) treeViewer.getContentProvider();

      Object node = contentProvider.getRoot(sourceViewer.getDocument());

      // With no root for the document, the tree keeps its current scroll position.
      if (node != null) {
        treeViewer.reveal(node);
      }
      tree.setRedraw(true);
    }
    super.setVisible(visible);
  }
  
  @Override
  public void widgetDisposed(DisposeEvent e) {
    // Drops the tree viewer reference before the base class handles the disposal.
    treeViewer = null;
    super.widgetDisposed(e);
  }
}
