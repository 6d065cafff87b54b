package com.ibm.bdsl.viewer.vocui;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.IntelliTextEnvironment;

import ilog.rules.brl.brldf.IlrBRLVariable;
import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrSentenceCategory;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.IlrVocabularyElement;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import org.eclipse.swt.graphics.Image;

/**
 * Cache of icons used in the vocabulary UI.
 */
public class VocabularyUIImages {
  
  // String identifiers of Vocabulary images
  private static final String FAMILY_ICON             = "Family.Icon";
  private static final String FAMILY_VALUE_ICON       = "Family.Value.Icon";
  private static final String FAMILY_DOMAINVALUE_ICON = "Family.DomainValue.Icon";
  private static final String FAMILY_VARIABLE_ICON    = "Family.Variable.Icon";

  /**
   * These images are fetched once, when the class initializes, from the shared bundle instance.
   * Each field holds whatever the bundle returns for its outline key.
   */
  public static final Image VOC_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/voc");

  public static final Image CONCEPT_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/concept");

  public static final Image CONCEPT_INSTANCE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/instance");    

  public static final Image DOMAIN_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/domain");

  public static final Image SENTENCE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/sentence");
  
  public static final Image SENTENCE_PRED_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/sentencepred");  

  /**
   * This uses the same resource key as SENTENCE_IMG, so navigation and plain sentences look
   * identical.
   */
  public static final Image SENTENCE_NAV_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/sentence");

  public static final Image SENTENCE_OP_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/sentenceop");
  
  public static final Image SENTENCE_ACT_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/sentenceact");
  
  public static final Image SENTENCE_GETTER_IMG =
    IntelliTextBundle.getDefault().getImage("outline/sentencegetter");

  public static final Image SENTENCE_SETTER_IMG =
    IntelliTextBundle.getDefault().getImage("outline/sentencesetter");
  
  public static final Image SENTENCE_SIMPLIFIED_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/sentencesimplified");

  public static final Image VALUE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/value");

  public static final Image VARIABLE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/variable");

  public static final Image AUTOMATIC_VARIABLE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/automaticVariable");
  
  public static final Image IMPLICIT_VARIABLE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/implicitVariable");

  public static final Image TEXT_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/text");
  
  public static final Image TEXT_EDITABLE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/text_wiz");
  
  public static final Image TEMPLATE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/template");
  
  public static final Image TEMPLATE_EDITABLE_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/template_wiz"); 
  
  public static final Image PLACEHOLDER_IMG = 
    IntelliTextBundle.getDefault().getImage("outline/placeHolder");
  
  // Vocabulary, Concept, Concept Instance, Domain, Sentence and Value
  
  /**
   * Returns an Image representing a BOM.
   */
  public static Image getVocabularyImage() { 
    return VOC_IMG; 
  }
  
  /**
   * Returns an Image representing a BOM concept.
   */
  public static Image getConceptImage() { 
    return CONCEPT_IMG; 
  }
  
  /**
   * Returns an Image representing a BOM sentence.
   */
  public static Image getSentenceImage() { 
    return SENTENCE_IMG; 
  }
  
  /**
   * Returns an Image representing a BOM sentence of type 
   * [the Concept] has a <property>.
   */
  public static Image getSentencePredImage() { 
    return SENTENCE_PRED_IMG; 
  }  
  
  /**
   * Returns an Image representing a BOM navigation sentence.
   */
  public static Image getSentenceNavImage() { 
    return SENTENCE_NAV_IMG; 
  }  
  
  /**
   * Returns an Image for a given BOM simplified sentence.
   */
  public static Image getSentenceSimplifiedImage() { 
    return SENTENCE_SIMPLIFIED_IMG; 
  }
  
  /**
   * Returns an Image representing a BOM operator sentence.
   */
  public static Image getSentenceOpImage() { 
    return SENTENCE_OP_IMG; 
  }
  
  /**
   * Returns an Image representing a BOM action sentence.
   */
  public static Image getSentenceActImage() { 
    return SENTENCE_ACT_IMG; 
  }
  
  /**
   * Returns an Image representing an instance of a BOM concept.
   */
  public static Image getConceptInstanceImage() { 
    return CONCEPT_INSTANCE_IMG; 
  }
  
  /**
   * Returns an Image representing a BOM getter sentence.
   */
  public static Image getSentenceGetterImage() {
    return SENTENCE_GETTER_IMG;
  }  

  /**
   * Returns an Image representing a BOM setter sentence.
   */
  public static Image getSentenceSetterImage() {
    return SENTENCE_SETTER_IMG;
  }  
  
  /**
   * Returns an Image representing an Enumerated domain in a BOM.
   */
  public static Image getDomainImage() { 
    return DOMAIN_IMG; 
  } 

  /**
   * Returns the Image to display the Vocabulary element pointed by the 
   * specified <code>target</code> variable.
   * If no image representing <code>target</code> can be found in the 
   * <code>voc</code> vocabulary, this method returns a default image
   * representing a BOM concept if <code>defImg</code> is set to 
   * <code>true</code> and it returns <code>null</code> otherwise.
   */
  public static Image getTargetImage(IlrConcept target, IlrVocabulary voc, IntelliTextEnvironment env, 
                                     boolean defImg) {
    // A target with no Family.Icon property falls back to the concept icon only when defImg is
    // set; otherwise the caller receives null.
    Image res = getVocabularyElementImage(target, voc, env);
    if(res == null && defImg) {
      res = getConceptImage();
    }
    return res;
  }
  
  /**
   * Returns the Image to display the Vocabulary value pointed by the 
   * specified <code>val</code> variable.
   * If no image representing <code>val</code> can be found in the 
   * <code>voc</code> vocabulary, this method returns a default image
   * representing a BOM value if <code>defImg</code> is set to 
   * <code>true</code> and it returns <code>null</code> otherwise.
   */
  public static Image getValueImage(IlrConcept val, IlrVocabulary voc, IntelliTextEnvironment env, 
                                    boolean defImg) {
    // Values are looked up under Family.Value.Icon on the concept itself, not Family.Icon, so a
    // concept can have a separate icon for its values.
    Image res = getVocabularyElementImage(val, FAMILY_VALUE_ICON, voc, env);
    if(res == null && defImg) {
      res = getValueImage();
    }
    return res;
  } 
  
  /**
   * Returns the Image to display the Vocabulary domain value pointed by 
   * the specified <code>dval</code> variable.
   * If no image representing <code>dval</code> can be found in the 
   * <code>voc</code> vocabulary, this method returns a default image
   * representing a BOM domain value if <code>defImg</code> is set to 
   * <code>true</code> and it returns <code>null</code> otherwise.
   */
  public static Image getDomainValueImage(IlrConceptInstance dval, IlrVocabulary voc, 
                                          IntelliTextEnvironment env, boolean defImg) {
    Image res = getVocabularyElementImage(dval, voc, env);
    // A custom icon on the domain value itself wins; only then is the owning concept's
    // Family.DomainValue.Icon property consulted, so one concept can give all its domain values a
    // shared icon.
    if(res == null) {
      // This call dereferences voc, so voc must be non-null here, unlike the other lookups where
      // voc is only passed along unused. If the concept is null, the lookup yields null and the
      // default step below decides.
      res = getVocabularyElementImage(voc.getConcept(dval), FAMILY_DOMAINVALUE_ICON, voc, env);
    }
    if(res == null && defImg) {
      res = getConceptInstanceImage();
    }
    return res;
  } 
  
  /**
   * Returns the Image to display the Vocabulary sentence pointed by 
   * the specified <code>sent</code> variable.
   * If no image representing <code>sent</code> can be found in the 
   * <code>voc</code> vocabulary, this method returns a default image
   * representing a BOM sentence if <code>defImg</code> is set to 
   * <code>true</code> and it returns <code>null</code> otherwise.
   */
  public static Image getSentenceImage(IlrSentence sent, IlrVocabulary voc, 
                                       IntelliTextEnvironment env, boolean defImg) {
    Image res = getVocabularyElementImage(sent, voc, env);
    if(res == null && defImg) {
      // The fallback chooses an icon by sentence kind and can still be null for categories it does
      // not list.
      res = getSentenceImage(sent, voc);
    }
    return res;
  }
  
  /**
   * Returns the default Image to display the Vocabulary sentence pointed by 
   * the specified <code>sent</code> variable.
   */  
  public static Image getSentenceImage(IlrSentence sent, IlrVocabulary voc) {
    // Predicate Sentence
		if(IlrVocabularyHelper.isPredicateSentence(voc, sent)) {
		  return getSentencePredImage();
		}
		
		// Navigation Sentence
		if(sent.getCategory() == IlrSentenceCategory.NAVIGATION_LITERAL || 
        sent.getCategory() == IlrSentenceCategory.MULTIPLE_LITERAL) {
		  return getSentenceNavImage();
		}
		
		// Getter Sentence
    if(sent.getCategory() == IlrSentenceCategory.GETTER_LITERAL) {
      return getSentenceGetterImage();
    }
    
    // Setter Sentence
    if(sent.getCategory() == IlrSentenceCategory.SETTER_LITERAL || 
       sent.getCategory() == IlrSentenceCategory.CLEARER_LITERAL) {
      return getSentenceSetterImage();
    }
    
    // Simplified Sentence
    else if(sent.getCategory() == IlrSentenceCategory.SIMPLIFIED_LITERAL) {
      return getSentenceSimplifiedImage();
    }    
    
    // Operator Sentence
    else if(sent.getCategory() == IlrSentenceCategory.OPERATOR_LITERAL) {
      return getSentenceOpImage();
    } 
    
    // Action Sentence
    else if(sent.getCategory() == IlrSentenceCategory.ACTION_LITERAL) {
      return getSentenceActImage();
    } 
    
    // Predicate Setter Sentence
    else if(sent.getCategory() == IlrSentenceCategory.PREDICATE_SETTER_LITERAL) {
      // Predicate setter sentences share the action icon rather than the setter icon.
      return getSentenceActImage();
    } 
    
    // Domain Collection Literal
    else if(sent.getCategory() == IlrSentenceCategory.COLLECTION_ADD_LITERAL || 
            sent.getCategory() == IlrSentenceCategory.COLLECTION_REMOVE_LITERAL || 
            sent.getCategory() == IlrSentenceCategory.COLLECTION_CLEAR_LITERAL) {
      // Collection add, remove and clear sentences also share the action icon.
      return getSentenceActImage();
    }                
    
    // Any category not listed above yields null, so callers asking for a default sentence image
    // may still get null.
    return null;
  }
  
  /**
   * Returns the Image for a given Vocabulary element.
   */  
  public static Image getVocabularyElementImage(IlrVocabularyElement ve, IlrVocabulary boms, 
                                                IntelliTextEnvironment env) {
    return getVocabularyElementImage(ve, FAMILY_ICON, boms, env);
  }

  /**
   * Returns the Image specified in the <code>family</code> property of the 
   * specified Vocabulary Element within the specified BOM.
   */  
  public static Image getVocabularyElementImage(IlrVocabularyElement ve, String family, 
                                                IlrVocabulary boms, IntelliTextEnvironment env) {
    if (ve != null) {
      // The property value is cast to String, so a non-string value stored under this key throws
      // ClassCastException. A missing property gives null and no image.
      String symbolIconName = (String) ve.getProperty(family);
      if (symbolIconName != null) {
        // The icon name is resolved through the environment, not the bundle, so the result depends
        // on what env can load and may itself be null.
        return env.getImage(symbolIconName);
      }
    }
    return null;
  }  
  
  /**
   * Returns an Image representing a BOM value.
   */
  public static Image getValueImage() {
    return VALUE_IMG;
  }  
    
  /**
   * Returns an Image representing a intellitext template.
   */
  public static Image getTemplateImage() { 
    return getTemplateImage(false); 
  }
  
  /**
   * Returns an Image representing a intellitext template for a given 
   * editability status.
   */
  public static Image getTemplateImage(boolean editable) { 
    // Editable templates use the "_wiz" variant of the template icon.
    return editable ? TEMPLATE_EDITABLE_IMG : TEMPLATE_IMG; 
  } 
  
  /**
   * Returns an Image for a place-holder.
   */
  public static Image getPlaceHolderImage() {
    return PLACEHOLDER_IMG;
  }
  
  // Variables
  
  /**
   * Returns an Image for a BRL variable.
   */  
  public static Image getVariableImage() { 
    return VARIABLE_IMG; 
  }
  
  /**
   * Returns the Image to display the Vocabulary variable pointed by 
   * the specified <code>var</code> variable.
   * If no image representing <code>var</code> can be found in the 
   * <code>voc</code> vocabulary, this method returns a default image
   * representing a BOM variable if <code>defImg</code> is set to 
   * <code>true</code> and it returns <code>null</code> otherwise.
   */
  public static Image getVariableImage(IlrBRLVariable var, IlrVocabulary voc, 
                                       IntelliTextEnvironment env, boolean defImg) {
    Image res = null;
    if(var != null) {
      // A variable's own Family.Icon property is read directly rather than through
      // getVocabularyElementImage, so it is checked first. After that, the variable's concept is
      // checked under Family.Variable.Icon.
      String symbolIconName = (String) var.getProperty(FAMILY_ICON);
      if (symbolIconName != null) {
        res = env.getImage(symbolIconName);
      }
      if(res == null) {
        res = getVocabularyElementImage(var.getConcept(), 
                                        FAMILY_VARIABLE_ICON, voc, env);
      }
    }
    if(res == null && defImg) {
      // When var is null and defImg is true, this still returns the plain variable icon, because
      // getVariableImage(null) handles null.
      res = getVariableImage(var);
    }
    return res;
  }
  
  /**
   * Returns the Image to display the Variable 
   */
  public static Image getVariableImage(IlrBRLVariable bVar) {    
    if (bVar == null) {      
      return VARIABLE_IMG;
    }
    
    // Automatic is tested before implicit, so a variable flagged as both gets the automatic icon.
    if (bVar.isAutomatic()) {
      return AUTOMATIC_VARIABLE_IMG;
    }
    
    if (bVar.isImplicit()) {
      return IMPLICIT_VARIABLE_IMG;
    }
    
    return VARIABLE_IMG;
  }  

  // Misc
  
  /**
   * Returns an Image for static IntelliText.
   */
  public static Image getTextImage() { 
    return getTextImage(false); 
  } 
  
  /**
   * Returns an Image for static IntelliText for a given editability status.
   */
  public static Image getTextImage(boolean editable) {
    // Editable text uses the "_wiz" variant of the text icon.
    return editable ? TEXT_EDITABLE_IMG : TEXT_IMG; 
  }
}
