package com.ibm.bdsl.viewer.contentassist;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;
import com.ibm.bdsl.viewer.source.AbstractInformationControl;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.structure.StructureEditorWrapper;
import com.ibm.bdsl.viewer.value.ValueEditorWrapper;
import com.ibm.rules.bidi.IlrBidiUtil;

import ilog.rules.brl.brldf.IlrBRLGrammar;
import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.IlrBRLPredictions;
import ilog.rules.brl.parsing.parser.prediction.IlrAbstractParserPrediction;
import ilog.rules.brl.parsing.parser.prediction.IlrParserPrediction;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.structure.editor.IlrSentenceEditor;
import ilog.rules.brl.structure.editor.IlrStructureEditor;
import ilog.rules.brl.structure.editor.IlrStructureEditorFactory;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;
import ilog.rules.brl.value.editor.IlrValueEditor;
import ilog.rules.brl.value.editor.IlrValueEditorFactory;
import ilog.rules.shared.util.IlrAssert;
import ilog.rules.vocabulary.model.IlrSentence;

import java.util.Iterator;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * InformationControl used to show the code completion proposals and handle the selected proposal in a tree.
 */
public class TreeCompletionInformationControl extends AbstractInformationControl {
   
  /** Completion browser. */
  private TreeCompletionBrowser completionBrowser;
  /** Property listener */
  private final IPropertyChangeListener propertyListener;
   
  /** Predictions that have been computed with specified prefix start */
  private final IlrBRLPredictions predictions;
  /**
	 * Predictions that have been computed at the caret position, without the prefix
	 */
  private final IlrBRLPredictions unfilteredPredictions;
  
  /** Prefix buffer. */
  private final StringBuffer prefixBuffer;
  /** Prefix of all the current predictions */
  private String prefix;
  /** True if whitespaces are significant and changes according to the property flag */
  private boolean significantWhitespaces;
	/** Shall we use predictions that can be accepted as is */
	private boolean unfilteredPredictionsEnabled;
   
  /** Editor wrapper for the proposal */
  private ValueEditorWrapper valueEditorWrapper;
  /** Structure editor wrapper for the proposal */
  private StructureEditorWrapper structureEditorWrapper;
   
  /** Constructor. */
  public TreeCompletionInformationControl(IntelliTextSourceViewer sourceViewer) {
    super(sourceViewer);
   
    // Two prediction sets are kept apart: the prefix-based set is what the tree shows, while the
    // caret-based set is only a scratch buffer whose code-like entries are moved into the first.
    predictions = new IlrBRLPredictions();
    unfilteredPredictions = new IlrBRLPredictions();
		predictions.setMergeProposal(false);
		predictions.setSortProposal(false);
    prefixBuffer = new StringBuffer();
   
    final IPreferenceStore preferenceStore = sourceViewer.getEnvironment().getPreferenceStore();
    significantWhitespaces = preferenceStore.getBoolean(IntelliTextPreferences.COMPLETION_SIGNIFICANT_WITHSPACES);
		unfilteredPredictionsEnabled = preferenceStore.getBoolean(IntelliTextPreferences.COMPLETION_UNFILTERED_PREDICTIONS);
   
    propertyListener = new IPropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent event)
        {
          if (IntelliTextPreferences.COMPLETION_SIGNIFICANT_WITHSPACES.equals(event.getProperty()))
            significantWhitespaces = preferenceStore.getBoolean(IntelliTextPreferences.COMPLETION_SIGNIFICANT_WITHSPACES);
					else if (IntelliTextPreferences.COMPLETION_UNFILTERED_PREDICTIONS.equals(event.getProperty()))
						unfilteredPredictionsEnabled = preferenceStore.getBoolean(IntelliTextPreferences.COMPLETION_UNFILTERED_PREDICTIONS);
        }
      };
      
    preferenceStore.addPropertyChangeListener(propertyListener);
  }
   
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#createClientControl(org.eclipse.swt.widgets.Composite)
   */
  protected Control createClientControl(Composite parent) {
     // Choose the text direction style according to the locale
    int style = IlrBidiUtil.isBidiLocale()
      ? SWT.RIGHT_TO_LEFT
      : SWT.NONE;
    completionBrowser = new TreeCompletionBrowser(((AbstractIntelliTextDocument)sourceViewer.getDocument()).getVocabulary(), parent, style, sourceViewer.getEnvironment()) {
        protected boolean acceptPrediction(IlrParserPrediction prediction)
        {
          // Filters proposals against the prefix typed before the caret. Unfiltered predictions
          // and an empty prefix always pass.
          final int prefixLength = TreeCompletionInformationControl.this.prefix.length();
         
          if (prefixLength > 0 && !prediction.isUnfiltered()) {
            final String text = prediction.getProposal();
            
            int start = 0;
            // Leading whitespace of the proposal is skipped before matching. A proposal made only
            // of whitespace would run past its end and throw.
            while (Character.isWhitespace(text.charAt(start)))
              start++;
           
            // A proposal equal to the prefix is rejected, since it would insert nothing. Unless
            // whitespace is significant, the character right after the prefix must not be
            // whitespace; with prefix "age" this keeps "ages" and drops "age of".
            if (text.startsWith(TreeCompletionInformationControl.this.prefix, start))
              return text.length() - start != prefixLength && 
                     (significantWhitespaces || !Character.isWhitespace(text.charAt(start + prefixLength))); 
            else
              return false;
          }
          else
            return true;
        }
         
        protected void close()
        {
          TreeCompletionInformationControl.this.dispose();
        }
         
        protected void selectElement()
        {
          final Object elem = getSelectedElement();
          if (elem instanceof TreeCompletionBrowser.PredictionNode)
          {
            final TreeCompletionBrowser.PredictionNode node = (TreeCompletionBrowser.PredictionNode)elem;
            final IlrParserPrediction prediction = node.getPrediction();
            try{
              String code = prediction.getProposal();
              if (prediction.isCompletable())
              {
                IlrParserPrediction completion = prediction.getPredictionCompletion();
                if (completion != null)
                	code += ' ' + completion.getProposal();
              }
              
              // check if we need to remove some prefix
              final int prefixLength = prediction.isUnfiltered() ? 0 : TreeCompletionInformationControl.this.prefix.length();
              if (prefixLength > 0)
                code = code.substring(prefixLength);
            
              if (code != null)
              {
				// Content assist reopens only when neither a custom value editor nor a structure
				// editor takes over the edit; both branches clear this flag.
				boolean restart = prediction.mustRestartContentAssist();
                AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument)sourceViewer.getDocument();
                // get the selection range
                final Point selection = sourceViewer.getSelectedRange();
              
                IlrValueEditor valueEditor = null;
                String valueEditorProp = (String)prediction.getProperty("valueEditor"); 
                if (valueEditorProp != null)
                {
                  IlrValueDescriptor valueDescriptor = (IlrValueDescriptor) prediction.getProperty("valueDescriptor");
                  valueEditor = getValueEditor(valueEditorProp, valueDescriptor);
                }
              
                if (valueEditor != null)
                {
                  // no matter whether the value editor has a custom editor or not,
                  // let the wrapper apply the right strategy:
                  ValueEditorWrapper valueEditorWrapper = getValueEditorWrapper();
                  valueEditorWrapper.install(doc, valueEditor, (IlrSyntaxTree.Node)prediction.getProperty("PredictedNode"));
					if(valueEditorWrapper.supportsCustomEditor())
					{
					  restart=false;
					  sourceViewer.editValue(valueEditorWrapper, selection.x, selection.y);
					}
				  else
					{
					  Point sel = valueEditorWrapper.apply(doc, selection.x, selection.y);
					  valueEditorWrapper.uninstall();
					  sourceViewer.selectAndReveal(sel.x, sel.y);
					}
                }
            	else 
                {
            	  IlrStructureEditor structureEditor = null;
            	  // A structure editor is looked up only when the node has children, so no
            	  // prediction is built for an editor with nothing to show.
            	  if (node.hasStructureEditor()) // check whether the node has at least one child to avoid sending useless parser prediction
            		structureEditor = getStructureEditor(prediction);
            	  if(structureEditor != null)
            	  {
            		restart=false;
            	    StructureEditorWrapper editorWrapper = getStructureEditorWrapper();
            		editorWrapper.install(doc, structureEditor, (IlrSyntaxTree.Node)prediction.getProperty("PredictedNode"));
					sourceViewer.editStructure(editorWrapper, selection.x, selection.y);
                  }
				  else
				  {
					// replace code in the document
					doc.replace(selection.x, selection.y, code + ' ' );
                  }
                }
				
                if(restart)
				{
                  if(prediction.isTemplateModeEnabled())
                  {
					// Template mode needs a "<...>" placeholder in the code; the asserts fail
					// otherwise. For code "is <a number>" at offset 10, the selection spans
					// 13..25, set backwards so the caret sits at the start.
					final int begin = code.indexOf('<');
					IlrAssert.isTrue(begin >= 0);
					final int end = code.indexOf('>', begin + 1);
					IlrAssert.isTrue(end > begin);
					final int length = (end - begin) + 1;
					final int offset = selection.x + begin;

					sourceViewer.setSelectedRange(offset + length, -length);
					sourceViewer.revealRange(offset, length);
					// restart the content assist once the current event is handled
					sourceViewer.getTextWidget().getDisplay().asyncExec(new Runnable() {
						public void run() 
                        {
						  if (sourceViewer.canDoOperation(IntelliTextSourceViewer.CONTENTASSIST_PROPOSALS_RESTART))
							  sourceViewer.doOperation(IntelliTextSourceViewer.CONTENTASSIST_PROPOSALS_RESTART);
						}
					});
                  }
				  else
				  {
					// The +1 accounts for the space appended after the code, so the caret lands
					// after it.
					final int selectionEnd = selection.x + code.length() + 1;

					sourceViewer.setSelectedRange(selectionEnd, 0);
					sourceViewer.revealRange(selection.x, selectionEnd - selection.x);
					sourceViewer.getTextWidget().getDisplay().asyncExec(new Runnable() {
						public void run() 
                        {
						  if (sourceViewer.canDoOperation(IntelliTextSourceViewer.CONTENTASSIST_PROPOSALS_RESTART))
							  sourceViewer.doOperation(IntelliTextSourceViewer.CONTENTASSIST_PROPOSALS_RESTART);
						}
					});
                  }
				} 
				else
				{
          // The prediction's selection, relative to the insertion start, is selected backwards
          // from its end; without one the caret goes after the code and the space that follows it.
          IlrBRLSemanticContext.Position sel = prediction.getSelection();
          Point res;
          if (sel != null)
          	res = new Point(sel.getOffset(), sel.getLength());
          else
          	res = new Point(code.length() + 1, 0);
					sourceViewer.setSelectedRange(selection.x+res.x + res.y, -res.y);
					sourceViewer.revealRange(selection.x+res.x, res.y);
				}
              }
            }
            catch(Exception ex){
              IntelliTextBundle.getDefault().log(ex);
            }
            finally{
              // The popup is always disposed, even when applying the proposal failed and was only
              // logged.
              close();
            }
          }
        }
      };
    
    return completionBrowser;
  }
   
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#configureForegroundAndBackground(org.eclipse.swt.widgets.Control)
   */
  protected void configureForegroundAndBackground(Control client) {
  }
   
  /**
   * Returns the value editor for the given key and descriptor.
   * 
   * @param key
   * @param valueDescriptor
   * @return the value editor for the given key and descriptor.
   */
  protected IlrValueEditor getValueEditor(String key, IlrValueDescriptor valueDescriptor)
  {
    return IlrValueEditorFactory.findValueEditor(key, valueDescriptor, getClassLoader(), IlrValueEditorFactory.UIPlatform.SWT);
  }
   
  /**
   * Returns the class loader.
   * 
   * @return the class loader.
   */
  protected ClassLoader getClassLoader()
  {
    AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument)sourceViewer.getDocument();
    // IMPORTANT : use this doc to build a classloader
    return doc.getDefinition().getClassLoader();   
  }
   
  /**
   * Returns a unique instance of the value editor.
   * 
   * @return a unique instance of the value editor.
   */
  protected ValueEditorWrapper getValueEditorWrapper()
  {
    // XXX For now we can only use a single perpetual instance
    if (valueEditorWrapper == null)
      valueEditorWrapper = new ValueEditorWrapper();
    return valueEditorWrapper;
  }
  
  protected StructureEditorWrapper getStructureEditorWrapper()
  {
	  // XXX a single perpetual instance for now
	  if (structureEditorWrapper == null)
		  structureEditorWrapper = new StructureEditorWrapper();
	  return structureEditorWrapper;
  }
   
  /**
   * Sets the information to display. Predictions are only computed when the information
   * is the default partition content type.
   * 
   * @param information the partition content type, IDocument.DEFAULT_CONTENT_TYPE for the predictions.
   */
  public void setInformation(String information) {
    // Reference comparison: only the DEFAULT_CONTENT_TYPE constant itself triggers prediction.
    if (information == IDocument.DEFAULT_CONTENT_TYPE) {
      AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument)sourceViewer.getDocument();
      // get the cursor position
      int caretOffset = sourceViewer.getTextWidget().getSelectionRange().x;
      // collect the text at the left of the caret (without spaces)
   	  prefixBuffer.setLength(0);
   	    
   	  // Walks left from the caret until a completion delimiter or the document start, collecting
   	  // characters in reverse; they are reversed again after the loop.
   	  for (int offset = caretOffset - 1; offset >= 0; offset--)
   	  {
   		try{
   		  char c = doc.getChar(offset);
   		  if(PredictionProcessor.isCompletionDelimiter(c, doc.getDefinitionHelper()))
   			break;
   		  prefixBuffer.append(doc.getChar(offset));
   		}
   		catch(BadLocationException ex){
   		  break;
   		}
   	  }
   	  
   	  prefixBuffer.reverse();
   	  prefix = prefixBuffer.toString();
   	  
      // get the predictions
      predictions.clear();
      int prefixLength = prefix.length();
      // Predictions are requested at the start of the prefix, so the parser proposes what may
      // follow the text before it; the prefix then filters them in acceptPrediction.
      final int offset = caretOffset - prefixLength;

	  
	  // get predictions starting before the prefix
      doc.predict(offset, predictions);
      
	  if (prefixLength > 0 && unfilteredPredictionsEnabled)
	  {
		boolean canPredict = true;
		
		// unfiltered predictions are only computed if the caret is followed
		// by a delimiter or by the end of the document
		if (caretOffset < doc.getLength())
		{
		  try {
			  char next = doc.getChar(caretOffset);
			  canPredict = PredictionProcessor.isCompletionDelimiter(next, doc.getDefinitionHelper());
		  }
		  catch(BadLocationException ex) {}
		  
		}
		
		// get predictions without any prefix and starting at the current position
		if (canPredict){
		  doc.predict(caretOffset, unfilteredPredictions);
		}
		
		// append any other prediction that is marked as unfiltered, based on its type
		if (unfilteredPredictions.size() > 0)
		{
		  Iterator iterator = unfilteredPredictions.iterator();
		  while(iterator.hasNext())
		  {
			IlrAbstractParserPrediction proposal = (IlrAbstractParserPrediction)iterator.next();
			
			// only code like predictions are shown
			if (proposal.isCodeLike())
			{
			  // Marking them unfiltered makes acceptPrediction keep them and selectElement insert
			  // them whole.
			  proposal.setUnfiltered();
			  predictions.add(proposal);
			}
		  }
		  // Cleared so the next call does not start with stale entries in the scratch set.
		  unfilteredPredictions.clear();
		}
      }
      
      // The tree is refreshed only for the default content type; other types leave the previous
      // input shown.
      completionBrowser.setInput(predictions);
    }
  }
   
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#dispose()
   */
  public void dispose() {
    // The listener was added in the constructor; removing it here keeps the preference store from
    // holding this control after it is gone.
    sourceViewer.getEnvironment().getPreferenceStore().removePropertyChangeListener(propertyListener);
    predictions.clear();
    super.dispose();
  }
   
  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.source.AbstractInformationControl#widgetDisposed(org.eclipse.swt.events.DisposeEvent)
   */
  public void widgetDisposed(DisposeEvent e) {
    // Dropped when the widget dies, so later code must not assume the browser exists.
    completionBrowser = null;
    super.widgetDisposed(e);
  }
  
  /**
   * Returns the structure editor for the code assist element
   * @param proposal the proposal
   * @return an IlrStructureEditor instance of any, null otherwise
   */
  IlrStructureEditor getStructureEditor(IlrParserPrediction proposal)
  {
	Object editor = null;
	if (proposal.isSentence())
    {
	  String sentenceEditorKey = (String)proposal.getProperty("sentenceEditor");
      if (sentenceEditorKey != null) {
        editor = getSentenceEditor(sentenceEditorKey,
            (String)proposal.getProperty(IlrBRLParsingGenerator.NODE_TYPE),
            (IlrSentence)proposal.getProperty(IlrBRLParsingGenerator.SENTENCE));
      }
    }
    else
    {
      IlrBRLGrammar.Node grmNode = (IlrBRLGrammar.Node) proposal.getProperty(IlrBRLParsingGenerator.GRAMMAR_NODE);
      if (grmNode != null) {
        String structureEditorKey = (String)proposal.getProperty("structureEditor");
        if (structureEditorKey != null) {
          editor = getStructureEditor(structureEditorKey, grmNode.getType());
        }
      }
    }
	// The cast is valid because a sentence editor is returned through the same structure-editor
	// type; the result is null when no key or grammar node is present.
	return (IlrStructureEditor)editor;
  }
  
  IlrStructureEditor getStructureEditor(String key, String nodeType)
  {
	return IlrStructureEditorFactory.findStructureEditor(key, nodeType, getClassLoader());
  }
  
  IlrSentenceEditor getSentenceEditor(String key, String nodeType, IlrSentence sentence)
  {
	return IlrStructureEditorFactory.findSentenceEditor(key, nodeType, sentence, getClassLoader());
  }
}
