package ilog.rules.brl.parsing;

import ilog.rules.brl.IlrBRL;
import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.IlrBRLMarkerDescriptor;
import ilog.rules.brl.IlrBRLParserInput;
import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.parsing.grammar.IlrProduction;
import ilog.rules.brl.parsing.grammar.symbols.IlrGrammarSymbol;
import ilog.rules.brl.parsing.grammar.symbols.IlrGrammarSymbol.Kind;
import ilog.rules.brl.parsing.parser.earley.IlrEarleyParser;
import ilog.rules.brl.parsing.parser.earley.items.IlrDeletedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrEarleyTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrInsertedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrMutationTokenValue;
import ilog.rules.brl.parsing.parser.prediction.IlrAbstractParserPrediction;
import ilog.rules.brl.parsing.scanner.IlrComment;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites.
 * The parser of a language: it tokenizes the text, recognizes it against the language's grammar
 * (every derivation at once, memoized by rule and position), repairs errors one token at a time
 * (a spurious token removed, a missing keyword inserted, a wrong one replaced, a missing term
 * made a placeholder), reports each repair as a marker with its fix, builds the syntax tree, and
 * replays the tokens to the post-processors. Asked for predictions, it reads the text up to the
 * offset and turns the terminals expected there into predictions.
 */
public class IlrBRLEarleyParser implements IlrBRLParserService {
  private static final int WORD = 0, NUMBER = 1, STRING = 2, PUNCT = 3, PLACEHOLDER = 4, COMMENT = 5;
  private static final int NONE = 0, INSERTED = 1, DELETED = 2, MUTATED = 3, MISSING = 4;

  private static final class Token {
    final int kind, offset, length;
    final String text;
    int repair;
    String expected;

    Token(int kind, int offset, int length, String text) {
      this.kind = kind;
      this.offset = offset;
      this.length = length;
      this.text = text;
    }

    String effective() {
      return expected != null ? expected : text;
    }

    boolean isVirtual() {
      return repair == DELETED || repair == MISSING;
    }
  }

  private static final class Expect {
    final IlrGrammarSymbol symbol;
    final IlrProduction production;
    final int index;

    Expect(IlrGrammarSymbol symbol, IlrProduction production, int index) {
      this.symbol = symbol;
      this.production = production;
      this.index = index;
    }
  }

  /** One recognition of a token list. */
  private final class Run {
    final List<Token> tokens;
    final List<Map<String, Set<Integer>>> memo = new ArrayList<Map<String, Set<Integer>>>();
    int maxFail = -1;
    final List<Expect> expected = new ArrayList<Expect>();
    final boolean success;

    Run(List<Token> all) {
      tokens = new ArrayList<Token>();
      for (Token t : all)
        if (t.repair != INSERTED)
          tokens.add(t);
      for (int i = 0; i <= tokens.size(); i++)
        memo.add(new LinkedHashMap<String, Set<Integer>>());
      success = rule(grammar().getStart(), 0).contains(tokens.size());
    }

    Set<Integer> rule(String name, int pos) {
      Set<Integer> res = memo.get(pos).get(name);
      if (res == null) {
        memo.get(pos).put(name, new TreeSet<Integer>());
        res = new TreeSet<Integer>();
        for (IlrProduction p : grammar().getEntryNode(name).getProductions())
          res.addAll(sequence(p, pos));
        memo.get(pos).put(name, res);
      }
      return res;
    }

    Set<Integer> sequence(IlrProduction p, int pos) {
      Set<Integer> current = new TreeSet<Integer>(Arrays.asList(pos));
      for (int i = 0; i < p.size() && !current.isEmpty(); i++) {
        IlrGrammarSymbol symbol = p.getSymbol(i);
        Set<Integer> next = new TreeSet<Integer>();
        for (int c : current) {
          if (symbol.isRule())
            next.addAll(rule(symbol.getText(), c));
          else if (c < tokens.size() && matches(symbol, tokens.get(c)))
            next.add(c + 1);
          else {
            if (c > maxFail) {
              maxFail = c;
              expected.clear();
            }
            if (c == maxFail)
              expected.add(new Expect(symbol, p, i));
          }
        }
        current = next;
      }
      return current;
    }

    /** How far the run went, comparable across repairs. */
    long progress(int textLength) {
      if (success)
        return Long.MAX_VALUE;
      if (maxFail >= tokens.size())
        return 2L * (textLength + 1);
      Token t = tokens.get(maxFail);
      return 2L * t.offset + (t.isVirtual() ? 0 : 1);
    }
  }

  private final IlrBRLDefinition definition;

  public IlrBRLEarleyParser(IlrBRLDefinition definition) {
    this.definition = definition;
  }

  public IlrBRLDefinition getDefinition() {
    return definition;
  }

  public IlrBRLGrammar getGrammar() {
    return definition.getGrammar();
  }

  /** The parsing contexts: the rules a text can start from. */
  public List<String> getParsingContextManager() {
    return Arrays.asList(grammar().getStart());
  }

  private IlrBRLGrammar grammar() {
    return definition.getGrammar();
  }

  public IlrVocabulary getVocabulary(IlrBRLDefinition def, Locale locale) {
    return definition.getVocabulary();
  }

  public IlrSyntaxTree parse(IlrBRLParserInput input, IlrBRLParserConfigurationDef config,
      IlrBRLPredictionConfigurationDef predict) {
    String text = input.getDefinition();
    if (predict != null)
      text = text.substring(0, Math.min(predict.getPredictionOffset(), text.length()));
    IlrSyntaxTree tree = new IlrSyntaxTree(definition, definition.getVocabulary());
    List<Token> comments = new ArrayList<Token>();
    List<Token> tokens = tokenize(text, tree, comments);
    List<IlrBRLMarker> markers = new ArrayList<IlrBRLMarker>();
    Run run = repair(tokens, text, markers, predict != null);
    if (predict != null) {
      if (predict.getPredictions() != null && (run.success || run.maxFail == run.tokens.size()))
        predict(run, predict);
      return null;
    }
    IlrBRLParsingSemanticContext context = new IlrBRLParsingSemanticContext(definition);
    IlrSyntaxTree.Node root = tree.createNode(grammar().getStart(), grammar().getStart(), null);
    tree.setRoot(root, text);
    decorate(root);
    int end = -1;
    for (int e : run.rule(grammar().getStart(), 0))
      end = e;
    if (end >= 0)
      build(run, grammar().getStart(), 0, end, root);
    if (config.isReportingErrors())
      for (IlrBRLMarker marker : markers)
        if (config.getMarkerFilter() == null || config.getMarkerFilter().accept(marker))
          config.markerAdded(marker);
    if (config.getPostProcessors() != null)
      replay(tokens, comments, text.length(), context, config.getPostProcessors());
    if (config.getSyntaxTreeListener() != null)
      config.getSyntaxTreeListener().syntaxTreeCreated(context, tree);
    if (config.getSyntaxTreeProcessors() != null)
      for (IlrBRL.SyntaxTreeProcessor processor : config.getSyntaxTreeProcessors())
        processor.process(tree);
    return tree;
  }

  private List<Token> tokenize(String text, IlrSyntaxTree tree, List<Token> comments) {
    List<Token> tokens = new ArrayList<Token>();
    int i = 0, n = text.length();
    scan: while (i < n) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      }
      for (String[] delimiters : definition.getComments())
        if (text.startsWith(delimiters[0], i)) {
          int end = delimiters.length == 1 ? text.indexOf('\n', i) : text.indexOf(delimiters[1], i + delimiters[0].length());
          end = end < 0 ? n : delimiters.length == 1 ? end : end + delimiters[1].length();
          tree.getComments().add(new IlrComment(i, end - i));
          comments.add(new Token(COMMENT, i, end - i, text.substring(i, end)));
          i = end;
          continue scan;
        }
      int start = i, kind;
      if (c == '"') {
        int end = text.indexOf('"', i + 1);
        i = end < 0 ? n : end + 1;
        kind = STRING;
      } else if (c == '<' && text.indexOf('>', i) > i && text.substring(i, text.indexOf('>', i)).indexOf('\n') < 0) {
        i = text.indexOf('>', i) + 1;
        kind = PLACEHOLDER;
      } else if (Character.isDigit(c)) {
        while (i < n && (Character.isDigit(text.charAt(i))
            || text.charAt(i) == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))))
          i++;
        kind = NUMBER;
      } else if (Character.isLetter(c) || c == '_') {
        while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'))
          i++;
        kind = WORD;
      } else {
        i++;
        kind = PUNCT;
      }
      tokens.add(new Token(kind, start, i - start, text.substring(start, i)));
    }
    return tokens;
  }

  private boolean matches(IlrGrammarSymbol symbol, Token t) {
    if (t.kind == PLACEHOLDER || t.repair == MISSING)
      return symbol.getKind() == Kind.PLACEHOLDER;
    String text = t.effective();
    switch (symbol.getKind()) {
    case KEYWORD:
    case WORD:
      return text.equalsIgnoreCase(symbol.getText());
    case DOMAIN:
      return t.kind == WORD && text.equalsIgnoreCase(symbol.getText()) || t.kind == STRING && text.equals("\"" + symbol.getText() + "\"");
    case VALUE:
      return value(symbol.getText(), t) != null;
    default:
      return false;
    }
  }

  /** The value of a literal token for a basic type, or null. */
  private Object value(String type, Token t) {
    String text = t.effective();
    switch (type) {
    case "number":
      return t.kind == NUMBER ? new BigDecimal(text) : null;
    case "boolean":
      return t.kind == WORD && (text.equals("true") || text.equals("false")) ? Boolean.valueOf(text) : null;
    case "string":
      return t.kind == STRING && text.length() > 1 && text.endsWith("\"") ? text.substring(1, text.length() - 1) : null;
    case "date":
      if (t.kind == STRING && text.length() > 1 && text.endsWith("\""))
        try {
          SimpleDateFormat format = new SimpleDateFormat(definition.getDateFormat());
          format.setLenient(false);
          return format.parse(text.substring(1, text.length() - 1));
        } catch (ParseException e) {
          return null;
        }
      return null;
    default:
      return null;
    }
  }

  /** Repairs the tokens until they derive the start rule (up to the end, when predicting). */
  private Run repair(List<Token> tokens, String text, List<IlrBRLMarker> markers, boolean predicting) {
    Run run = new Run(tokens);
    for (int attempt = 0; attempt < 32 && !run.success; attempt++) {
      int f = run.maxFail;
      if (f < 0 || predicting && f >= run.tokens.size())
        break;
      if (f >= run.tokens.size()) {
        // At the end a missing term becomes a placeholder; a missing keyword is inserted.
        String keyword = null;
        for (Expect e : run.expected)
          if (e.symbol.getKind() == Kind.PLACEHOLDER) {
            keyword = null;
            break;
          } else if (keyword == null && (e.symbol.getKind() == Kind.KEYWORD || e.symbol.getKind() == Kind.WORD))
            keyword = e.symbol.getText();
        int end = tokens.isEmpty() ? 0 : tokens.get(tokens.size() - 1).offset + tokens.get(tokens.size() - 1).length;
        Token missing = new Token(PUNCT, end, 0, "");
        missing.repair = keyword != null ? DELETED : MISSING;
        missing.expected = keyword;
        tokens.add(missing);
        markers.add(keyword != null
          ? new IlrBRLMarker(Math.max(end - 1, 0), end > 0 ? 1 : 0, "Missing '" + keyword + "'", 2,
            new IlrBRLMarkerDescriptor(end, 0, " " + keyword))
          : new IlrBRLMarker(Math.max(end - 1, 0), end > 0 ? 1 : 0, "Incomplete text: " + describe(run.expected) + " expected", 2, null));
        run = new Run(tokens);
        continue;
      }
      Token t = run.tokens.get(f);
      int index = tokens.indexOf(t);
      long best = run.progress(text.length());
      Runnable fix = null;
      IlrBRLMarker marker = null;
      if (!t.isVirtual()) {
        t.repair = INSERTED;
        long p = new Run(tokens).progress(text.length());
        t.repair = NONE;
        if (p > best) {
          best = p;
          fix = () -> t.repair = INSERTED;
          marker = new IlrBRLMarker(t.offset, t.length, "Unexpected '" + t.text + "'", 2,
            new IlrBRLMarkerDescriptor(t.offset, t.length, ""));
        }
      }
      for (Expect e : run.expected) {
        if (e.symbol.getKind() != Kind.KEYWORD && e.symbol.getKind() != Kind.WORD)
          continue;
        String expected = e.symbol.getText();
        Token inserted = new Token(PUNCT, t.offset, 0, "");
        inserted.repair = DELETED;
        inserted.expected = expected;
        tokens.add(index, inserted);
        long p = new Run(tokens).progress(text.length());
        tokens.remove(index);
        if (p > best) {
          best = p;
          fix = () -> tokens.add(index, inserted);
          marker = new IlrBRLMarker(t.offset, t.length, "Missing '" + expected + "' before '" + t.text + "'", 2,
            new IlrBRLMarkerDescriptor(t.offset, 0, expected + " "));
        }
        if (!t.isVirtual() && t.kind != STRING && t.kind != PLACEHOLDER) {
          t.repair = MUTATED;
          t.expected = expected;
          p = new Run(tokens).progress(text.length());
          t.repair = NONE;
          t.expected = null;
          if (p > best) {
            best = p;
            fix = () -> {
              t.repair = MUTATED;
              t.expected = expected;
            };
            marker = new IlrBRLMarker(t.offset, t.length, "'" + expected + "' expected instead of '" + t.text + "'", 2,
              new IlrBRLMarkerDescriptor(t.offset, t.length, expected));
          }
        }
      }
      if (fix == null) {
        if (t.isVirtual())
          break;
        fix = () -> t.repair = INSERTED;
        marker = new IlrBRLMarker(t.offset, t.length, "Unexpected '" + t.text + "': " + describe(run.expected) + " expected", 2, null);
      }
      fix.run();
      markers.add(marker);
      run = new Run(tokens);
    }
    return run;
  }

  private static String describe(List<Expect> expected) {
    Set<String> names = new LinkedHashSet<String>();
    for (Expect e : expected)
      names.add(e.symbol.getKind() == Kind.PLACEHOLDER ? "<" + e.production.getLhs().replaceAll(".*:", "") + ">" : e.symbol.toString());
    List<String> list = new ArrayList<String>(names);
    return String.join(", ", list.subList(0, Math.min(list.size(), 5))) + (list.size() > 5 ? "..." : "");
  }

  /** Builds the nodes of a rule over tokens [pos, end) under a parent, or returns false. */
  private boolean build(Run run, String rule, int pos, int end, IlrSyntaxTree.Node parent) {
    for (IlrProduction p : grammar().getEntryNode(rule).getProductions()) {
      int[] split = split(run, p, 0, pos, end);
      if (split != null) {
        IlrSyntaxTree.Node node = node(run, p, pos, parent);
        int start = pos;
        for (int i = 0; i < p.size(); i++) {
          IlrGrammarSymbol symbol = p.getSymbol(i);
          if (symbol.isRule()) {
            IlrSyntaxTree.Node sub = node;
            if (!isTransparent(symbol.getText()) && !symbol.getText().startsWith(IlrBRLDefinition.SENTENCE_RULE)) {
              sub = parent.getSyntaxTree().createNode(symbol.getText(), name(symbol), null);
              IlrSyntaxTree.addSubNode(node, sub);
              IlrSyntaxTree.setGrammarNode(sub, (IlrBRLGrammar.Node) symbol.getProperty(IlrBRLParsingGenerator.GRAMMAR_NODE));
              decorate(sub);
            }
            build(run, symbol.getText(), start, split[i], sub);
            if (sub != node && symbol.getProperty("role") != null && sub.hasSubNodes())
              span(sub);
          } else if (symbol.getKind() == Kind.KEYWORD || symbol.getKind() == Kind.WORD)
            leaf(symbol, run.tokens.get(start), node);
          start = split[i];
        }
        span(node);
        return true;
      }
    }
    return false;
  }

  private static boolean isTransparent(String rule) {
    return rule.startsWith(IlrBRLDefinition.TERM_RULE) || rule.startsWith(IlrBRLDefinition.CATEGORY_RULE);
  }

  private static String name(IlrGrammarSymbol symbol) {
    Object role = symbol.getProperty("role");
    return role != null ? (String) role : symbol.getText();
  }

  /** Where each symbol of a production ends, deriving tokens [pos, end); null if it can't. */
  private int[] split(Run run, IlrProduction p, int i, int pos, int end) {
    if (i == p.size())
      return pos == end ? new int[p.size()] : null;
    IlrGrammarSymbol symbol = p.getSymbol(i);
    List<Integer> ends = new ArrayList<Integer>();
    if (symbol.isRule()) {
      Set<Integer> set = run.memo.get(pos).get(symbol.getText());
      if (set != null)
        ends.addAll(((TreeSet<Integer>) set).descendingSet());
    } else if (pos < run.tokens.size() && matches(symbol, run.tokens.get(pos)))
      ends.add(pos + 1);
    for (int e : ends)
      if (e <= end) {
        int[] rest = split(run, p, i + 1, e, end);
        if (rest != null) {
          rest[i] = e;
          return rest;
        }
      }
    return null;
  }

  /** The node that a production makes under a parent: the parent itself for a language rule. */
  private IlrSyntaxTree.Node node(Run run, IlrProduction p, int pos, IlrSyntaxTree.Node parent) {
    IlrSyntaxTree tree = parent.getSyntaxTree();
    IlrSentence sentence = (IlrSentence) p.getProperty(IlrBRLParsingGenerator.SENTENCE);
    IlrConcept target = (IlrConcept) p.getProperty(IlrBRLParsingGenerator.TARGET);
    IlrGrammarSymbol first = p.size() > 0 ? p.getSymbol(0) : null;
    IlrSyntaxTree.Node node;
    if (sentence != null) {
      node = tree.createNode("T-voc-sentence", parent.getName(), null);
      IlrSyntaxTree.setFlags(node, true, false, false, false);
      IlrSyntaxTree.setProperty(node, "sentence", sentence);
      attribute(tree, node, "fullyQualifiedName", sentence.getIdentifier());
    } else if (target != null) {
      node = concept(tree, target.getIdentifier(), parent.getName());
    } else if (first != null && (first.getKind() == Kind.VALUE || first.getKind() == Kind.DOMAIN)) {
      return value(run, p, pos, parent);
    } else if (first != null && first.getKind() == Kind.PLACEHOLDER) {
      Token t = run.tokens.get(pos);
      node = tree.createNode("placeHolder", parent.getName(), t.text);
      IlrSyntaxTree.setFlags(node, false, false, true, t.repair == MISSING);
      IlrSyntaxTree.setPlaceHolderConcept(node, definition.getVocabulary().getConcept(p.getLhs().startsWith(IlrBRLDefinition.TERM_RULE)
        ? p.getLhs().substring(IlrBRLDefinition.TERM_RULE.length()) : null));
      IlrSyntaxTree.setSpan(node, t.offset, t.length);
    } else
      return parent;
    IlrSyntaxTree.addSubNode(parent, node);
    return node;
  }

  private IlrSyntaxTree.Node concept(IlrSyntaxTree tree, String conceptRef, String name) {
    IlrSyntaxTree.Node node = tree.createNode("T-voc-concept", name, null);
    IlrSyntaxTree.setFlags(node, true, false, false, false);
    attribute(tree, node, "fullyQualifiedName", conceptRef);
    attribute(tree, node, "cardinality", "one");
    return node;
  }

  private static void attribute(IlrSyntaxTree tree, IlrSyntaxTree.Node node, String name, String contents) {
    IlrSyntaxTree.addSubNode(node, tree.createNode(name, name, contents));
  }

  /** A value node: its text, its concept, and the value with its editor. */
  private IlrSyntaxTree.Node value(Run run, IlrProduction p, int pos, IlrSyntaxTree.Node parent) {
    IlrSyntaxTree tree = parent.getSyntaxTree();
    IlrGrammarSymbol symbol = p.getSymbol(0);
    Token t = run.tokens.get(pos);
    IlrConceptInstance instance = (IlrConceptInstance) symbol.getProperty(IlrBRLParsingGenerator.DOMAIN_VALUE);
    String type = instance != null ? instance.getConceptRef() : symbol.getText();
    IlrSyntaxTree.Node node = tree.createNode("T-voc-value", parent.getName(), null);
    IlrSyntaxTree.setFlags(node, true, instance != null, false, false);
    IlrSyntaxTree.Node text = tree.createNode("text", "text", t.text);
    IlrSyntaxTree.setSpan(text, t.offset, t.length);
    IlrSyntaxTree.addSubNode(node, text);
    IlrSyntaxTree.addSubNode(node, concept(tree, type, "concept"));
    IlrSyntaxTree.setProperty(node, "value", instance != null ? instance : value(type, t));
    if (definition.getValueEditor(type) != null) {
      IlrSyntaxTree.setProperty(node, "valueEditor", definition.getValueEditor(type));
      IlrSyntaxTree.setProperty(node, "valueDescriptor", new IlrValueDescriptor(type));
    }
    IlrSyntaxTree.setSpan(node, t.offset, t.length);
    IlrSyntaxTree.setDecorator(node, new IlrBRLParsingSemanticContext.Decorator("value",
      new IlrBRLSemanticContext.Position(t.offset, t.length), false));
    IlrSyntaxTree.addSubNode(parent, node);
    return node;
  }

  private void leaf(IlrGrammarSymbol symbol, Token t, IlrSyntaxTree.Node parent) {
    boolean keyword = symbol.getKind() == Kind.KEYWORD;
    IlrSyntaxTree.Node leaf = parent.getSyntaxTree().createNode(keyword ? "keyword" : "word", symbol.getText(), t.effective());
    IlrSyntaxTree.setSpan(leaf, t.offset, t.isVirtual() ? 0 : t.length);
    IlrSyntaxTree.setDecorator(leaf, new IlrBRLParsingSemanticContext.Decorator(keyword ? "keyword" : "vocabulary",
      new IlrBRLSemanticContext.Position(t.offset, t.isVirtual() ? 0 : t.length), false));
    IlrSyntaxTree.addSubNode(parent, leaf);
  }

  private static void span(IlrSyntaxTree.Node node) {
    int start = Integer.MAX_VALUE, end = -1;
    for (int i = 0; i < node.subNodesCount(); i++) {
      IlrSyntaxTree.Node sub = node.getSubNode(i);
      if (sub.getOffset() >= 0) {
        start = Math.min(start, sub.getOffset());
        end = Math.max(end, sub.getOffset() + sub.getLength());
      }
    }
    if (end >= 0)
      IlrSyntaxTree.setSpan(node, start, end - start);
    if (node.getDecorator() != null && node.getDecorator().isFolder())
      IlrSyntaxTree.setDecorator(node, new IlrBRLParsingSemanticContext.Decorator(null,
        new IlrBRLSemanticContext.Position(start, end - start), true));
  }

  /** Marks the nodes of folding rules and those with a structure editor. */
  private void decorate(IlrSyntaxTree.Node node) {
    if (definition.isFolder(node.getType()))
      IlrSyntaxTree.setDecorator(node, new IlrBRLParsingSemanticContext.Decorator(null, null, true));
    if (definition.getStructureEditor(node.getType()) != null)
      IlrSyntaxTree.setProperty(node, "structureEditor", definition.getStructureEditor(node.getType()));
  }

  private void replay(List<Token> tokens, List<Token> comments, int length, IlrBRLParsingSemanticContext context,
      List<IlrEarleyParser.Processor> processors) {
    List<Token> all = new ArrayList<Token>(tokens);
    for (Token c : comments) {
      int i = 0;
      while (i < all.size() && all.get(i).offset <= c.offset && !(all.get(i).isVirtual() && all.get(i).offset == c.offset))
        i++;
      all.add(i, c);
    }
    for (IlrEarleyParser.Processor processor : processors) {
      processor.startProcessing(context);
      for (Token t : all) {
        switch (t.repair) {
        case INSERTED: processor.processToken(new IlrInsertedTokenValue(t.offset, t.length, t.text)); break;
        case DELETED: processor.processToken(new IlrDeletedTokenValue(t.offset, t.expected)); break;
        case MUTATED: processor.processToken(new IlrMutationTokenValue(t.offset, t.length, t.text, t.expected)); break;
        case MISSING: break;
        default: processor.processToken(new IlrEarleyTokenValue(t.offset, t.length, t.text));
        }
      }
      processor.processEndMarker(new IlrEarleyTokenValue(length, 0, ""));
      processor.endProcessing();
    }
  }

  private static final class Prediction extends IlrAbstractParserPrediction {
    private final String display;

    Prediction(int type, String proposal, String display, boolean templateMode) {
      super(type, proposal, templateMode);
      this.display = display;
    }

    public String getDisplay() {
      return display != null ? display : getProposal();
    }
  }

  /** Turns the terminals expected at the offset, and the rules with a structure editor started there, into predictions. */
  private void predict(Run run, IlrBRLPredictionConfigurationDef config) {
    IlrVocabulary vocabulary = definition.getVocabulary();
    boolean template = config.isTemplateMode();
    List<? extends IlrBRLPredictionEngine.PredictionFilter> filters = null;
    Set<String> expectedRules = null;
    if (config instanceof IlrBRLDefaultPredictionConfiguration) {
      filters = ((IlrBRLDefaultPredictionConfiguration) config).getPredictableFilters();
      IlrConcept[] concepts = ((IlrBRLDefaultPredictionConfiguration) config).getExpectedConcepts();
      if (concepts != null) {
        expectedRules = new LinkedHashSet<String>();
        for (IlrConcept concept : concepts)
          startRules(IlrBRLDefinition.TERM_RULE + concept.getIdentifier(), expectedRules);
      }
    }
    Set<String> done = new LinkedHashSet<String>();
    for (Expect e : run.expected) {
      if (filters != null && !filters.stream().allMatch(f -> f.accept(e.production, e.index))
          || expectedRules != null && !expectedRules.contains(e.production.getLhs()))
        continue;
      IlrSentence sentence = (IlrSentence) e.production.getProperty(IlrBRLParsingGenerator.SENTENCE);
      IlrConcept target = (IlrConcept) e.production.getProperty(IlrBRLParsingGenerator.TARGET);
      Prediction prediction;
      switch (e.symbol.getKind()) {
      case WORD:
        if (e.index == 0 && sentence != null) {
          prediction = new Prediction(8, words(e.production, 0, template), IlrVocabularyHelper.toString(vocabulary, sentence), template);
          prediction.setProperty(IlrBRLParsingGenerator.SENTENCE, sentence);
          prediction.setProperty(IlrBRLParsingGenerator.NODE_TYPE, "T-voc-sentence");
        } else if (e.index == 0 && target != null) {
          prediction = new Prediction(16, words(e.production, 0, false), null, false);
          prediction.setProperty(IlrBRLParsingGenerator.TARGET, target);
        } else
          prediction = new Prediction(1, words(e.production, e.index, template), null, template);
        break;
      case KEYWORD:
        prediction = new Prediction(1, e.symbol.getText(), null, false);
        break;
      case DOMAIN:
        prediction = new Prediction(2, e.symbol.getText(), null, false);
        prediction.setProperty(IlrBRLParsingGenerator.DOMAIN_VALUE, e.symbol.getProperty(IlrBRLParsingGenerator.DOMAIN_VALUE));
        break;
      case VALUE:
        String type = e.symbol.getText();
        for (String text : template ? Arrays.asList("<" + article(type) + ">") : samples(type)) {
          prediction = new Prediction(2, text, null, template);
          prediction.setProperty(IlrBRLParsingGenerator.TARGET, vocabulary.getConcept(type));
          if (definition.getValueEditor(type) != null) {
            prediction.setProperty("valueEditor", definition.getValueEditor(type));
            prediction.setProperty("valueDescriptor", new IlrValueDescriptor(type));
          }
          if (done.add(text))
            config.getPredictions().add(prediction);
        }
        continue;
      default:
        continue;
      }
      if (done.add(prediction.getProposal()))
        config.getPredictions().add(prediction);
    }
    for (String rule : run.memo.get(run.tokens.size()).keySet()) {
      String editor = definition.getStructureEditor(rule);
      if (editor != null && (expectedRules == null || expectedRules.contains(rule))) {
        Prediction prediction = new Prediction(1, "<" + rule + ">", null, false);
        prediction.setProperty("structureEditor", editor);
        prediction.setProperty(IlrBRLParsingGenerator.NODE_TYPE, rule);
        prediction.setProperty(IlrBRLParsingGenerator.GRAMMAR_NODE, new IlrBRLGrammar.Node(rule, null));
        config.getPredictions().add(prediction);
      }
    }
  }

  /** A rule and the rules that can start it. */
  private void startRules(String rule, Set<String> rules) {
    if (grammar().getEntryNode(rule) != null && rules.add(rule))
      for (IlrProduction p : grammar().getEntryNode(rule).getProductions())
        if (p.size() > 0 && p.getSymbol(0).isRule())
          startRules(p.getSymbol(0).getText(), rules);
  }

  /** The words of a production from an index up to its first role, or all of them with their roles as placeholders. */
  private String words(IlrProduction p, int from, boolean withRoles) {
    StringBuilder b = new StringBuilder();
    for (int i = from; i < p.size(); i++) {
      IlrGrammarSymbol symbol = p.getSymbol(i);
      if (symbol.isRule() && !withRoles)
        break;
      b.append(b.length() > 0 ? " " : "").append(symbol.isRule()
        ? "<" + article(symbol.getText().substring(symbol.getText().indexOf(':') + 1)) + ">" : symbol.getText());
    }
    return b.toString();
  }

  private String article(String conceptRef) {
    IlrConcept concept = definition.getVocabulary().getConcept(conceptRef);
    String label = concept != null ? concept.toString() : conceptRef;
    return ("aeiou".indexOf(Character.toLowerCase(label.charAt(0))) >= 0 ? "an " : "a ") + label;
  }

  /** Literal proposals for a basic type. */
  private List<String> samples(String type) {
    switch (type) {
    case "boolean": return Arrays.asList("true", "false");
    case "number": return Arrays.asList("0");
    case "date": return Arrays.asList(new IlrValueDescriptor(type).getLocalizedText(new Date(), definition));
    default: return Arrays.asList("\"\"");
    }
  }
}
