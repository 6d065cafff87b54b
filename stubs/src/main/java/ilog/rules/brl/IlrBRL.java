package ilog.rules.brl;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabulary;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Rule-language helpers. */
public class IlrBRL {
  /** A hook that the parser runs on each new syntax tree. */
  public interface SyntaxTreeProcessor {
    void process(IlrSyntaxTree tree);
  }

  /** The vocabulary sentence that a sentence node stands for, or null. */
  public static IlrSentence getSyntaxNodeSentence(IlrSyntaxTree.Node node, IlrVocabulary vocabulary) {
    IlrSyntaxTree.Node fqn = node.findSubNode("fullyQualifiedName");
    return fqn != null && "T-voc-sentence".equals(node.getType()) ? vocabulary.getSentence(fqn.getContents()) : null;
  }
}
