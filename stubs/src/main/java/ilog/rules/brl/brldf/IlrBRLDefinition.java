package ilog.rules.brl.brldf;

import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.grammar.IlrProduction;
import ilog.rules.brl.parsing.grammar.symbols.IlrGrammarSymbol;
import ilog.rules.brl.parsing.grammar.symbols.IlrGrammarSymbol.Kind;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrSentenceCategory;
import ilog.rules.vocabulary.model.IlrSyntacticRole;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. A language, read from the resource {@code <language>.lang} of a class loader, with the rules
 * that its vocabulary adds. The file has one declaration a line ('#' starts a comment):
 * <pre>
 * start &lt;rule&gt;                       the rule a text derives
 * rule &lt;name&gt; ::= &lt;symbol&gt;...          one alternative a line
 * comment &lt;line start&gt; | comment &lt;start&gt; &lt;end&gt;
 * property &lt;key&gt; = &lt;value&gt;           a global property (TextEditor.styles, TextEditor.style.&lt;name&gt;.*)
 * dateFormat &lt;pattern&gt;                how dates are written, between double quotes
 * valueEditor &lt;basic type&gt; &lt;class&gt;    the value editor of a basic type (number, string, date, boolean)
 * structureEditor &lt;rule&gt; &lt;class&gt;     the structure editor of a rule
 * fold &lt;rule&gt;                         nodes of the rule fold
 * </pre>
 * A symbol is a "keyword", a rule name, @sentence(&lt;category&gt;) for the vocabulary's sentences of a
 * category, @term(&lt;concept&gt;) for a term of a concept (a value, a domain value, "the" and a concept
 * label, or a sentence that returns the concept) or @value(&lt;basic type&gt;). Tokens get the styles
 * "keyword", "vocabulary" and "value".
 */
public class IlrBRLDefinition {
  public static final String SENTENCE_RULE = "S:";
  public static final String TERM_RULE = "T:";
  public static final String CATEGORY_RULE = "sentences:";
  private final String name;
  private final ClassLoader classLoader;
  private final IlrVocabulary vocabulary;
  private final IlrBRLDefinitionHelper helper = new IlrBRLDefinitionHelper();
  private final Map<String, String> properties = new HashMap<String, String>();
  private final Map<String, String> valueEditors = new HashMap<String, String>();
  private final Map<String, String> structureEditors = new HashMap<String, String>();
  private final Set<String> folders = new HashSet<String>();
  private final List<String[]> comments = new ArrayList<String[]>();
  private final Set<String> keywords = new LinkedHashSet<String>();
  private final List<IlrProduction> productions = new ArrayList<IlrProduction>();
  private String dateFormat = "yyyy-MM-dd";
  private String start;
  private final IlrBRLGrammar grammar;

  public IlrBRLDefinition(String name, ClassLoader classLoader, IlrVocabulary vocabulary) {
    this.name = name;
    this.classLoader = classLoader;
    this.vocabulary = vocabulary;
    InputStream in = classLoader.getResourceAsStream(name + ".lang");
    if (in == null)
      throw new IllegalArgumentException("No language definition " + name + ".lang");
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null)
        read(line.trim());
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read " + name + ".lang", e);
    }
    grammar = new IlrBRLGrammar(start, productions);
  }

  private void read(String line) {
    if (line.isEmpty() || line.startsWith("#"))
      return;
    String[] w = line.split("\\s+");
    switch (w[0]) {
    case "start": start = w[1]; break;
    case "comment": comments.add(Arrays.copyOfRange(w, 1, w.length)); break;
    case "dateFormat": dateFormat = w[1]; break;
    case "valueEditor": valueEditors.put(w[1], w[2]); break;
    case "structureEditor": structureEditors.put(w[1], w[2]); break;
    case "fold": folders.add(w[1]); break;
    case "property":
      int eq = line.indexOf('=');
      properties.put(line.substring("property".length(), eq).trim(), line.substring(eq + 1).trim());
      break;
    case "rule":
      List<IlrGrammarSymbol> symbols = new ArrayList<IlrGrammarSymbol>();
      for (int i = 3; i < w.length; i++)
        symbols.add(symbol(w[i]));
      addProduction(w[1], symbols);
      break;
    default:
      throw new IllegalArgumentException("Unknown declaration in " + name + ".lang: " + line);
    }
  }

  private IlrGrammarSymbol symbol(String text) {
    if (text.startsWith("\"")) {
      keywords.add(text.substring(1, text.length() - 1));
      return new IlrGrammarSymbol(Kind.KEYWORD, text.substring(1, text.length() - 1));
    }
    String arg = text.indexOf('(') > 0 ? text.substring(text.indexOf('(') + 1, text.length() - 1) : null;
    if (text.startsWith("@sentence("))
      return rule(sentences(IlrSentenceCategory.get(arg)));
    if (text.startsWith("@term("))
      return rule(term(vocabulary.getConcept(arg)));
    if (text.startsWith("@value("))
      return new IlrGrammarSymbol(Kind.VALUE, arg);
    return rule(text);
  }

  private static IlrGrammarSymbol rule(String name) {
    return new IlrGrammarSymbol(Kind.RULE, name);
  }

  private IlrProduction addProduction(String lhs, List<IlrGrammarSymbol> symbols) {
    IlrProduction production = new IlrProduction(lhs, symbols);
    for (IlrGrammarSymbol symbol : symbols)
      if (symbol.isRule())
        symbol.setProperty(IlrBRLParsingGenerator.GRAMMAR_NODE,
          new IlrBRLGrammar.Node(symbol.getText(), new IlrBRLGrammar.Node(lhs, null)));
    productions.add(production);
    return production;
  }

  private boolean hasRule(String rule) {
    for (IlrProduction p : productions)
      if (p.getLhs().equals(rule))
        return true;
    return false;
  }

  /** The rule of the sentences of a category; it also takes a placeholder. */
  private String sentences(IlrSentenceCategory category) {
    String rule = CATEGORY_RULE + category.name();
    if (!hasRule(rule)) {
      addProduction(rule, Arrays.asList(new IlrGrammarSymbol(Kind.PLACEHOLDER, null)));
      for (IlrSentence sentence : vocabulary.getSentences())
        if (sentence.getCategory() == category)
          addProduction(rule, Arrays.asList(rule(sentence(sentence))));
    }
    return rule;
  }

  private String sentence(IlrSentence sentence) {
    String rule = SENTENCE_RULE + sentence.getIdentifier();
    if (!hasRule(rule)) {
      List<IlrGrammarSymbol> symbols = new ArrayList<IlrGrammarSymbol>();
      IlrProduction production = addProduction(rule, symbols);
      production.setProperty(IlrBRLParsingGenerator.SENTENCE, sentence);
      List<Integer> roleIndexes = new ArrayList<Integer>();
      for (String word : sentence.getTemplate().split("\\s+")) {
        if (word.startsWith("{")) {
          IlrSyntacticRole role = sentence.getRole(word.substring(1, word.length() - 1));
          IlrGrammarSymbol symbol = rule(term(vocabulary.getConcept(role.getSemanticRole().getConceptRef())));
          symbol.setProperty("role", role.getSemanticRole().getName());
          roleIndexes.add(symbols.size());
          symbols.add(symbol);
        } else
          symbols.add(new IlrGrammarSymbol(Kind.WORD, word));
      }
      production.setProperty(IlrBRLParsingGenerator.ROLE_INDEXES, roleIndexes.stream().mapToInt(i -> i).toArray());
    }
    return rule;
  }

  /** The rule of the terms of a concept. */
  private String term(IlrConcept concept) {
    String rule = TERM_RULE + concept.getIdentifier();
    if (hasRule(rule))
      return rule;
    addProduction(rule, Arrays.asList(new IlrGrammarSymbol(Kind.PLACEHOLDER, null)));
    if (IlrVocabularyHelper.isSystem(concept))
      addProduction(rule, Arrays.asList(new IlrGrammarSymbol(Kind.VALUE, concept.getIdentifier())));
    for (Object o : IlrVocabularyHelper.getConceptInstances(concept, vocabulary)) {
      IlrGrammarSymbol symbol = new IlrGrammarSymbol(Kind.DOMAIN, ((IlrConceptInstance) o).getLabel());
      symbol.setProperty(IlrBRLParsingGenerator.DOMAIN_VALUE, o);
      addProduction(rule, Arrays.asList(symbol));
    }
    for (Object o : vocabulary.getConcepts()) {
      IlrConcept sub = (IlrConcept) o;
      if (!sub.isProxy() && !IlrVocabularyHelper.isSystem(sub) && IlrVocabularyHelper.isSubConceptOf(sub, concept, vocabulary)
          && IlrVocabularyHelper.getConceptInstances(sub, vocabulary).isEmpty()) {
        List<IlrGrammarSymbol> symbols = new ArrayList<IlrGrammarSymbol>();
        symbols.add(new IlrGrammarSymbol(Kind.WORD, "the"));
        for (String word : sub.getLabel().split("\\s+"))
          symbols.add(new IlrGrammarSymbol(Kind.WORD, word));
        addProduction(rule, symbols).setProperty(IlrBRLParsingGenerator.TARGET, sub);
      }
    }
    for (IlrSentence sentence : vocabulary.getSentences())
      if (sentence.getSubject() != null && IlrVocabularyHelper.isSubConceptOf(
          vocabulary.getConcept(sentence.getSubject().getSemanticRole().getConceptRef()), concept, vocabulary))
        addProduction(rule, Arrays.asList(rule(sentence(sentence))));
    return rule;
  }

  public String getName() {
    return name;
  }

  public IlrVocabulary getVocabulary() {
    return vocabulary;
  }

  public IlrBRLGrammar getGrammar() {
    return grammar;
  }

  public String getGlobalProperty(String key) {
    return properties.get(key);
  }

  /** A global property as a value of a type: 2 is boolean. */
  public Object getGlobalProperty(String key, int type) {
    String value = properties.get(key);
    return value == null ? null : type == 2 ? (Object) Boolean.valueOf(value) : value;
  }

  public IlrBRLDefinitionHelper getDefinitionHelper() {
    return helper;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public String getValueEditor(String type) {
    return valueEditors.get(type);
  }

  public String getStructureEditor(String rule) {
    return structureEditors.get(rule);
  }

  public boolean isFolder(String rule) {
    return folders.contains(rule);
  }

  /** The comment delimiters: {start} for a line comment, {start, end} for a block. */
  public List<String[]> getComments() {
    return comments;
  }

  public Set<String> getKeywords() {
    return keywords;
  }
}
