/*
 * Builds HTML hover text by walking up from a node through its super nodes, describing the first
 * placeholder, vocabulary sentence, concept or value, plus any documentation as an escaped
 * paragraph; else null.
 */
package ilog.rules.brl.contentassist;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.shared.util.IlrStringUtil;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.util.Locale;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The hover of a node: what vocabulary element it stands for, and its documentation. */
public class IlrBRLTextHoverAssist {
  private final Locale locale;

  public IlrBRLTextHoverAssist(Locale locale) {
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }

  public String getHoverInfo(IlrSyntaxTree.Node node) {
    IlrVocabulary vocabulary = node.getSyntaxTree().getVocabulary();
    for (IlrSyntaxTree.Node n = node; n != null; n = n.getSuperNode()) {
      IlrSyntaxTree.Node fqn = n.findSubNode("fullyQualifiedName");
      if (n.isPlaceHolder())
        return "<b>Placeholder</b>" + (n.getPlaceHolderConcept() != null ? ": " + IlrStringUtil.escape(n.getPlaceHolderConcept().toString()) : "");
      if ("T-voc-sentence".equals(n.getType()) && fqn != null) {
        IlrSentence sentence = vocabulary.getSentence(fqn.getContents());
        return "<b>Sentence</b> " + IlrStringUtil.escape(IlrVocabularyHelper.toString(vocabulary, sentence))
          + documentation(sentence.getProperty("documentation"));
      }
      if ("T-voc-concept".equals(n.getType()) && fqn != null) {
        IlrConcept concept = vocabulary.getConcept(fqn.getContents());
        return "<b>Concept</b> " + IlrStringUtil.escape(concept.toString()) + documentation(concept.getProperty("documentation"));
      }
      if ("T-voc-value".equals(n.getType()))
        return "<b>Value</b> " + IlrStringUtil.escape(n.findSubNode("text").getContents()) + " : "
          + IlrStringUtil.escape(n.findSubNode("concept").findSubNode("fullyQualifiedName").getContents());
    }
    return null;
  }

  private static String documentation(Object doc) {
    return doc != null ? "<p>" + IlrStringUtil.escape(doc.toString()) + "</p>" : "";
  }
}
