package ilog.rules.brl.syntaxtree;

import ilog.rules.vocabulary.model.IlrSentence;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Helpers over syntax nodes. */
public class IlrSyntaxTreeHelper {
  /** The index of the sentence role that the node fills in its super node, or -1. */
  public static int getRoleIndex(IlrSyntaxTree.Node node) {
    IlrSyntaxTree.Node sup = node.getSuperNode();
    IlrSentence sentence = sup != null ? (IlrSentence) sup.getProperty("sentence") : null;
    if (sentence != null)
      for (int i = 0; i < sentence.getSyntacticRoles().size(); i++)
        if (sentence.getFactType().getRoles().get(i).getName().equals(node.getName()))
          return i;
    return -1;
  }
}
