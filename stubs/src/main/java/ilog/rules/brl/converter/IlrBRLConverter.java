package ilog.rules.brl.converter;

import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrVocabulary;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Regenerates the rule text of a node from the text of its tokens. */
public class IlrBRLConverter {
  public IlrBRLConverter(IlrVocabulary vocabulary, IlrBRLDefinition definition) {
  }

  public String convert(IlrSyntaxTree.Node node) {
    StringBuilder b = new StringBuilder();
    for (IlrSyntaxTree.Iterator i = node.getSyntaxTree().iterator(); i.hasNext();) {
      IlrSyntaxTree.Node n = i.nextNode();
      if (n.hasContents() && n.getOffset() >= 0 && !n.hasSubNodes() && isUnder(n, node))
        b.append(b.length() > 0 ? " " : "").append(n.getContents());
    }
    return b.toString();
  }

  private static boolean isUnder(IlrSyntaxTree.Node n, IlrSyntaxTree.Node node) {
    for (; n != null; n = n.getSuperNode())
      if (n == node)
        return true;
    return false;
  }
}
