package ilog.rules.brl.parsing.grammar;

import ilog.rules.brl.parsing.grammar.symbols.IlrGrammarSymbol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A production: a rule name and the symbols it derives. */
public class IlrProduction {
  private final String lhs;
  private final List<IlrGrammarSymbol> symbols;
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public IlrProduction(String lhs, List<IlrGrammarSymbol> symbols) {
    this.lhs = lhs;
    this.symbols = symbols;
  }

  public String getLhs() {
    return lhs;
  }

  public int size() {
    return symbols.size();
  }

  public IlrGrammarSymbol getSymbol(int index) {
    return symbols.get(index);
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  public String toString() {
    StringBuilder b = new StringBuilder(lhs).append(" ::=");
    for (IlrGrammarSymbol symbol : symbols)
      b.append(' ').append(symbol);
    return b.toString();
  }
}
