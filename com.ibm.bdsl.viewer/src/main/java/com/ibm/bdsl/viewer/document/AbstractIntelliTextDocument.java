/*
 * Backs a business-rule text editor with a JFace document whose text is parsed, under a lock that
 * subclasses supply, into a cached syntax tree. That tree then serves prediction, node lookup,
 * placeholder regions and listener notifications. Every edit clears the cached tree before the
 * change is applied and, once the change is done, schedules the Updater on the SWT display timer,
 * which reparses after the parsing delay unless the document has been disposed. The parser reads
 * the text through ParserInput and its settings through ParserConfiguration, and both read back
 * into this document, so a flag changed here affects the next parse or prediction. Prediction
 * either reuses a configuration kept by preparePrediction until disposePrediction, or builds a
 * temporary one for a single predict call.
 */
package com.ibm.bdsl.viewer.document;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.IntelliTextEnvironment;
import com.ibm.bdsl.viewer.StyleManager;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentListener;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;
import com.ibm.bdsl.viewer.problem.ProblemManager;
import com.ibm.bdsl.viewer.views.GrammarSourceProvider;

import ilog.rules.brl.IlrBRL;
import ilog.rules.brl.IlrBRLElement;
import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.IlrBRLMarkerFilter;
import ilog.rules.brl.IlrBRLParserInput;
import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.IlrBRLTemplateInfo;
import ilog.rules.brl.IlrBRLTextElement;
import ilog.rules.brl.brldf.BRLVariableManager;
import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.brldf.IlrBRLDefinitionHelper;
import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.brldf.IlrBRLVariableProvider;
import ilog.rules.brl.parsing.IlrBRLDefaultPredictionConfiguration;
import ilog.rules.brl.parsing.IlrBRLEarleyParser;
import ilog.rules.brl.parsing.IlrBRLMutableParserConfiguration;
import ilog.rules.brl.parsing.IlrBRLParserConfigurationDef;
import ilog.rules.brl.parsing.IlrBRLParserService;
import ilog.rules.brl.parsing.IlrBRLParserServiceExtension;
import ilog.rules.brl.parsing.IlrBRLParsingSemanticContext;
import ilog.rules.brl.parsing.IlrBRLPredictionConfigurationDef;
import ilog.rules.brl.parsing.IlrBRLPredictions;
import ilog.rules.brl.parsing.parser.IlrErrorListener;
import ilog.rules.brl.parsing.parser.IlrErrorReporter;
import ilog.rules.brl.parsing.parser.IlrParser;
import ilog.rules.brl.parsing.parser.IlrParserListener;
import ilog.rules.brl.parsing.parser.earley.IlrEarleyParser;
import ilog.rules.brl.parsing.util.IlrEventListenerList;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.syntaxtree.IlrSyntaxTreeHelper;
import ilog.rules.brl.syntaxtree.IlrSyntaxTreeTemplateMatcherProcessor;
import ilog.rules.brl.util.IlrPropertyManager;
import ilog.rules.vocabulary.model.IlrCategoryManager;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabulary;

import java.io.Reader;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Abstract implementation for all the business rule text editors
 * that ensures the parser interfacing.
 */
public abstract class AbstractIntelliTextDocument extends Document
  implements IlrBRLRuleEditingContext, IlrBRLElement, IlrBRLTextElement { 
  public static final String SINGLE_LINE_COMMENT = "__brl_singleline_comment"; //$NON-NLS-1$
  public static final String MULTI_LINE_COMMENT = "__brl_multiline_comment"; //$NON-NLS-1$

  /**
   * System property that activates template matching in
   * the template checking parser configuration.
   */
  public static final boolean CHECK_TEMPLATE =
    Boolean.getBoolean("ilog.rules.studio.brleditor.CheckTemplate"); //$NON-NLS-1$

  /**
   * Auto refresh delay.
   */
  public static final int AUTO_REFRESH_DELAY = 500;

  /**
   * Reparse task run by the SWT timer after each edit; the same instance is passed to timerExec on
   * every edit.
   */
  private class Updater implements Runnable {
    public void init() {
      // Called before each change is applied, so a read between the edit and the timer firing
      // finds no stale tree and parses the new text on demand.
      clearSyntaxTree();
    }

    public void run() {
      try {
        // Skips the reparse if the document was disposed while the timer was pending;
        // getSyntaxTree parses only while the cache is still cleared, so a tree already rebuilt by
        // another caller is reused.
        if (!isDisposed())
          getSyntaxTree();
      } catch (Throwable t) {
        // Any failure, errors included, is logged here instead of propagating into the SWT event
        // loop that runs the timer.
        IntelliTextBundle.getDefault().log(t);
      }
    }
  }

  /**
   * Marker for a parse that produced no syntax tree.
   */
  private static final IlrSyntaxTree EMPTY = new IlrSyntaxTree(null, null);
  private ProblemManager problemManager;
  /**
   * Cached parse result with three states: null means not parsed since the last edit, EMPTY means
   * parsed without a tree, and anything else is the current tree.
   */
  private IlrSyntaxTree syntaxTree;
  private List templateInfo;
  private IlrEventListenerList listeners;
  private IlrBRLParserInput input;
  /**
   * Non-null either while a configuration kept by preparePrediction is in place, or only for the
   * duration of a predict call that built its own.
   */
  private IlrBRLDefaultPredictionConfiguration predictionConfig;
  private IlrBRLMutableParserConfiguration parserConfiguration;
  private IlrPropertyManager properties;
  private boolean isDisposed;
  /**
   * Milliseconds passed to the display timer after each edit; 250 by default until an environment
   * supplies the preference.
   */
  private int parsingDelay;
  private boolean smartPrediction;
  private boolean templatePrediction;
  private boolean multiplePrediction;
  private boolean filterUnreachable;
  private boolean patternEnabled;
  /**
   * Registered on the environment's preference store by setEnvironment and removed again by
   * disposeEnvironment.
   */
  private IPropertyChangeListener predictionPropertiesListener;
  private String name;
  private String documentation;
  private StyleManager styleManager;
  private IlrBRLVariableProvider variableProvider;
  private BRLVariableManager.VariablesListener variablesListener;
  private IlrBRLMarkerFilter markerFilter;
  private List<IlrEarleyParser.Processor> postProcessors;
  private List<IlrBRL.SyntaxTreeProcessor> syntaxTreeProcessors;
  private Map<String, Object> extensionProperties;
  private IlrBRLSemanticContext.SyntaxTreeListener syntaxTreeListener;
  /**
   * Initialized only after the Document super constructor has returned, so it is not yet set while
   * completeInitialization runs.
   */
  private final Updater updater = new Updater();
  private IntelliTextEnvironment environment;

  /**
   * Constructor
   */
  public AbstractIntelliTextDocument() {
  }

  /**
   * Constructor
   */
  public AbstractIntelliTextDocument(String initialContent) {
    // The JFace Document constructor calls completeInitialization, so the fields assigned there
    // are set before this class's field initializers run; those fields must stay without
    // initializers or they would be reset afterwards.
    super(initialContent);
  }

  /**
   * Create a problem manager.
   */
  protected ProblemManager createProblemManager() {
    return new ProblemManager();
  }

  /* (non-Javadoc)
   * Method declared in AbstractDocument
   */
  protected void completeInitialization(){
    super.completeInitialization();
    // This input reads the current text and settings from the document at parse time, so one
    // instance serves every parse.
    input = new ParserInput();
    // The default listener stamps each newly created tree with this document as its edited
    // element; setSyntaxTreeListener replaces it.
    syntaxTreeListener = new IlrBRLSemanticContext.SyntaxTreeListener() {
      public void syntaxTreeCreated(IlrBRLSemanticContext semanticContext, IlrSyntaxTree tree) {
        AbstractIntelliTextDocument.this.syntaxTreeCreated(tree);
      }
    };
    // Uses the overridable factory; an override runs during construction, before the subclass's
    // own fields are initialized.
    problemManager = createProblemManager();
    // Also runs during construction, so an override sees only the state set up to this point.
    initializePreferences();
  }

  /**
   * Local preference initialization.
   */
  protected void initializePreferences() {
    // Defaults used until setEnvironment loads the values from the preference store.
    smartPrediction = false;
    templatePrediction = false;
    multiplePrediction = false;
    filterUnreachable = false;
    patternEnabled = true;
    parsingDelay = 250;
  }

  /**
   * Returns this editor environment.
   */
  public IntelliTextEnvironment getEnvironment() {
    return environment;
  }

  /**
   * Sets this editor environment.
   */
  public void setEnvironment(IntelliTextEnvironment environment) {
    // Replacing an environment first unregisters the preference listener from the old store.
    if (this.environment != null)
      disposeEnvironment();
    // With a null argument the old environment is dropped, but the flags and the delay keep their
    // last values.
    if (environment != null) {
      this.environment = environment;
      IPreferenceStore preferenceStore = environment.getPreferenceStore();
      smartPrediction = preferenceStore.getBoolean(IntelliTextPreferences.SMART_PREDICTION);
      templatePrediction = preferenceStore.getBoolean(IntelliTextPreferences.TEMPLATE_PREDICTION);
      multiplePrediction = preferenceStore.getBoolean(IntelliTextPreferences.MULTIPLE_PREDICTION);
      filterUnreachable = preferenceStore.getBoolean(IntelliTextPreferences.FILTER_UNREACHABLE);
      patternEnabled = preferenceStore.getBoolean(IntelliTextPreferences.PATTERN_ENABLED);
      parsingDelay = preferenceStore.getInt(IntelliTextPreferences.PARSE_DELAY);
      // Afterwards only the four prediction flags follow store changes; pattern mode and the
      // parsing delay are read just once here.
      predictionPropertiesListener = new PredictionPropertyChangeListener(preferenceStore);
      preferenceStore.addPropertyChangeListener(predictionPropertiesListener);
    }
  }

  /**
   * Get the locale of this document.
   */
  public abstract Locale getLocale();

  /**
   * Get the language definition of this document.
   */
  public abstract IlrBRLDefinition getDefinition();

  /**
   * Get the parser of this document.
   */
  public abstract IlrBRLParserService getParser();

  /**
   * Get the vocabulary of this document.
   */
  public final IlrVocabulary getVocabulary() {
    // Resolved through the parser on every call from the current definition and locale; nothing is
    // cached here.
    return getParser().getVocabulary(getDefinition(), getLocale());
  }

  /**
   * Get the name.
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get the documentation.
   */
  public String getDocumentation() {
    return documentation;
  }

  /**
   * Set the documentation.
   */
  public void setDocumentation(String documentation) {
    this.documentation = documentation;
  }

  /* (non-Javadoc)
   * Method declared in IlrBRLElement
   */
  public Object getPropertyValue(String propName) {
    // Null until setProperty has stored a first value.
    return properties != null ? properties.getProperty(propName) : null;
  }

  public String getText() {
    // Returns the full current text of the document.
    return get();
  }

  public void setSyntaxTreeListener(IlrBRLSemanticContext.SyntaxTreeListener listener) {
    syntaxTreeListener = listener;
  }

  public IlrBRLSemanticContext.SyntaxTreeListener getSyntaxTreeListener() {
    return syntaxTreeListener;
  }

  public void setSyntaxTreeProcessors(List<IlrBRL.SyntaxTreeProcessor> processors) {
    syntaxTreeProcessors = processors;
  }

  public List<IlrBRL.SyntaxTreeProcessor> getSyntaxTreeProcessors() {
    return syntaxTreeProcessors;
  }

  public void setPostProcessors(List<IlrEarleyParser.Processor> processors) {
    postProcessors = processors;
  }

  public List<IlrEarleyParser.Processor> getPostProcessors() {
    return postProcessors;
  }

  public void setExtensionProperties(Map<String, Object> properties) {
    extensionProperties = properties;
  }

  public Map<String, Object> getExtensionProperties() {
    return extensionProperties;
  }

  public boolean isDisposed() {
    return isDisposed;
  }

  /**
   * Returns the style manager
   * @return a StyleManager
   */
  public StyleManager getStyleManager() {
    // Created on first use with the definition current at that time; later calls return the same
    // manager.
    if (styleManager == null)
      styleManager = new StyleManager("TextEditor", getDefinition());//$NON-NLS-1$
    return styleManager;
  }

  /**
   *  Adds the specified listener to this part.
   */
  public void addBRLDocumentListener(IntelliTextDocumentListener listener) {
    if (listeners == null)
      listeners = new IlrEventListenerList();
    // Adding the same listener twice has no effect, so each listener is notified once per event.
    if (!listeners.contains(IntelliTextDocumentListener.class, listener))
      listeners.add(IntelliTextDocumentListener.class, listener);
  }

  /**
   *  Removes the specified listener from this part.
   */
  public void removeBRLDocumentListener(IntelliTextDocumentListener listener) {
    if (listeners != null)
      listeners.remove(IntelliTextDocumentListener.class, listener);
  }

  /**
   * Fires a <code>startParsing</code> event to all the
   * registered document listeners.
   */
  protected void fireStartParsing(){
    if (listeners == null) return;
      // Every fire method follows this pattern: it returns early if no listener was ever
      // registered, and otherwise shares one event object among all listeners of a single firing.
      EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).startParsing(e);
      }
    }
  }

  /**
   * Fires a <code>markerAdded</code> event to all the
   * registered document listeners.
   */
  protected void fireMarkerAdded(IlrBRLMarker marker){
    if (listeners == null) return;
    EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).markerAdded(e, marker);
      }
    }
  }

  /**
   * Fires a <code>stopParsing</code> event to all the
   * registered document listeners.
   */
  protected void fireStopParsing(){
    if (listeners == null) return;
    EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).stopParsing(e);
      }
    }
  }

  /**
   * Fires a <code>fireDocumentAboutToBeSaved</code> event to all the
   * registered document listeners.
   */
  protected void fireDocumentAboutToBeSaved() {
    if (listeners == null) return;
    EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).documentAboutToBeSaved(e);
      }
    }
  }

  /**
   * Fires a <code>fireDocumentSaved</code> event to all the
   * registered document listeners.
   */
  protected void fireDocumentSaved() {
    if (listeners == null) return;
    EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).documentSaved(e);
      }
    }
  }

  /**
   * Fires a <code>syntaxTreeChanged</code> event to all the
   * registered document listeners.
   */
  protected void fireSyntaxTreeChanged() {
    if (listeners == null) return;
    EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).syntaxTreeChanged(e);
      }
    }
  }

  /**
   * Fires a <code>variableChanged</code> event to all the
   * registered document listeners.
   */
  protected void fireVariableChanged(){
    if (listeners == null) return;
    EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).variableChanged(e);
      }
    }
  }

  /**
   * Fires a <code>fireParserChanged</code> event to all the
   * registered document listeners.
   */
  public void fireParserChanged(){
    if (listeners == null) return;
    EventListener[] brlListeners = listeners.getListeners(IntelliTextDocumentListener.class);
    int count = brlListeners.length;
    if (count > 0) {
      IntelliTextDocumentEvent e = new IntelliTextDocumentEvent(this);
      for (int l = 0; l < count; l++) {
        ((IntelliTextDocumentListener)brlListeners[l]).parserChanged(e);
      }
    }
  }

  /**
   * Get the definition helper object.
   */
  public IlrBRLDefinitionHelper getDefinitionHelper() {
    return getDefinition().getDefinitionHelper();
  }

  /**
   * Associated arbitrary-valued property with this editor.
   */
  public void setProperty(String propertyName, Object value){
    // The property manager is created on the first write.
    if (properties == null) properties = new IlrPropertyManager();
    properties.setProperty(propertyName, value);
  }

  /**
   * Sets the syntax tree of a compiled document.
   */
  protected void setSyntaxTree(IlrSyntaxTree syntaxTree) {
    // A null tree is stored as EMPTY so that getSyntaxTree does not parse the same text again;
    // listeners are notified in both cases.
    this.syntaxTree = (syntaxTree == null) ? EMPTY : syntaxTree;
    fireSyntaxTreeChanged();
  }

  /**
   * Returns the syntax tree of the source document, parsing it if needed.
   * @return null if parsing produced no syntax tree.
   */
  public IlrSyntaxTree getSyntaxTree() {
    // EMPTY is turned back into null for callers, while a real null cache leads to a parse below.
    if (syntaxTree == EMPTY)
      return null;
    if (syntaxTree != null)
      return syntaxTree;
    // Parses synchronously on the calling thread.
    return parse();
  }

  /**
   * Clears the syntax tree.
   */
  public void clearSyntaxTree() {
    // Makes the next getSyntaxTree or findNode parse again; no event is fired here.
    syntaxTree = null;
  }

  /**
   * Refreshes the syntax tree.
   */
  public void refreshSyntaxTree() {
    // Parses at once instead of waiting for the timer.
    clearSyntaxTree();
    getSyntaxTree();
  }

  /**
   * Returns the problem manager.
   */
  public ProblemManager getProblemManager() {
    return problemManager;
  }

  /**
   * Returns the template infos.
   */
  public List getTemplateInfo() {
    return templateInfo;
  }

  /**
   * Sets the template infos.
   */
  protected void setTemplateInfo(List templateInfo) {
    this.templateInfo = templateInfo;
  }

  /**
   * Returns whether this document is empty or not.
   * @return true if the document buffer is empty; otherwise false.
   */
  public boolean isEmpty() {
    // Text made only of whitespace counts as empty; for example a document holding three spaces
    // and a newline returns true.
    int contentLength = getLength();
    if (contentLength == 0)
      return true;

    try {
      // If getChar throws, the exception is ignored and the method falls through to true.
      for (int i = 0; i < contentLength; i++)
        if (!Character.isWhitespace(getChar(i)))
          return false;
    } catch (BadLocationException e) {
    }
    return true;
  }

  /**
   * Keeps the prediction flags in step with the preference store; each event refreshes only the
   * flag whose key it names.
   */
  private final class PredictionPropertyChangeListener implements IPropertyChangeListener {
    private final IPreferenceStore preferenceStore;

    private PredictionPropertyChangeListener(IPreferenceStore preferenceStore) {
      this.preferenceStore = preferenceStore;
    }

    public void propertyChange(PropertyChangeEvent event){
      if (IntelliTextPreferences.SMART_PREDICTION.equals(event.getProperty()))
        smartPrediction = preferenceStore
          .getBoolean(IntelliTextPreferences.SMART_PREDICTION);
      if (IntelliTextPreferences.MULTIPLE_PREDICTION.equals(event.getProperty()))
        multiplePrediction = preferenceStore
          .getBoolean(IntelliTextPreferences.MULTIPLE_PREDICTION);
      if (IntelliTextPreferences.TEMPLATE_PREDICTION.equals(event.getProperty()))
        templatePrediction = preferenceStore
          .getBoolean(IntelliTextPreferences.TEMPLATE_PREDICTION);
      if (IntelliTextPreferences.FILTER_UNREACHABLE.equals(event.getProperty()))
        filterUnreachable = preferenceStore
          .getBoolean(IntelliTextPreferences.FILTER_UNREACHABLE);
    }
  }

  /**
   * Sets a marker filter.
   */
  public void setMarkerFilter(IlrBRLMarkerFilter filter) {
    markerFilter = filter;
  }

  /**
   * Gets the marker filter.
   */
  protected IlrBRLMarkerFilter getMarkerFilter() {
    return markerFilter;
  }

  /**
   * Called when the syntax tree is created.
   */
  protected void syntaxTreeCreated(IlrSyntaxTree tree) {
    // Links the tree back to this document; it is reached through the default syntax tree
    // listener.
    tree.setEditedElement(this);
  }

  /**
   * Whether automatic variable declaration are enabled.
   */
  public boolean automaticVariablesEnabled() {
    // Always on here; ParserConfiguration.useAutomaticVariables reads this value.
    return true;
  }

  public String getRootName() {
    return null;
  }

  public String getRootFilter() {
    return null;
  }

  public Set getCategoryFilter() {
    // Default category set, handed to the parser through ParserInput.getCategoryFilter.
    return IlrCategoryManager.getDefaultCategorySet();
  }

  /**
   * Whether to filter predictions that yield unreachable sentences.
   */
  public boolean filterUnreachableSentence() {
    return filterUnreachable;
  }

  /**
   * Set whether to filter predictions that yield unreachable sentences.
   */
  public void setFilterUnreachable(boolean filter) {
    filterUnreachable = filter;
  }

  /**
   * Return whether to predict multiple production items.
   */
  public boolean multiplePrediction() {
    return multiplePrediction;
  }

  /**
   * Set whether to predict multiple production items.
   */
  public void setMultiplePrediction(boolean multiplePrediction) {
    this.multiplePrediction = multiplePrediction;
  }

  /**
   * Return whether the prediction should use smart prediction.
   */
  public boolean smartPrediction() {
    return smartPrediction;
  }

  /**
   * Set whether the prediction should use smart prediction.
   */
  public void setSmartPrediction(boolean smartPrediction) {
    this.smartPrediction = smartPrediction;
  }

  /**
   * Return whether the prediction should use template prediction.
   */
  public boolean templatePrediction() {
    return templatePrediction;
  }

  /**
   * Set whether the prediction should use template prediction.
   */
  public void setTemplatePrediction(boolean templatePrediction) {
    this.templatePrediction = templatePrediction;
  }

  /**
   * Return whether the prediction should use pattern mode.
   */
  public boolean patternEnabled() {
    return patternEnabled;
  }

  /**
   * Set whether the parsing should use pattern mode.
   */
  public void setPatternEnabled(boolean patternEnabled) {
    this.patternEnabled = patternEnabled;
  }

  /**
   * Set the delay to start the parser automatically (in ms).
   * <br>Turned off if negative.
   */
  public void setParsingDelay(int delay) {
    parsingDelay = delay;
  }

  /**
   * Get the delay to start the parser automatically (in ms).
   * <br>Turned off if negative.
   */
  public int getParsingDelay() {
    return parsingDelay;
  }

  public IlrBRLMutableParserConfiguration getParserConfiguration() {
    // Built once on first request through createParserConfiguration and reused for every parse and
    // prediction.
    if (parserConfiguration == null)
      parserConfiguration = createParserConfiguration();
    return parserConfiguration;
  }

  protected IlrBRLMutableParserConfiguration createParserConfiguration() {
    return new ParserConfiguration();
  }

  /**
   * Basic parser configuration for text.
   */
  protected class ParserConfiguration implements IlrBRLMutableParserConfiguration {
    /**
     * Decorating and error reporting always report true, and their setters are ignored.
     */
    public void setDecorating(boolean isDecorating) { }
    public boolean isDecorating() { return true; }
    public boolean isReportingErrors() { return true; }
    public boolean patternModeEnabled() { return patternEnabled(); }
    public boolean useAutomaticVariables() { return automaticVariablesEnabled(); }
    /**
     * The getters and setters below read and write the document's own fields, so a change made
     * through this object is seen by the document and the other way round.
     */
    public IlrBRLMarkerFilter getMarkerFilter() { return AbstractIntelliTextDocument.this.getMarkerFilter(); }
    public List<IlrEarleyParser.Processor> getPostProcessors() { return AbstractIntelliTextDocument.this.getPostProcessors(); }
    public List<IlrBRL.SyntaxTreeProcessor> getSyntaxTreeProcessors() { return AbstractIntelliTextDocument.this.getSyntaxTreeProcessors(); }
    public Map<String, Object> getExtensionProperties() { return AbstractIntelliTextDocument.this.getExtensionProperties(); }
    public IlrBRLSemanticContext.SyntaxTreeListener getSyntaxTreeListener() { return AbstractIntelliTextDocument.this.getSyntaxTreeListener(); }
    public IlrBRLVariableProvider getVariableProvider() { return AbstractIntelliTextDocument.this.getVariableProvider(); }
    /**
     * Each marker the parser reports is forwarded to the document listeners as markerAdded.
     */
    public void markerAdded(IlrBRLMarker marker) { AbstractIntelliTextDocument.this.fireMarkerAdded(marker); }
    public void setReportingErrors(boolean isReportingErrors) { }
    public void setErrorListener(IlrErrorListener listener) { }
    public void setParserListener(IlrParserListener listener) { }
    /**
     * The parser's start and stop callbacks do nothing here; the document fires its own start and
     * stop events around the parse.
     */
    public void startParsing(IlrParser parser, Reader input) { }
    public void stopParsing(Object res) { }
    public void setPatternModeEnabled(boolean modeEnabled) { AbstractIntelliTextDocument.this.setPatternEnabled(modeEnabled); }
    public void useAutomaticVariables(boolean useAutomaticVariables) { }
    public void setMarkerFilter(IlrBRLMarkerFilter filter) { AbstractIntelliTextDocument.this.setMarkerFilter(filter); }
    public void setPostProcessors(List<IlrEarleyParser.Processor> postProcessors) { AbstractIntelliTextDocument.this.setPostProcessors(postProcessors); }
    public void setSyntaxTreeProcessors(List<IlrBRL.SyntaxTreeProcessor> astProcessors) { AbstractIntelliTextDocument.this.setSyntaxTreeProcessors(astProcessors); }
    public void setExtensionProperties(Map<String, Object> extensionProperties) { AbstractIntelliTextDocument.this.setExtensionProperties(extensionProperties); }
    public void setSyntaxTreeListener(IlrBRLSemanticContext.SyntaxTreeListener syntaxTreeListener) { AbstractIntelliTextDocument.this.setSyntaxTreeListener(syntaxTreeListener); }
    public void setVariableProvider(IlrBRLVariableProvider vp) { AbstractIntelliTextDocument.this.setVariableProvider(vp); }
    public void reportErrors(IlrErrorReporter reporter) { }
    public void parsingAborted(Throwable t) { }
  }

  /**
   * Lock object held for the whole of parse(); the subclass decides which documents share it.
   */
  protected abstract Object getParserSyncLock();

  /**
   * Parser configuration that runs a template matcher seeded with a reference tree and its
   * template infos; the matcher's tree and infos can be read back through the getters below.
   */
  protected final class ParserConfigurationWithTemplateChecker
    extends ParserConfiguration {
    private final IlrSyntaxTreeTemplateMatcherProcessor processor;

    public ParserConfigurationWithTemplateChecker(IlrSyntaxTree refAst, List<IlrBRLTemplateInfo> refInfos) {
      processor = new IlrSyntaxTreeTemplateMatcherProcessor(refAst, refInfos);
    }

    public final IlrSyntaxTree getSyntaxTree() {
      return processor.getSyntaxTree();
    }

    public final List<IlrBRLTemplateInfo> getTemplateInfos() {
      return processor.getTemplateInfos();
    }

    public List<IlrBRL.SyntaxTreeProcessor> getSyntaxTreeProcessors() {
      // When the CheckTemplate system property is true the matcher is the only syntax tree
      // processor, otherwise the list is null; in both cases the document's own processors are not
      // used by this configuration.
      return CHECK_TEMPLATE ? Collections.singletonList((IlrBRL.SyntaxTreeProcessor)processor) : null;
    }
  }

  /**
   * Parses this document...and computes syntax tree and set of IlrBRLMarker.
   */
  public IlrSyntaxTree parse() {
    // Clearing first means the cache reads as not parsed while parsing runs.
    clearSyntaxTree();
    IlrSyntaxTree res = null;
    IlrBRLParserService parser = getParser();
    if (parser != null) {
      // Start and stop events are fired while the lock is held, so listeners see them around this
      // parse.
      synchronized(getParserSyncLock()) {
        fireStartParsing();
        // Note: input is already set up at this point...
        res = parse(input, getParserConfiguration(), null);
        fireStopParsing();
      }
    }
    // Also runs when there is no parser; the cache then becomes EMPTY and listeners still get
    // syntaxTreeChanged.
    setSyntaxTree(res);
    return res;
  }

  /**
   * Parses this document...and computes syntax tree and set of IlrBRLMarker.
   */
  protected IlrSyntaxTree parse(IlrBRLParserInput input, IlrBRLParserConfigurationDef config, IlrBRLPredictionConfigurationDef predict) {
    // Both parsing and prediction reach the parser service through this method.
    return getParser().parse(input, config, predict);
  }

  /**
   * Whether the prediction configuration is prepared or not.
   */
  public boolean isPredictionPrepared() {
    // True between preparePrediction and disposePrediction.
    if (predictionConfig != null)
      return true;
    return false;
  }

  /**
   * Prepare the predictions.
   * @param config
   */
  public void preparePrediction(IlrBRLDefaultPredictionConfiguration config) {
    // Keeps this configuration for every later predict call until disposePrediction clears it.
    predictionConfig = config;
  }

  protected boolean isProfile(String profile) {
    // Exact, case-sensitive match against the user profile preference in the store of the current
    // environment.
    IPreferenceStore preferenceStore = environment.getPreferenceStore();
    String userProfile = preferenceStore.getString(IntelliTextPreferences.USER_PROFILE);
    if (userProfile != null && profile.equals(userProfile))
      return true;
    return false;
  }

  /**
   * Read from a system property when the class loads; it selects the guided branch of
   * preparePrediction.
   */
  public static Boolean GUIDED_MODE = Boolean.getBoolean("com.ibm.bdsl.viewer.GuidedMode"); //$NON-NLS-1$

  /**
   * Prepare the predictions.
   * @param node
   * @param templatePrediction
   * @param fullPrediction
   */
  public void preparePrediction(IlrSyntaxTree.Node node, boolean templatePrediction, boolean fullPrediction) {
    // Replaces any earlier prepared configuration; the new one stays until disposePrediction.
    predictionConfig = new IlrBRLDefaultPredictionConfiguration();
    boolean completionMode = false;
    // Filters and expected concepts apply only when the node is a placeholder; otherwise only the
    // mode flags below are set.
    if (node != null && node.isPlaceHolder()) {
      if (GUIDED_MODE) {
        PredictionOffset predictionOffset = null;
        IlrSyntaxTree syntaxTree = node.getSyntaxTree();
        IlrSyntaxTree.Node lastNode = node;
        // Walks up from the placeholder, with lastNode always the child of cursor on that path,
        // until an enclosing sequence yields a prediction offset or the root is passed.
        IlrSyntaxTree.Node cursor = node.getSuperNode();
        while (cursor != null) {
          String nodeType = cursor.getType();
          IlrBRLGrammar.EntryNode entryNode = syntaxTree.getGrammar().getEntryNode(nodeType);
          // Only ancestors whose grammar entry is a sequence can produce an offset; the others are
          // passed over.
          if ((Object) entryNode instanceof IlrBRLGrammar.Sequence) {
            if (syntaxTree.getBRLDefinitionHelper().getSentenceProperty(cursor.getType())) {
              IlrSentence sentence = IlrBRL.getSyntaxNodeSentence(cursor, syntaxTree.getVocabulary());
              if (sentence != null) {
                // The role index of the child on the path selects the sentence role; a negative
                // index gives no offset, and the walk goes on to the next ancestor.
                int roleIndex = IlrSyntaxTreeHelper.getRoleIndex(lastNode);
                if (roleIndex >= 0)
                  predictionOffset = new SentencePredictionOffset(node.getOffset(), node.getLength(), sentence, roleIndex);
              }
            } else {
              // For a plain sequence the offset uses the grammar node of the child on the path
              // together with the placeholder's offset and length.
              IlrBRLGrammar.Node grmNode = lastNode.getGrammarNode();
              predictionOffset = new SequencePredictionOffset(node.getOffset(), node.getLength(), grmNode);
            }
            // The nearest qualifying ancestor wins.
            if (predictionOffset != null)
              break;
          }
          lastNode = cursor;
          cursor = cursor.getSuperNode();
        }
        if (predictionOffset != null) {
          // A found offset becomes a single production filter and turns on completion mode; if
          // none is found, neither is set.
          predictionConfig.setPredictableFilters(Collections.singletonList(new ProductionFilter(predictionOffset)));
          completionMode = true;
        }
      } else {
        // Outside guided mode the prediction is narrowed to the concept the placeholder expects,
        // when it has one.
        IlrConcept predictableConcept = node.getPlaceHolderConcept();
        if (predictableConcept != null)
          predictionConfig.setExpectedConcepts(new IlrConcept[] { predictableConcept });
      }
    }
    // Template mode needs the template preference and then either a template request or smart
    // prediction off; for example with the preference on, smart prediction on and
    // templatePrediction false, it stays off.
    predictionConfig.setTemplateMode(templatePrediction() && (templatePrediction || !smartPrediction()));
    // Full mode is on whenever smart prediction is off; with smart prediction on, only when
    // fullPrediction is asked for.
    predictionConfig.setFullMode(!smartPrediction() || fullPrediction);
    predictionConfig.setCompletionMode(completionMode);
  }

  public void predict(int offset, IlrBRLPredictions predictions) {
    IlrBRLParserService parser = getParser();
    if (parser != null) {
      // Records whether a prepared configuration existed, so the finally block can tell a
      // temporary one apart.
      boolean wasPrepared = isPredictionPrepared();
      if (!wasPrepared) {
          // Temporary configuration for this call alone; full mode is set when smart prediction is
          // off.
          predictionConfig = new IlrBRLDefaultPredictionConfiguration();
          if (!smartPrediction())
            predictionConfig.setFullMode();
      }
      // These three settings are written on every call, a prepared configuration included, so it
      // always holds the offset of the latest prediction.
      predictionConfig.setFilteringUnreachableSentences(filterUnreachableSentence());
      predictionConfig.setPredictionOffset(offset);
      predictionConfig.setPredictions(predictions);
      try {
        parse(input, getParserConfiguration(), predictionConfig);
      } finally {
        // The predictions sink is always detached, even when parsing throws; a temporary
        // configuration is dropped and a prepared one kept.
        predictionConfig.setPredictions(null);
        if (!wasPrepared)
          predictionConfig = null;
      }
    }
  }

  public void setVariableProvider(IlrBRLVariableProvider provider) {
    if (variablesListener == null) {
      // Created once and reused, so the same listener object can later be removed from the old
      // manager.
      variablesListener = new BRLVariableManager.VariablesListener() {
        public void variablesChanged(BRLVariableManager.ChangeEvent event) {
          fireVariableChanged();
        }
      };
    }
    // Only BRLVariableManager providers get the listener; it moves from the old provider to the
    // new one, and any other provider type gets none.
    if (variableProvider instanceof BRLVariableManager)
      ((BRLVariableManager)variableProvider).removeChangeListener(variablesListener);
    variableProvider = provider;
    if (variableProvider instanceof BRLVariableManager)
      ((BRLVariableManager)variableProvider).addChangeListener(variablesListener);
  }

  public IlrBRLVariableProvider getVariableProvider() {
    return variableProvider;
  }

  /**
   * Disposes the prediction methods.
   */
  public void disposePrediction() {
    // Clears a prepared configuration, so the next predict call builds a temporary one.
    predictionConfig = null;
  }

  /**
   * An extension to <code>IRegion</code>.
   */
  public static class Region implements IRegion {

    /**
     * Region tied to a syntax node; its offset and length start as given and can be switched to
     * the node's concrete position.
     */
    private int offset;
    private int length;
    private final IlrSyntaxTree.Node node;

    public Region(int offset, int length, IlrSyntaxTree.Node node) {
      this.offset = offset;
      this.length = length;
      this.node = node;
    }

    public int getLength() { return length; }

    public int getOffset() { return offset; }

    public IlrSyntaxTree.Node getNode() { return node; }

    /**
     * Overwrites the stored span with the node's concrete position.
     */
    public void setToConcretePosition() {
      IlrBRLSemanticContext.Position pos = node.getConcretePosition();
      offset = pos.getOffset();
      length = pos.getLength();
    }
  }

  /**
   * Returns the region corresponding to the specified node.
   */
  public Region getRegion(IlrSyntaxTree.Node node, boolean ignoreDecorator) {
    // Only nodes of the tree currently cached here get a region; any other node gives null.
    if (node.getSyntaxTree() != syntaxTree)
      return null;
    // The position comes from the parsing context, with or without decorators as asked; a missing
    // position gives null.
    IlrBRLSemanticContext.Position position = IlrBRLParsingSemanticContext.getPosition(node, ignoreDecorator);
    return position != null ? new Region(position.getOffset(), position.getLength(), node) : null;
  }

  /**
   * Returns the node whose region overlaps the specified offset, based on a syntactic level.
   */
  public IlrSyntaxTree.Node findNode(int offset) {
    return findNode(offset, false, false);
  }

  /**
   * Returns the node whose region overlaps the specified offset.
   */
  public IlrSyntaxTree.Node findNode(int offset, boolean ignoreDecorator, boolean ignoreVocabularyElement) {
    // A tree not yet parsed is parsed here synchronously; an EMPTY result gives null.
    if (syntaxTree == null)
      getSyntaxTree();
    if (syntaxTree != null && syntaxTree != EMPTY)
      return findNode(syntaxTree, offset, ignoreDecorator, ignoreVocabularyElement);
    return null;
  }

  /**
   * Returns the node whose region overlaps the specified offset.
   */
  private IlrSyntaxTree.Node findNode(IlrSyntaxTree syntaxTree, int offset, boolean ignoreDecorator, boolean ignoreVocabularyElement) {
    return IlrBRLParsingSemanticContext.findNode(syntaxTree, offset, ignoreDecorator, ignoreVocabularyElement);
  }

  /**
   * Returns the place holder.
   */
  public IlrSyntaxTree.Node getPlaceHolder(int offset) {
    IlrSyntaxTree.Node node = findNode(offset, true, false);
    if (node != null) {
      IlrSyntaxTree.Node parent = node.getSuperNode();
      // From the innermost node, climbs while the parent is a vocabulary element, so the outermost
      // vocabulary node of that chain is the one tested.
      while (parent != null && parent.isVocabularyElement()) {
        node = parent;
        parent = node.getSuperNode();
      }
      // Placeholders made by error recovery are not returned.
      if (node.isPlaceHolder() && !node.isErrorRecovery())
        return node;
    }
    return null;
  }

  /**
   * Returns the place holder region.
   */
  public IRegion getPlaceHolderRegion(int offset) {
    IlrSyntaxTree.Node node = getPlaceHolder(offset);
    if (node != null)
      return getRegion(node, true);
    return null;
  }

  /**
   * Saves the document informing the document listeners.
   */
  public void save(){
    // Listeners get the about-to-save event before doSave and the saved event after it; if doSave
    // throws, no saved event is fired.
    fireDocumentAboutToBeSaved();
    doSave();
    fireDocumentSaved();
  }

  /**
   * Performs the document saving.
   */
  protected void doSave(){
  }

  /**
   * Disposes this document.
   */
  public void dispose() {
    // Runs once; later calls do nothing.
    if (!isDisposed) {
      isDisposed = true;
      // Detaches from the variable manager so it no longer calls back into this document.
      if (variablesListener != null && variableProvider instanceof BRLVariableManager)
        ((BRLVariableManager)variableProvider).removeChangeListener(variablesListener);
      clearSyntaxTree();
      disposeEnvironment();
    }
  }

  private void disposeEnvironment() {
    if (environment != null) {
      // Removes the listener from the store before the environment reference is dropped; with no
      // environment this does nothing.
      environment.getPreferenceStore().removePropertyChangeListener(predictionPropertiesListener);
      predictionPropertiesListener = null;
      environment = null;
    }
  }

  /**
   * Selects the specified node.
   */
  public void selectNode(IlrSyntaxTree.Node node){
    // Default implementation: do nothing
  }

  /**
   * Get the edited element.
   */
  public IlrBRLElement getEditedElement() {
    // The document is its own edited element.
    return this;
  }

  /**
   * Gives access to the source provider used for the grammar valued views.
   *
   * @return a null value if the parser is not the Earley one.
   */
  public GrammarSourceProvider getGrammarProvider() {
    IlrBRLParserService parser = getParser();
    // An extension service is asked for the Earley parser of the current definition and locale; a
    // service that is itself an Earley parser is used directly; any other parser gives null.
    if (parser instanceof IlrBRLParserServiceExtension) {
      IlrBRLEarleyParser p = ((IlrBRLParserServiceExtension)parser).getParser(getDefinition(), getLocale());
      return new GrammarSourceProvider(p.getGrammar(), p.getParsingContextManager());
    } else if (parser instanceof IlrBRLEarleyParser) {
      IlrBRLEarleyParser p = (IlrBRLEarleyParser)parser;
      return new GrammarSourceProvider(p.getGrammar(), p.getParsingContextManager());
    }
    return null;
  }

  @Override
  protected void fireDocumentAboutToBeChanged(DocumentEvent event) {
    super.fireDocumentAboutToBeChanged(event);
    // Runs after the super call has notified listeners that the change is coming, and before the
    // text changes; it drops the cached tree.
    updater.init();
  }

  @Override
  protected void fireDocumentChanged(DocumentEvent event) {
    // Schedules the reparse before listeners hear of the change; SWT's timerExec must be called on
    // the UI thread, and a negative delay cancels a pending run instead of scheduling one.
    Display.getDefault().timerExec(getParsingDelay(), updater);
    super.fireDocumentChanged(event);
  }

  /**
   * Adapter through which the parser reads the text and filters from this document at parse time.
   */
  protected class ParserInput implements IlrBRLParserInput {
    public Set getCategoryFilter() { return AbstractIntelliTextDocument.this.getCategoryFilter(); }
    /**
     * Returns the current document text, which the parser reads as its source.
     */
    public String getDefinition() { return AbstractIntelliTextDocument.this.get(); }
    public IlrBRLDefinition getLanguageDefinition() { return AbstractIntelliTextDocument.this.getDefinition(); }
    public Locale getLocale() { return AbstractIntelliTextDocument.this.getLocale(); }
    public String getRootFilter() { return AbstractIntelliTextDocument.this.getRootFilter(); }
    public String getRootName() { return AbstractIntelliTextDocument.this.getRootName(); }
  }
}
