/*
 * Supplies the text, icon and foreground colour that a JFace tree viewer shows for each vocabulary
 * node: the vocabulary, the two domain groups, concepts, concept instances, and sentences, which
 * may be bare or wrapped by the tree content provider. Concept, instance and sentence text is
 * produced by verbalizing against the vocabulary held in the field, so that field must be set
 * before those labels are requested. Wrapped sentences are unwrapped before their text or icon is
 * chosen, and wrapped sentences marked inherited are the only elements given a non-default colour.
 * Icons come from static methods that can be called without a provider instance.
 */
package com.ibm.bdsl.viewer.vocui;

import com.ibm.bdsl.viewer.IntelliTextBundle;

import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrSentenceCategory;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;
import ilog.rules.vocabulary.verbalization.IlrArticle;
import ilog.rules.vocabulary.verbalization.IlrVerbalizationContext;
import ilog.rules.vocabulary.verbalization.IlrVerbalizerHelper;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class VocabularyLabelProvider extends LabelProvider implements IColorProvider
{
	public static final String CLASSNAME = "VocabularyLabelProvider";

  /**
   * Vocabulary used to verbalize concepts, instances and sentences; the no-argument constructor
   * leaves it null until setVocabulary is called.
   */
  private IlrVocabulary _vocabulary;
  
  public VocabularyLabelProvider() { this(null); }
  
  public VocabularyLabelProvider(IlrVocabulary vocabulary) {
    _vocabulary = vocabulary;
  }
  
  public IlrVocabulary getVocabulary() { return _vocabulary; }
  public void setVocabulary(IlrVocabulary vocabulary) { _vocabulary = vocabulary; }    
   
  /**
   * Dispatches on the element's runtime type. Wrapped sentences are unwrapped so they read the
   * same as bare ones, and any unrecognised type yields null.
   */
  public String getText(Object element)
  { 
    if (element instanceof IlrVocabulary)
      return getVocabularyText((IlrVocabulary)element);
    else if (element instanceof VocabularyTreeContentProvider.Domain)
      return getDomainText(((VocabularyTreeContentProvider.Domain)element).getType());
    if (element instanceof IlrConcept)
      return getConceptText((IlrConcept)element); 
    else if (element instanceof IlrConceptInstance)
      return getConceptInstanceText((IlrConceptInstance)element);      
    else if (element instanceof IlrSentence)
      return getSentenceText((IlrSentence)element);
    else if (element instanceof VocabularyTreeContentProvider.Sentence) {
    	IlrSentence sentence = ((VocabularyTreeContentProvider.Sentence)element).getSentence();
      return getSentenceText(sentence);
    }
    else    
      return null;
  }
  
  /**
   * Any type value other than BASIC, USER included, gets the user-domain label from the resource
   * bundle.
   */
  private String getDomainText(int type) {
    return type==VocabularyTreeContentProvider.Domain.BASIC ?
      IntelliTextBundle.getDefault().getString("VocabularyLabelProvider.BasicDomain.label") :
      IntelliTextBundle.getDefault().getString("VocabularyLabelProvider.UserDomain.label");  
  }

  protected String getVocabularyText(IlrVocabulary voc) {
    return "Vocabulary";
  }
  
  /**
   * A concept with no parents, or whose only parent is the object concept, shows just its own
   * verbalization. Otherwise the non-object parents are appended in parentheses, e.g. parents A
   * and B give "X (<Is label> a A, <Is label> a B)".
   */
  protected String getConceptText(IlrConcept concept) {
    String conceptText = IlrVerbalizerHelper.verbalize(concept, _vocabulary);
    List parents = _vocabulary.getParentConcepts(concept);
    String res;
    
    if (parents==null || parents.size()==0)
      res = conceptText;
    else if (parents.size()==1 && isObjectConcept((IlrConcept)parents.get(0)))
      res = conceptText;
    else {
      StringBuffer buf = new StringBuffer(conceptText);
      buf.append(" (");
      // Tracks whether a separator is due, so ", " goes only between written parents; object
      // concepts skipped by the loop add no separator.
      boolean first = true;
      
      for (Iterator i = parents.iterator(); i.hasNext();) {
        IlrConcept parent = (IlrConcept)i.next();
        
        if (isObjectConcept(parent))
          continue;
          
        if (first)
          first = false;
        else buf.append(", ");
        
        // Each parent gets a new context set to the indefinite article, so parents read as "a A"
        // rather than with the default article.
        IlrVerbalizationContext ctx = new IlrVerbalizationContext(_vocabulary);
        ctx.setArticle(IlrArticle.INDEFINITE_ARTICLE);
        
        // Proxy parents are not verbalized; their identifier is shown in angle brackets instead.
        String parentText = parent.isProxy() ? "<"+parent.getIdentifier()+">" : IlrVerbalizerHelper.verbalize(parent, ctx);
          
        buf.append(IntelliTextBundle.getDefault().getString("VocabularyLabelProvider.Is.label"))  //$NON-NLS-1$
           .append(' ')
           .append(parentText);          
      }
      
      buf.append(')');
      
      res = buf.toString();
    }
    
    return res;
  }
  
  private boolean isObjectConcept(IlrConcept c) {
    return IlrVocabularyHelper.isObject(c);
  }

  /**
   * Sentence text is the vocabulary helper's rendering of the sentence against the held
   * vocabulary.
   */
  protected String getSentenceText(IlrSentence sentence) {
    StringBuffer buf = new StringBuffer(IlrVocabularyHelper.toString(_vocabulary, sentence));   
    return buf.toString();
  }
  
  /**
   * Produces the instance's verbalization followed by its concept's verbalization in parentheses,
   * e.g. "instanceText (conceptText)".
   */
  protected String getConceptInstanceText(IlrConceptInstance conceptInstance) {
    StringBuffer buff = new StringBuffer();
    buff.append(IlrVerbalizerHelper.verbalize(conceptInstance, _vocabulary));
    buff.append(" (").append(IlrVerbalizerHelper.verbalize(_vocabulary.getConcept(conceptInstance), _vocabulary)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
    return buff.toString();
  }
  
  /**
   * Domains get their own icon. Wrapped sentences are unwrapped so they share icons with bare
   * sentences, and everything else goes to the static type lookup.
   */
  public Image getImage(Object element)
  {
		Object vocElt = element;
		
		if (element instanceof VocabularyTreeContentProvider.Domain)
			return getDomainImage((VocabularyTreeContentProvider.Domain)element);
		else if (element instanceof VocabularyTreeContentProvider.Sentence)
			vocElt = ((VocabularyTreeContentProvider.Sentence)element).getSentence(); 
    
    return getVocabularyElementImage(vocElt);  
  }

  /**
   * Static mapping from vocabulary element type to icon; returns null for any other type.
   */
  public static Image getVocabularyElementImage(Object element) {

	if (element instanceof IlrVocabulary)
		return getVocabularyImage((IlrVocabulary) element);
	else if (element instanceof IlrConcept)
		return getConceptImage((IlrConcept) element);
	else if (element instanceof IlrConceptInstance)
		return getConceptInstanceImage((IlrConceptInstance) element);
	else if (element instanceof IlrSentence)
		return getSentenceImage((IlrSentence) element);
	else
		return null;
  }

  public static Image getDomainImage(VocabularyTreeContentProvider.Domain domain)
  {
  	return VocabularyUIImages.DOMAIN_IMG;
  }
  
  public static Image getConceptInstanceImage(IlrConceptInstance instance)
  {
  	return 	VocabularyUIImages.CONCEPT_INSTANCE_IMG;
  }
  
  /**
   * The predicate test runs before the category checks, so a predicate sentence gets the predicate
   * icon whatever its category. Action, predicate-setter, collection add and collection remove
   * share the action icon; navigation and any unmatched category share the navigation icon.
   */
  public static Image getSentenceImage(IlrSentence sentence)
  {
    if (IlrVocabularyHelper.isPredicateSentence(sentence.getVocabulary(), sentence))
      return VocabularyUIImages.SENTENCE_PRED_IMG;    
    else if (sentence.getCategory() == IlrSentenceCategory.NAVIGATION_LITERAL)
      return VocabularyUIImages.SENTENCE_NAV_IMG;     
    else if (sentence.getCategory() == IlrSentenceCategory.GETTER_LITERAL)
       return VocabularyUIImages.SENTENCE_GETTER_IMG;
    else if (sentence.getCategory() == IlrSentenceCategory.SETTER_LITERAL)   
      return VocabularyUIImages.SENTENCE_SETTER_IMG;
    else if (sentence.getCategory() == IlrSentenceCategory.OPERATOR_LITERAL)
      return VocabularyUIImages.SENTENCE_OP_IMG;
    else if (sentence.getCategory() == IlrSentenceCategory.ACTION_LITERAL)
      return VocabularyUIImages.SENTENCE_ACT_IMG;
    else if (sentence.getCategory()==IlrSentenceCategory.PREDICATE_SETTER_LITERAL)
    	return VocabularyUIImages.SENTENCE_ACT_IMG;
    else if (sentence.getCategory() == IlrSentenceCategory.COLLECTION_ADD_LITERAL ||
    		sentence.getCategory() == IlrSentenceCategory.COLLECTION_REMOVE_LITERAL)
    	return VocabularyUIImages.SENTENCE_ACT_IMG;
    else
      return VocabularyUIImages.SENTENCE_NAV_IMG;
  }  
  
  public static Image getConceptImage(IlrConcept concept)
  {
  	return VocabularyUIImages.CONCEPT_IMG;
  }
  
  public static Image getVocabularyImage(IlrVocabulary voc)
  {
  	return VocabularyUIImages.VOC_IMG;
  }
  
  /**
   * Only inherited sentence wrappers, which the content provider collects from parent concepts,
   * are drawn dark gray. System colours belong to the display, so nothing is disposed here, and
   * null keeps the viewer's default colour.
   */
  public Color getForeground(Object element) {
    if (element instanceof VocabularyTreeContentProvider.Sentence && 
        ((VocabularyTreeContentProvider.Sentence)element).isInherited()) {
      Display display = Display.getDefault();
      return display.getSystemColor(SWT.COLOR_DARK_GRAY);
    }

  return null;
  }

  public Color getBackground(Object element) {
    return null;
  }

}
