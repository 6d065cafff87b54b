package ilog.rules.vocabulary.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the rule framework, which cannot be had; written from the project's call sites. Reads a vocabulary from the resource {@code <name>.voc} of a class loader, once per locale.
 * The file has one declaration a line ('#' starts a comment; a value with spaces is quoted):
 * <pre>
 * concept &lt;id&gt; "&lt;label&gt;" [parent &lt;id&gt;] [system] [key=value...]
 * domain &lt;concept id&gt; &lt;value&gt; &lt;value&gt;...
 * sentence &lt;id&gt; &lt;category&gt; "&lt;template with {role} slots&gt;" &lt;role&gt;:&lt;concept id&gt;... [returns &lt;concept id&gt;] [key=value...]
 * </pre>
 * A system concept is a basic type (number, string, date, boolean); the category of a sentence is
 * one of IlrSentenceCategory in lower case (getter, navigation, predicate, action, setter...).
 * key=value pairs become properties of the element (for instance deprecated=true,
 * categories=a,b, sortIndex=1).
 */
public class IlrVocabularyManager {
  private static final Pattern WORD = Pattern.compile("([^\\s\"]*)\"([^\"]*)\"|(\\S+)");
  private final ClassLoader classLoader;
  private final String name;
  private final Map<Locale, IlrVocabulary> vocabularies = new HashMap<Locale, IlrVocabulary>();

  public IlrVocabularyManager(ClassLoader classLoader, String name) {
    this.classLoader = classLoader;
    this.name = name;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public synchronized IlrVocabulary getVocabulary(Locale locale) {
    IlrVocabulary vocabulary = vocabularies.get(locale);
    if (vocabulary == null) {
      vocabulary = new IlrVocabulary(locale);
      InputStream in = classLoader.getResourceAsStream(name + ".voc");
      if (in == null)
        throw new IllegalArgumentException("No vocabulary " + name + ".voc");
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null)
          read(vocabulary, split(line));
      } catch (IOException e) {
        throw new IllegalArgumentException("Cannot read " + name + ".voc", e);
      }
      vocabularies.put(locale, vocabulary);
    }
    return vocabulary;
  }

  static List<String> split(String line) {
    List<String> words = new ArrayList<String>();
    int hash = line.indexOf('#');
    if (hash >= 0 && line.lastIndexOf('"', hash) < 0)
      line = line.substring(0, hash);
    Matcher m = WORD.matcher(line);
    while (m.find())
      words.add(m.group(3) != null ? m.group(3) : m.group(1) + m.group(2));
    return words;
  }

  private static void read(IlrVocabulary voc, List<String> w) {
    if (w.isEmpty())
      return;
    if (w.get(0).equals("concept")) {
      IlrConcept concept = new IlrConcept(w.get(1), w.get(2));
      for (int i = 3; i < w.size(); i++) {
        if (w.get(i).equals("parent"))
          concept.parents.add(w.get(++i));
        else if (w.get(i).equals("system"))
          concept.setProperty("system", Boolean.TRUE);
        else
          setProperty(concept, w.get(i));
      }
      for (String parent : concept.parents)
        if (!voc.concepts.containsKey(parent))
          voc.concepts.put(parent, new IlrConcept(parent, null));
      voc.concepts.put(concept.getIdentifier(), concept);
    } else if (w.get(0).equals("domain")) {
      for (String value : w.subList(2, w.size()))
        voc.instances.add(new IlrConceptInstance(w.get(1), value));
    } else if (w.get(0).equals("sentence")) {
      IlrFactType factType = new IlrFactType();
      IlrSentence sentence = new IlrSentence(w.get(1), IlrSentenceCategory.get(w.get(2)), w.get(3), factType, voc);
      factType.sentences.add(sentence);
      for (int i = 4; i < w.size(); i++) {
        String word = w.get(i);
        if (word.equals("returns")) {
          IlrRole role = new IlrRole("", w.get(++i), voc);
          factType.roles.add(role);
          sentence.subject = new IlrSyntacticRole(role);
        } else if (word.indexOf(':') > 0) {
          IlrRole role = new IlrRole(word.substring(0, word.indexOf(':')), word.substring(word.indexOf(':') + 1), voc);
          factType.roles.add(role);
          sentence.syntacticRoles.add(new IlrSyntacticRole(role));
        } else
          setProperty(sentence, word);
      }
      voc.sentences.put(sentence.getIdentifier(), sentence);
    } else
      throw new IllegalArgumentException("Unknown vocabulary declaration: " + w.get(0));
  }

  private static void setProperty(IlrVocabularyElement element, String pair) {
    int eq = pair.indexOf('=');
    if (eq <= 0)
      throw new IllegalArgumentException("Not a key=value pair: " + pair);
    element.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
  }
}
