package ilog.rules.brl.brldf;

import ilog.rules.brl.parsing.grammar.IlrProduction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The productions of a language, with its vocabulary's rules, grouped by rule name. */
public class IlrBRLGrammar {
  /** A grammar construct: a rule, or the use of a rule inside another one. */
  public static class Node {
    private final String type;
    private final Node superNode;

    public Node(String type, Node superNode) {
      this.type = type;
      this.superNode = superNode;
    }

    public Node getSuperNode() {
      return superNode;
    }

    public String getType() {
      return type;
    }
  }

  /** A rule of the grammar. */
  public static class EntryNode extends Node {
    final List<IlrProduction> productions = new ArrayList<IlrProduction>();

    public EntryNode(String type) {
      super(type, null);
    }

    public List<IlrProduction> getProductions() {
      return productions;
    }
  }

  /** A rule with a single production. */
  public static class Sequence extends EntryNode {
    public Sequence(String type) {
      super(type);
    }
  }

  private final Map<String, EntryNode> entries = new LinkedHashMap<String, EntryNode>();
  private final String start;

  public IlrBRLGrammar(String start, List<IlrProduction> productions) {
    this.start = start;
    Map<String, List<IlrProduction>> byRule = new LinkedHashMap<String, List<IlrProduction>>();
    for (IlrProduction p : productions)
      byRule.computeIfAbsent(p.getLhs(), k -> new ArrayList<IlrProduction>()).add(p);
    for (Map.Entry<String, List<IlrProduction>> e : byRule.entrySet()) {
      EntryNode entry = e.getValue().size() == 1 ? new Sequence(e.getKey()) : new EntryNode(e.getKey());
      entry.productions.addAll(e.getValue());
      entries.put(e.getKey(), entry);
    }
  }

  public String getStart() {
    return start;
  }

  public EntryNode getEntryNode(String nodeType) {
    return entries.get(nodeType);
  }

  public List<EntryNode> getEntryNodes() {
    return new ArrayList<EntryNode>(entries.values());
  }
}
