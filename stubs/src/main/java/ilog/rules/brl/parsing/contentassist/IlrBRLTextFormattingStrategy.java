package ilog.rules.brl.parsing.contentassist;

import ilog.rules.brl.parsing.grammar.IlrProduction;
import ilog.rules.brl.parsing.parser.earley.IlrEarleyParser;
import ilog.rules.brl.parsing.parser.earley.items.IlrDeletedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrEarleyTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrInsertedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrMutationTokenValue;
import ilog.rules.brl.parsing.semantic.IlrParsingSemanticContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Holds the formatter. */
public class IlrBRLTextFormattingStrategy {
  /**
   * Rebuilds the text from the tokens of a parse: one space between tokens, none before ",;.)"
   * nor after "(", and each keyword of the language property TextEditor.format.newline on a line
   * of its own, the text after it indented by the tab width. A comment keeps its line.
   */
  public static class Formatter implements IlrEarleyParser.Processor {
    private final String lineDelimiter;
    private final String indent;
    private final StringBuilder buffer = new StringBuilder();
    private Set<String> newline;
    private boolean lineStart;
    private String last;

    public Formatter(String lineDelimiter, int tabWidth) {
      this.lineDelimiter = lineDelimiter;
      this.indent = " ".repeat(tabWidth);
    }

    public String getFormattedText() {
      return buffer.toString();
    }

    public void startProcessing(IlrParsingSemanticContext context) {
      String keywords = context.getDefinition().getGlobalProperty("TextEditor.format.newline");
      newline = new HashSet<String>(Arrays.asList(keywords != null ? keywords.toLowerCase().split("[,\\s]+") : new String[0]));
      buffer.setLength(0);
      lineStart = true;
      last = null;
    }

    private void append(String text) {
      boolean comment = last != null && (last.startsWith("//") || last.startsWith("#"));
      if (newline.contains(text.toLowerCase())) {
        if (buffer.length() > 0)
          buffer.append(lineDelimiter);
        buffer.append(text).append(lineDelimiter).append(indent);
        lineStart = true;
      } else {
        if (comment)
          buffer.append(lineDelimiter).append(indent);
        else if (!lineStart && ",;.)".indexOf(text.charAt(0)) < 0 && !"(".equals(last))
          buffer.append(' ');
        buffer.append(text);
        lineStart = false;
      }
      last = text;
    }

    public void startProduction(IlrProduction production, Object meaning) {
    }

    public void processToken(IlrEarleyTokenValue token) {
      append(token.getText());
    }

    public void processToken(IlrDeletedTokenValue token) {
      append(token.getText());
    }

    public void processToken(IlrInsertedTokenValue token) {
      append(token.getText());
    }

    public void processToken(IlrMutationTokenValue token) {
      append(String.valueOf(token.getExpectedValue()));
    }

    public void processEndMarker(IlrEarleyTokenValue token) {
    }

    public void endProduction(IlrProduction production) {
    }

    public void endProcessing() {
    }
  }
}
