package ilog.rules.brl.parsing;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Keys of the properties of predictions, productions and grammar symbols. */
public class IlrBRLParsingGenerator {
  public static final String GRAMMAR_NODE = "grammarNode";
  public static final String SENTENCE = "sentence";
  public static final String ROLE_INDEXES = "roleIndexes";
  public static final String NODE_TYPE = "nodeType";
  public static final String CONTEXT = "context";
  public static final String DOMAIN_VALUE = "domainValue";
  public static final String TARGET = "target";
  public static final String VARIABLE = "variable";
  public static final String PLACE_HOLDER = "placeHolder";
}
