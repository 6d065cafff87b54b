package ilog.rules.brl.brldf;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Character and node-type questions about a language. */
public class IlrBRLDefinitionHelper {
  public boolean isIdeograph(char c) {
    return Character.isIdeographic(c);
  }

  /** Whether nodes of that type are vocabulary sentences. */
  public boolean getSentenceProperty(String nodeType) {
    return "T-voc-sentence".equals(nodeType);
  }
}
