/*
 * Feeds a JFace tree viewer a vocabulary arranged as the vocabulary root, then a basic and a user
 * domain group, then the concepts in each group, then each concept's instances and sentences.
 * Asking for the vocabulary's children rebuilds the two concept lists that the domain nodes return
 * later, so domains show no children until the root has been asked. Sentences are wrapped with an
 * inherited flag. While inheritance display is on, sentences of non-system parent concepts are
 * added recursively. As a vocabulary listener, any change notification refreshes the viewer last
 * passed to inputChanged.
 */
package com.ibm.bdsl.viewer.vocui;

import ilog.rules.vocabulary.model.IlrConcept;
import ilog.rules.vocabulary.model.IlrConceptInstance;
import ilog.rules.vocabulary.model.IlrFactType;
import ilog.rules.vocabulary.model.IlrListener;
import ilog.rules.vocabulary.model.IlrSentence;
import ilog.rules.vocabulary.model.IlrVocabulary;
import ilog.rules.vocabulary.model.event.IlrNotification;
import ilog.rules.vocabulary.model.helper.IlrVocabularyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class VocabularyTreeContentProvider implements ITreeContentProvider, IlrListener
{
  private IlrVocabulary vocabulary;  
  private Viewer currentViewer;

  /**
   * Shared empty result for any node whose child list is null or empty.
   */
  protected static final Object[] NO_CHILDREN = {};
   
  /**
   * System concepts, rebuilt whenever the vocabulary's children are requested and returned as the
   * basic domain's children.
   */
  private List<IlrConcept> systemConcepts;
  /**
   * Non-system concepts that are not proxies, returned as the user domain's children.
   */
  private List<IlrConcept> concepts;
  /**
   * Domain nodes are created once and then reused, so getParent returns the same objects the tree
   * displays.
   */
  private Domain basicDomain;
  private Domain userDomain;
  private boolean showInherited = true;
  
  public static class Domain
  {
  	public static final int BASIC = 0;
  	public static final int USER = 1;
  	
  	private int type;
  	
  	public Domain(int type)
  	{
  		this.type = type;  		
  	}
  	
  	public int getType()
  	{
  		return type;
  	}
  }
  
  /**
   * Pairs a sentence with whether it came from a parent concept rather than from the concept being
   * expanded.
   */
  public static class Sentence
  {
  	private IlrSentence sentence;
  	private boolean inherited;
  	public Sentence(IlrSentence sentence, boolean inherited)
  	{
  		this.sentence = sentence;  		
  		this.inherited = inherited;
  	}
  	
  	public boolean isInherited()
  	{
  		return inherited;
  	}
  	
  	public IlrSentence getSentence()
  	{
  		return sentence;
  	}
  }
  
  public VocabularyTreeContentProvider(IlrVocabulary vocabulary) {
    this.vocabulary = vocabulary;    
  }
  
  public VocabularyTreeContentProvider() { this(null); }
  
  public IlrVocabulary getVocabulary() { return vocabulary; }
  public void setVocabulary(IlrVocabulary vocabulary) {
    this.vocabulary = vocabulary;    
  }
  
  /**
   * Returns a new array with a1 followed by a2; for example, lengths 2 and 3 give a 5-element
   * array.
   */
  protected static Object[] concatenate(Object[] a1, Object[] a2) {
    int a1Len = a1.length;
    int a2Len = a2.length;
    Object[] res = new Object[a1Len + a2Len];
    System.arraycopy(a1, 0, res, 0, a1Len);
    System.arraycopy(a2, 0, res, a1Len, a2Len);
    return res;
  }  
  
  public Object[] getChildren(Object parentElement) {
    
    List list = null;
    
    if (parentElement instanceof IlrVocabulary) {
    	list = new ArrayList();
    	
    	if (basicDomain==null)
    		basicDomain = new Domain(Domain.BASIC);
    	if (userDomain==null)
    		userDomain = new Domain(Domain.USER);
    	
    	list.add(basicDomain);
    	list.add(userDomain);
    	
    	systemConcepts = new ArrayList();
    	concepts = new ArrayList();
    	   	
      // The system test comes first, so a system proxy still lands in the basic list, while a
      // non-system proxy appears in neither list.
      for (Iterator i = vocabulary.getConcepts().iterator(); i.hasNext();) {
      	IlrConcept c = (IlrConcept)i.next();
      	if (IlrVocabularyHelper.isSystem(c))
      		systemConcepts.add(c);
      	else if (!c.isProxy())
      		concepts.add(c);
      }
    }   
    else {
    	if (parentElement instanceof Domain)
    	{
    		if (((Domain)parentElement).getType() == Domain.BASIC)
    			list = systemConcepts;
    		else 
    			list = concepts;
    	}
      else if (parentElement instanceof IlrConcept) {
        IlrConcept concept = (IlrConcept)parentElement;
        list = new ArrayList();
        // A concept's children are its instances, then its own sentences, then, if enabled,
        // inherited sentences.
        list.addAll(IlrVocabularyHelper.getConceptInstances(concept, vocabulary));
        fillWithSentences( concept, list, false);
      }
    }  
    
    if (list==null || list.isEmpty())
      return NO_CHILDREN;
    else
      return list.toArray();    
  }
  
  /**
   * Adds a wrapper for every sentence of every fact type the concept holds, flagged with the
   * inherited argument. It then recurses into each non-system parent with the flag set to true.
   * For example, C with parent P whose parent is Q yields C's sentences flagged false, followed by
   * P's and Q's sentences flagged true.
   */
  private void fillWithSentences(IlrConcept concept, List list, boolean inherited) {
    List factTypes = vocabulary.getHeldFactTypes(concept);
    
    if (factTypes!=null)
	    for (Iterator i = factTypes.iterator(); i.hasNext();) {
	      IlrFactType ft = (IlrFactType)i.next();
	      List sentences = ft.getSentences();
	      
	      if (sentences!=null)
		      for (Iterator j = sentences.iterator(); j.hasNext();) {
		        IlrSentence s = (IlrSentence)j.next();  	        
		        list.add(new Sentence(s, inherited));
		      }
	    }
	    
	   if (showInherited) {	    
		   List parents = vocabulary.getParentConcepts(concept);
		            
		  if (parents!=null)
		    for (Iterator i=parents.iterator(); i.hasNext();) {
		      IlrConcept p = (IlrConcept)i.next();
		      if (!IlrVocabularyHelper.isSystem(p))
		      	fillWithSentences(p, list, true);
		    }
	    }
  }
  
  public Domain getBasicDomain()
  {
  	return basicDomain;
  }
  
  public Domain getUserDomain()
  {
  	return userDomain;
  }
  
  
  /**
   * Before the root has been expanded, both domain fields are null, so concepts get a null parent.
   * A sentence's parent is the holder concept of its fact type, not necessarily the concept it was
   * listed under when inherited.
   */
  public Object getParent(Object element) {
    if (element instanceof IlrConcept)
      return IlrVocabularyHelper.isSystem((IlrConcept)element) ? basicDomain : userDomain;
    else if (element instanceof Domain)
      return vocabulary;
    else if (element instanceof Sentence) {
      return ((Sentence)element).getSentence().getFactType().getHolderRole().getHolderConcept();
    }
    else if (element instanceof IlrConceptInstance) {
      IlrConceptInstance inst = (IlrConceptInstance)element;
      return vocabulary.getConcept(inst);
    }
    else  
      return null;
  }
  
  /**
   * Builds the full child array just to test it for emptiness, so calling this on the root also
   * rebuilds both concept lists.
   */
  public boolean hasChildren(Object element) {
    
    Object[] children = getChildren(element);
    if (children.length > 0)
      return true;
    else
      return false;
  }

  public Object[] getElements(Object parent) {
    return getChildren(parent);
  }
  
  public void dispose() {}

  /**
   * Only remembers the viewer for later refreshes; the vocabulary comes from the constructor or
   * setVocabulary, not from the new input.
   */
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    currentViewer = viewer;
  }  
    
  /**
   * Every notification triggers a full refresh whatever its content; nothing happens before a
   * viewer has been recorded.
   */
  public void notifyChanged(IlrNotification notification) {
    if (currentViewer!=null) {
      currentViewer.refresh();
    }
  }   
  
  /**
   * Takes effect the next time a concept's children are requested; no refresh is triggered here.
   */
  public void showInherited(boolean b)
  {
  	showInherited = b;
  }    
}
