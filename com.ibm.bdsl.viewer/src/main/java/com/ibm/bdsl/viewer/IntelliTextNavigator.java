package com.ibm.bdsl.viewer;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.source.SemanticHighlighter;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;

public class IntelliTextNavigator extends AbstractNavigator {

  /**
   * The intelliText source viewer.
   */
  protected IntelliTextSourceViewer viewer;
  
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.AbstractNavigator#install(org.eclipse.jface.text.ITextViewer)
   */
  public void install(ITextViewer viewer) {
    // The cast means this navigator only works with an IntelliTextSourceViewer; any other viewer
    // type fails here with a ClassCastException.
    install((IntelliTextSourceViewer) viewer);
  }

  /**
   * Installs this navigator in the given viewer.
   * @param viewer the viewer
   */
  public void install(IntelliTextSourceViewer viewer) {
    super.install(viewer, false);
    this.viewer = viewer;
    // The navigator registers itself with the semantic highlighter so it gets mouse events;
    // uninstall removes it again before the viewer field is cleared.
    viewer.getSemanticHighlighter().addMouseInteractor(this);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.AbstractNavigator#uninstall()
   */
  public void uninstall() {
    SemanticHighlighter semanticHighlighter = viewer.getSemanticHighlighter();
    if (semanticHighlighter != null) {
      semanticHighlighter.removeMouseInteractor(this);
    }
    // The viewer reference is cleared before the superclass uninstall runs, so nothing called from
    // there may rely on it.
    viewer = null;
    super.uninstall();
  }
  
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.AbstractNavigator#canNavigate(int, org.eclipse.jface.text.IRegion)
   */
  public Object canNavigate(int offset, IRegion region) {
    // Only regions made by the IntelliText document carry a syntax node; for any other region null
    // is returned, which means there is nothing to navigate to.
    if (region instanceof AbstractIntelliTextDocument.Region) {
      IlrSyntaxTree.Node node = ((AbstractIntelliTextDocument.Region) region).getNode();
      return node;
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.AbstractNavigator#navigate(org.eclipse.jface.text.IRegion, java.lang.Object)
   */
  public void navigate(IRegion region, Object context) {
    // The context is the node returned by canNavigate; any other object is ignored without error.
    if (context instanceof IlrSyntaxTree.Node) {
      navigateTo((IlrSyntaxTree.Node) context);
    }
  }

  /**
   * Navigates to the given node.
   * @param node the node to navigate to
   */
  protected void navigateTo(IlrSyntaxTree.Node node) {
    viewer.navigateTo(node);
  }
  
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.AbstractNavigator#getCurrentTextRegion(org.eclipse.jface.text.IDocument, int)
   */
  protected IRegion getCurrentTextRegion(IDocument document, int offset) {
    return getCurrentTextRegion((AbstractIntelliTextDocument) document, offset);
  }

  /**
   * Returns the region at the given offset.
   * @param document the current document
   * @param offset the offset at which the navigation has been requested
   * @return the region found or <code>null</code>
   */
  protected IRegion getCurrentTextRegion(AbstractIntelliTextDocument document, int offset) {
    // get the node at the given position
    IlrSyntaxTree.Node node = document.findNode(offset);
    if (node != null) {
      // adjust its value if it is a vocabulary element
      IlrSyntaxTree.Node parent = node.getSuperNode();
      // Walk up through enclosing vocabulary elements so the outermost one is chosen, and a click
      // inside a multi-word term selects the whole term.
      while ((parent != null) && parent.isVocabularyElement()) {
        node = parent;
        parent = node.getSuperNode();
      }
      IRegion res = getCurrentNodeRegion(document, offset, node);
      if (res != null) {
        return res;
      }
    }
    // Fall back to the generic lookup when no node covers the offset or the node has no region.
    return super.getCurrentTextRegion(document, offset);
  }

  /**
   * Returns the region corresponding to the given node.
   * @param document the current document
   * @param offset the offset at which the navigation has been requested
   * @param node the current node
   * @return the region found or <code>null</code>
   */
  protected IRegion getCurrentNodeRegion(AbstractIntelliTextDocument document, int offset, IlrSyntaxTree.Node node) {
    // Region lookup is kept in its own method so that subclasses can change which region a node
    // maps to.
    return document.getRegion(node, true);
  }

}
