package ilog.rules.brl.semantic;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Text positions of syntax nodes. */
public class IlrBRLSemanticContext {
  /** An offset and a length in the rule text. */
  public static class Position {
    private final int offset;
    private final int length;

    public Position(int offset, int length) {
      this.offset = offset;
      this.length = length;
    }

    public int getOffset() {
      return offset;
    }

    public int getLength() {
      return length;
    }
  }

  /** Told of each syntax tree that the parser creates. */
  public interface SyntaxTreeListener {
    void syntaxTreeCreated(IlrBRLSemanticContext context, IlrSyntaxTree tree);
  }

  /** The span of a node in the text, or null for a node that has none. */
  public static Position getPosition(IlrSyntaxTree.Node node) {
    return node.getOffset() >= 0 ? new Position(node.getOffset(), node.getLength()) : null;
  }
}
