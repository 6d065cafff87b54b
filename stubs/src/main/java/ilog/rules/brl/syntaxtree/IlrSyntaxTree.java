/*
 * Builds a parse tree that the parser assembles from outside: createNode makes a detached node,
 * the static setters link it under a parent and fill its span, flags, grammar node, decorator and
 * properties, and setRoot installs the root with its text. visit walks depth-first, parents before
 * children, and copies each child list before descending, so a visitor may change the sub-nodes of
 * the node it visits; returning false skips that node's subtree. Iterator copies every node into a
 * list when it is built, so later changes to the tree don't show in it. A node counts as frozen
 * only when its property "frozen" is Boolean.TRUE, and getConcretePosition turns the unset offset
 * -1 into 0.
 */
package ilog.rules.brl.syntaxtree;

import ilog.rules.brl.IlrBRLElement;
import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.brldf.IlrBRLDefinitionHelper;
import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.parsing.IlrBRLParsingSemanticContext;
import ilog.rules.brl.parsing.scanner.IlrComment;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrVocabulary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The result of one parse: a tree of nodes over the rule text, and its comments. */
public class IlrSyntaxTree {
  /** A node: a production, a vocabulary element or a token, with its span (-1: none). */
  public static class Node {
    private final IlrSyntaxTree tree;
    private final String type;
    private final String name;
    private final String contents;
    Node superNode;
    final List<Node> subNodes = new ArrayList<Node>();
    final Map<String, Object> properties = new HashMap<String, Object>();
    final ArrayList<String> processingInstructions = new ArrayList<String>();
    int offset = -1;
    int length;
    boolean vocabularyElement;
    boolean conceptInstance;
    boolean placeHolder;
    boolean errorRecovery;
    IlrConcept placeHolderConcept;
    IlrBRLGrammar.Node grammarNode;
    IlrBRLParsingSemanticContext.Decorator decorator;

    Node(IlrSyntaxTree tree, String type, String name, String contents) {
      this.tree = tree;
      this.type = type;
      this.name = name;
      this.contents = contents;
    }

    public IlrSyntaxTree getSyntaxTree() { return tree; }
    public Node getSuperNode() { return superNode; }
    public Node getSubNode(int i) { return subNodes.get(i); }
    public int subNodesCount() { return subNodes.size(); }
    public boolean hasSubNodes() { return !subNodes.isEmpty(); }
    public String getType() { return type; }
    public String getName() { return name; }
    public String getContents() { return contents; }
    public boolean hasContents() { return contents != null; }
    public String getProcessingInstruction(int i) { return processingInstructions.get(i); }
    public ArrayList getProcessingInstructions() { return processingInstructions; }
    public boolean hasProcessingInstructions() { return !processingInstructions.isEmpty(); }
    public boolean isVocabularyElement() { return vocabularyElement; }
    public boolean isConceptInstance() { return conceptInstance; }
    public boolean isPlaceHolder() { return placeHolder; }
    public boolean isErrorRecovery() { return errorRecovery; }
    public boolean isFrozen() { return Boolean.TRUE.equals(properties.get("frozen")); }
    public IlrConcept getPlaceHolderConcept() { return placeHolderConcept; }
    public Object getProperty(String key) { return properties.get(key); }
    public int getOffset() { return offset; }
    public int getLength() { return length; }
    public IlrBRLGrammar.Node getGrammarNode() { return grammarNode; }
    public IlrBRLParsingSemanticContext.Decorator getDecorator() { return decorator; }

    public IlrBRLSemanticContext.Position getConcretePosition() {
      return new IlrBRLSemanticContext.Position(Math.max(offset, 0), length);
    }

    public Node findSubNode(String name) {
      for (Node sub : subNodes)
        if (name.equals(sub.getName()))
          return sub;
      return null;
    }

    public String toString() {
      return type + (contents != null ? " '" + contents + "'" : "");
    }
  }

  /** Walks all nodes in text order, parents first; nextNode() is null at the end. */
  public static class Iterator {
    private final List<Node> nodes = new ArrayList<Node>();
    private int next;

    public Iterator(IlrSyntaxTree tree) {
      if (tree.root != null)
        tree.visit(new Visitor() {
          public boolean visit(Node node) {
            return nodes.add(node);
          }
        });
    }

    public boolean hasNext() {
      return next < nodes.size();
    }

    public Node nextNode() {
      return hasNext() ? nodes.get(next++) : null;
    }
  }

  /** Visits a node, then its sub-nodes when visit returns true. */
  public interface Visitor {
    boolean visit(Node node);
  }

  private final IlrBRLDefinition definition;
  private final IlrVocabulary vocabulary;
  private final List<IlrComment> comments = new ArrayList<IlrComment>();
  private Node root;
  private String text = "";
  private IlrBRLElement editedElement;

  public IlrSyntaxTree(IlrBRLDefinition definition, IlrVocabulary vocabulary) {
    this.definition = definition;
    this.vocabulary = vocabulary;
  }

  /** Creates a node of this tree; the parser links and places it. */
  public Node createNode(String type, String name, String contents) {
    return new Node(this, type, name, contents);
  }

  public static void addSubNode(Node parent, Node sub) {
    parent.subNodes.add(sub);
    sub.superNode = parent;
  }

  public static void setSpan(Node node, int offset, int length) {
    node.offset = offset;
    node.length = length;
  }

  public static void setFlags(Node node, boolean vocabularyElement, boolean conceptInstance, boolean placeHolder,
      boolean errorRecovery) {
    node.vocabularyElement = vocabularyElement;
    node.conceptInstance = conceptInstance;
    node.placeHolder = placeHolder;
    node.errorRecovery = errorRecovery;
  }

  public static void setPlaceHolderConcept(Node node, IlrConcept concept) {
    node.placeHolderConcept = concept;
  }

  public static void setGrammarNode(Node node, IlrBRLGrammar.Node grammarNode) {
    node.grammarNode = grammarNode;
  }

  public static void setDecorator(Node node, IlrBRLParsingSemanticContext.Decorator decorator) {
    node.decorator = decorator;
  }

  public static void setProperty(Node node, String key, Object value) {
    node.properties.put(key, value);
  }

  public void setRoot(Node root, String text) {
    this.root = root;
    this.text = text;
  }

  public Node getRoot() {
    return root;
  }

  public String getText() {
    return text;
  }

  public List<IlrComment> getComments() {
    return comments;
  }

  public Iterator iterator() {
    return new Iterator(this);
  }

  public void visit(Visitor visitor) {
    if (root != null)
      visit(root, visitor);
  }

  private static void visit(Node node, Visitor visitor) {
    if (visitor.visit(node))
      for (Node sub : new ArrayList<Node>(node.subNodes))
        visit(sub, visitor);
  }

  public IlrBRLDefinition getDefinition() {
    return definition;
  }

  public IlrBRLGrammar getGrammar() {
    return definition.getGrammar();
  }

  public IlrBRLDefinitionHelper getBRLDefinitionHelper() {
    return definition.getDefinitionHelper();
  }

  public IlrVocabulary getVocabulary() {
    return vocabulary;
  }

  public void setEditedElement(IlrBRLElement element) {
    editedElement = element;
  }
}
