package ilog.rules.brl.parsing.grammar.symbols;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. A symbol of a production: a rule (non-terminal) or a terminal. Terminal kinds: KEYWORD and
 * WORD match a token's text, VALUE a literal of a basic type (its text), DOMAIN a domain value,
 * PLACEHOLDER a &lt;...&gt; token.
 */
public class IlrGrammarSymbol {
  public enum Kind { RULE, KEYWORD, WORD, VALUE, DOMAIN, PLACEHOLDER }

  private final Kind kind;
  private final String text;
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public IlrGrammarSymbol(Kind kind, String text) {
    this.kind = kind;
    this.text = text;
  }

  public Kind getKind() {
    return kind;
  }

  /** The rule name, keyword, word, value type or domain value. */
  public String getText() {
    return text;
  }

  public boolean isRule() {
    return kind == Kind.RULE;
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  public void setProperty(String key, Object value) {
    properties.put(key, value);
  }

  public String toString() {
    switch (kind) {
    case RULE: return text;
    case KEYWORD: case WORD: return "\"" + text + "\"";
    case VALUE: return "<" + text + ">";
    case DOMAIN: return "'" + text + "'";
    default: return "<placeholder>";
    }
  }
}
