package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.parsing.IlrBRLParserManager;
import ilog.rules.brl.parsing.IlrBRLParserService;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrVocabularyManager;

import java.util.Locale;

/**
 * Default implementation for the {@link AbstractIntelliTextDocument}.
 */
public class IntelliTextDocument extends AbstractIntelliTextDocument
{
  private final String language;
  private final Locale locale;
  private final IlrBRLParserManager parserManager;

  private IlrBRLParserManager.LanguageListener parserListener = null;


  /**
   * Constructor.
   * @param language The language to associate to the document.
   * @param locale The locale to associate to the document.
   * @param vocManager The vocabulary manager to use to create an IlrBRLParserManager.
   */
  public IntelliTextDocument(String language, Locale locale, IlrVocabularyManager vocManager)
  {
    super();

    this.language = language;
    this.locale = locale;
    // Calls an overridable method from the constructor, so an override runs before a subclass's
    // own fields are set.
    this.parserManager = createParserManager(vocManager);
  }

  /**
   * Constructor.
   * @param language The language to associate to the document.
   * @param locale The locale to associate to the document.
   * @param parserManager The parser to set for the document.
   */
  public IntelliTextDocument(String language, Locale locale, IlrBRLParserManager parserManager)
  {
    super();
    this.language = language;
    this.locale = locale;
    this.parserManager = parserManager;
  }

  /**
   * Creates an IlrBRLParserManager using the given vocabulary manager. This implementation creates
   * an instance of IlrBRLParserManager. Extensions are expected to override it to create/manage
   * custumized parser manager.
   */
  protected IlrBRLParserManager createParserManager(IlrVocabularyManager vocManager)
  {
    return new IlrBRLParserManager(vocManager);
  }

  /*
   * @see AbstractIntelliTextDocument#getDefinition()
   */
  public IlrBRLDefinition getDefinition()
  {
    // Looks up the parser on every call, so the definition follows language changes in the parser
    // manager.
    return this.parserManager.getParser(this.language, this.locale).getDefinition();
  }

  /*
   * @see AbstractIntelliTextDocument#getLocale()
   */
  public Locale getLocale()
  {
    return this.locale;
  }

  /*
   * @see AbstractIntelliTextDocument#getParser()
   */
  public IlrBRLParserService getParser()
  {
    return this.parserManager;
  }

  /**
   * Returns the global lock object. <br>This implementation forwards the call to the parser
   * manager.
   * @return the global lock object.
   */
  protected Object getParserSyncLock()
  {
    return this.parserManager.getSyncLock();
  }

  /**
   * Parses the document and, on the first call, registers a listener that notifies language
   * changes of the parser manager.
   * @return the syntax tree of the document.
   */
  public IlrSyntaxTree parse()
  {
    IlrSyntaxTree res = super.parse();

    // Registered once, on the first parse and not at construction, so a document that is never
    // parsed never holds a listener.
    if (parserListener == null)
    {
      parserListener = new IlrBRLParserManager.LanguageListener()
      {
        public void languageChanged(IlrBRLParserManager.LanguageEvent event)
        {
          fireParserChanged();
        }
      };
      this.parserManager.addLanguageListener(language, locale, parserListener);
    }

    return res;
  }

  /*
   * @see AbstractIntelliTextDocument#dispose()
   */
  public void dispose()
  {
    if (this.parserListener != null)
    {
      // Uses the same language and locale as at registration, so the listener is found and
      // removed.
      this.parserManager.removeLanguageListener(language, locale, parserListener);
    }
    super.dispose();
  }
}
