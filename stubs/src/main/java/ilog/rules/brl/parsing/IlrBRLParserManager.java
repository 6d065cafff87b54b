package ilog.rules.brl.parsing;

import ilog.rules.brl.IlrBRLParserInput;
import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.IlrVocabularyManager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Serves the parser of each language and locale; the language files come from the vocabulary manager's class loader. */
public class IlrBRLParserManager implements IlrBRLParserServiceExtension {
  public interface LanguageListener {
    void languageChanged(LanguageEvent event);
  }

  public static class LanguageEvent extends EventObject {
    public LanguageEvent(String language) {
      super(language);
    }
  }

  private final IlrVocabularyManager vocabularyManager;
  private final Object syncLock = new Object();
  private final Map<String, IlrBRLEarleyParser> parsers = new HashMap<String, IlrBRLEarleyParser>();
  private final Map<String, List<LanguageListener>> listeners = new HashMap<String, List<LanguageListener>>();

  public IlrBRLParserManager(IlrVocabularyManager vocabularyManager) {
    this.vocabularyManager = vocabularyManager;
  }

  public synchronized IlrBRLEarleyParser getParser(String language, Locale locale) {
    return parsers.computeIfAbsent(language + "_" + locale, k -> new IlrBRLEarleyParser(
      new IlrBRLDefinition(language, vocabularyManager.getClassLoader(), vocabularyManager.getVocabulary(locale))));
  }

  public IlrBRLEarleyParser getParser(IlrBRLDefinition definition, Locale locale) {
    return getParser(definition.getName(), locale);
  }

  public Object getSyncLock() {
    return syncLock;
  }

  public IlrVocabulary getVocabulary(IlrBRLDefinition definition, Locale locale) {
    return vocabularyManager.getVocabulary(locale);
  }

  public IlrSyntaxTree parse(IlrBRLParserInput input, IlrBRLParserConfigurationDef config,
      IlrBRLPredictionConfigurationDef predict) {
    return getParser(input.getLanguageDefinition(), input.getLocale()).parse(input, config, predict);
  }

  public void addLanguageListener(String language, Locale locale, LanguageListener l) {
    listeners.computeIfAbsent(language + "_" + locale, k -> new ArrayList<LanguageListener>()).add(l);
  }

  public void removeLanguageListener(String language, Locale locale, LanguageListener l) {
    List<LanguageListener> list = listeners.get(language + "_" + locale);
    if (list != null)
      list.remove(l);
  }
}
