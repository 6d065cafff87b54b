/*
 * A completion proposal for a value prediction that can route its insertion through a value
 * editor. Until editWithValueEditor supplies the viewer, wrapper and editor, apply,
 * getCursorPosition and getSelection behave like the base PredictionProposal. Once an editor is
 * set, apply installs the wrapper on the viewer's document. It then either opens the custom editor
 * over the replacement range or lets the wrapper write the value and select the result. getImage
 * picks the icon from the prediction's domain value or target concept.
 */
package com.ibm.bdsl.viewer.contentassist;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.value.ValueEditorWrapper;
import com.ibm.bdsl.viewer.vocui.VocabularyUIImages;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.parsing.IlrBRLParsingGenerator;
import ilog.rules.brl.parsing.parser.prediction.IlrParserPrediction;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.value.editor.IlrValueEditor;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class ValuePredictionProposal extends PredictionProposal
{
   /**
    * Shadows the inherited viewer and is set only by editWithValueEditor, which is why getImage
    * reads super.viewer instead.
    */
   private IntelliTextSourceViewer viewer;
   private ValueEditorWrapper valueEditorWrapper;
   private IlrValueEditor valueEditor;
        
   public ValuePredictionProposal(IlrParserPrediction prediction, int replacementOffset, int replacementLength, IntelliTextSourceViewer viewer)
   {
      super(prediction, replacementOffset, replacementLength, viewer);
   }
   
   public void editWithValueEditor(IntelliTextSourceViewer viewer, ValueEditorWrapper valueEditorWrapper, IlrValueEditor valueEditor)
   {
      this.viewer = viewer;
      this.valueEditorWrapper = valueEditorWrapper;
      this.valueEditor = valueEditor;
   }
   
   public void apply(IDocument document)
   {
      // The editor path dereferences viewer, which is null unless editWithValueEditor has run.
      if (valueEditor != null)
      {
         IlrBRLRuleEditingContext context = (IlrBRLRuleEditingContext)viewer.getDocument();
         valueEditorWrapper.install(context, valueEditor, (IlrSyntaxTree.Node)prediction.getProperty("PredictedNode"));
 
       
         if (valueEditorWrapper.supportsCustomEditor())
            viewer.editValue(valueEditorWrapper, replacementOffset, replacementLength);
         else
         {
            Point sel = valueEditorWrapper.apply(document, replacementOffset, replacementLength);
            // The wrapper is uninstalled right after a direct apply; in the custom editor branch
            // it is not uninstalled here.
            valueEditorWrapper.uninstall();
            viewer.selectAndReveal(sel.x, sel.y);
         }
      }
      else
         super.apply(document);
   }
   
   protected int getCursorPosition()
   {
      // With a value editor the cursor position is reported as 0, leaving caret placement to the
      // wrapper's selection.
      return valueEditor == null ? super.getCursorPosition() : 0;
   }
   
   public Point getSelection(IDocument document)
   {
      Point res = super.getSelection(document);
      // Once a wrapper is set, it may replace the base selection computed for the inserted text.
      return valueEditorWrapper != null ? valueEditorWrapper.getSelection(document, res) : res;
   }
   
   /* (non-Javadoc)
    * @see com.ibm.bdsl.viewer.contentassist.PredictionProposal#getImage()
    */
   public Image getImage()
   {
       IntelliTextSourceViewer viewer = super.viewer;
       // Domain values get their own icon; any other prediction is drawn from its TARGET concept.
       IlrConceptInstance domainValue = (IlrConceptInstance)prediction.getProperty(IlrBRLParsingGenerator.DOMAIN_VALUE);
       if (domainValue != null)
           return VocabularyUIImages.getDomainValueImage(domainValue, ((AbstractIntelliTextDocument)viewer.getDocument()).getVocabulary(), viewer.getEnvironment(),true);
       else
           return VocabularyUIImages.getValueImage((IlrConcept)prediction.getProperty(IlrBRLParsingGenerator.TARGET), ((AbstractIntelliTextDocument)viewer.getDocument()).getVocabulary(), viewer.getEnvironment(), true); 
   }

}
