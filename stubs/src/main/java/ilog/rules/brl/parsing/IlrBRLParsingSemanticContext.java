package ilog.rules.brl.parsing;

import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.parsing.scanner.IlrComment;
import ilog.rules.brl.parsing.semantic.IlrParsingSemanticContext;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Look-ups over a parsed tree: nodes at an offset, decorators (styles), comments. */
public class IlrBRLParsingSemanticContext extends IlrBRLSemanticContext implements IlrParsingSemanticContext {
  /** The highlighting of a node: a style name for its token spans, and whether it folds. */
  public static class Decorator {
    private final String style;
    private final Position position;
    private final boolean folder;

    public Decorator(String style, Position position, boolean folder) {
      this.style = style;
      this.position = position;
      this.folder = folder;
    }

    /** Visits the highlighted spans. */
    public interface Visitor {
      void visit(Position position);
    }

    public Decorator getDecorator() {
      return null;
    }

    public String getStyle() {
      return style;
    }

    public void visit(Visitor visitor) {
      if (style != null)
        visitor.visit(position);
    }

    public boolean isFolder() {
      return folder;
    }

    public Position getPosition() {
      return position;
    }
  }

  private final IlrBRLDefinition definition;

  IlrBRLParsingSemanticContext(IlrBRLDefinition definition) {
    this.definition = definition;
  }

  public IlrBRLDefinition getDefinition() {
    return definition;
  }

  /**
   * The deepest node whose span holds the offset (its end included), else the root for an offset
   * in the text; with ignoreVocabularyElement, the outermost vocabulary element around it.
   */
  public static IlrSyntaxTree.Node findNode(IlrSyntaxTree tree, int offset, boolean ignoreDecorator,
      boolean ignoreVocabularyElement) {
    IlrSyntaxTree.Node node = tree.getRoot();
    if (node == null || offset < 0 || offset > tree.getText().length())
      return null;
    boolean deeper = true;
    while (deeper) {
      deeper = false;
      for (int i = 0; i < node.subNodesCount(); i++) {
        IlrSyntaxTree.Node sub = node.getSubNode(i);
        if (sub.getOffset() >= 0 && sub.getOffset() <= offset && offset <= sub.getOffset() + sub.getLength()) {
          node = sub;
          deeper = true;
          if (offset < sub.getOffset() + sub.getLength())
            break;
        }
      }
    }
    if (ignoreVocabularyElement)
      while (node.getSuperNode() != null && node.getSuperNode().isVocabularyElement())
        node = node.getSuperNode();
    return node;
  }

  public static Position getPosition(IlrSyntaxTree.Node node, boolean ignoreDecorator) {
    return getPosition(node);
  }

  public static Decorator getDecorator(IlrSyntaxTree.Node node) {
    return node.getDecorator();
  }

  public static Iterable<IlrComment> getComments(IlrSyntaxTree tree) {
    return tree.getComments();
  }
}
