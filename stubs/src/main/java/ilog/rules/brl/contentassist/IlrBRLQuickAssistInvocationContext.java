package ilog.rules.brl.contentassist;

import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Where a quick assist is asked for: the tree, the markers, the node and the offset. */
public class IlrBRLQuickAssistInvocationContext {
  private IlrSyntaxTree syntaxTree;
  private List<IlrBRLMarker> markers;
  private IlrSyntaxTree.Node node;
  private int offset;

  public IlrBRLQuickAssistInvocationContext(IlrBRLQuickAssistEngine engine) {
  }

  public IlrSyntaxTree getSyntaxTree() {
    return syntaxTree;
  }

  public void setSyntaxTree(IlrSyntaxTree syntaxTree) {
    this.syntaxTree = syntaxTree;
  }

  public List<IlrBRLMarker> getMarkers() {
    return markers;
  }

  public void setMarkers(List<IlrBRLMarker> markers) {
    this.markers = markers;
  }

  public IlrSyntaxTree.Node getNode() {
    return node;
  }

  public void setNode(IlrSyntaxTree.Node node) {
    this.node = node;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }
}
