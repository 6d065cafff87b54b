package ilog.rules.brl.ui.text.editor;

import ilog.rules.brl.IlrBRLTemplateInfo;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. Keeps the frozen (template) regions of a document: taken from its template infos, shifted by
 * insertions and removals, and vetoing a change inside one.
 */
public class IlrBRLTextFreezeManager implements IlrBRLTextDocumentListener {
  private IlrBRLTextDocument document;
  private final List<int[]> regions = new ArrayList<int[]>();

  public void connect(IlrBRLTextDocument document) {
    disconnect();
    this.document = document;
    document.addDocumentListener(this);
    synchronize();
  }

  public void disconnect() {
    if (document != null)
      document.removeDocumentListener(this);
    document = null;
    regions.clear();
  }

  public void synchronize() {
    regions.clear();
    if (document != null && document.getTemplateInfo() != null)
      for (IlrBRLTemplateInfo info : document.getTemplateInfo())
        regions.add(new int[] { info.getOffset(), info.getLength() });
  }

  /** Drops the regions that no longer lie in the text. */
  public void reconcile() {
    if (document != null)
      regions.removeIf(r -> r[0] + r[1] > document.getLength());
  }

  public boolean isFrozen(IlrSyntaxTree.Node node) {
    for (int[] r : regions)
      if (node.getOffset() >= r[0] && node.getOffset() + node.getLength() <= r[0] + r[1] && node.getLength() > 0)
        return true;
    return false;
  }

  public void insertUpdate(IlrBRLTextDocumentEvent e) {
    for (int[] r : regions)
      if (e.getOffset() <= r[0])
        r[0] += e.getLength();
  }

  public void removeUpdate(IlrBRLTextDocumentEvent e) {
    for (int[] r : regions)
      if (e.getOffset() < r[0])
        r[0] = Math.max(e.getOffset(), r[0] - e.getLength());
  }

  public void verifyUpdate(IlrBRLTextDocumentEvent e) {
    for (int[] r : regions)
      if (e.getOffset() < r[0] + r[1] && e.getOffset() + Math.max(e.getLength(), 1) > r[0]) {
        e.consume();
        return;
      }
  }
}
