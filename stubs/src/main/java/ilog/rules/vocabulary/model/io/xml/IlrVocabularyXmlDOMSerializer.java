/*
 * Builds a DOM whose vocabulary root carries the locale, with one element for each concept
 * (holding its parent references), each instance and each sentence (holding its syntactic roles).
 * It pretty-prints the DOM with two-space indentation into a string, then writes that string to
 * the writer. Parser and transformer failures are rethrown as IOExceptions.
 */
package ilog.rules.vocabulary.model.io.xml;

import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrSyntacticRole;
import ilog.rules.vocabulary.model.IlrVocabulary;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Writes a vocabulary as XML through a DOM. */
public class IlrVocabularyXmlDOMSerializer {
  public void writeVocabulary(IlrVocabulary vocabulary, Writer writer) throws IOException {
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = (Element) doc.appendChild(doc.createElement("vocabulary"));
      root.setAttribute("locale", String.valueOf(vocabulary.getLocale()));
      for (Object o : vocabulary.getConcepts()) {
        IlrConcept concept = (IlrConcept) o;
        Element e = child(root, "concept", "identifier", concept.getIdentifier());
        if (concept.getLabel() != null)
          e.setAttribute("label", concept.getLabel());
        for (Object parent : vocabulary.getParentConcepts(concept))
          child(e, "parent", "ref", ((IlrConcept) parent).getIdentifier());
      }
      for (IlrConceptInstance instance : vocabulary.getConceptInstances())
        child(root, "instance", "concept", instance.getConceptRef()).setAttribute("label", instance.getLabel());
      for (IlrSentence sentence : vocabulary.getSentences()) {
        Element e = child(root, "sentence", "identifier", sentence.getIdentifier());
        e.setAttribute("category", sentence.getCategory().name());
        e.setAttribute("template", sentence.getTemplate());
        for (Object r : sentence.getSyntacticRoles()) {
          IlrSyntacticRole role = (IlrSyntacticRole) r;
          child(e, "role", "name", role.getSemanticRole().getName())
            .setAttribute("concept", role.getSemanticRole().getConceptRef());
        }
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(out));
      writer.write(out.toString());
    } catch (ParserConfigurationException | TransformerException e) {
      throw new IOException(e);
    }
  }

  private static Element child(Element parent, String name, String attribute, String value) {
    Element e = parent.getOwnerDocument().createElement(name);
    e.setAttribute(attribute, value);
    return (Element) parent.appendChild(e);
  }
}
