/*
 * Turns quick-assist proposals from an IlrBRLQuickAssistEngine into JFace completion proposals for
 * the caret position. The quick-assist and content-assist entry points both run
 * computeCompletionProposals. That method takes the document's syntax tree and the node at the
 * offset, falling back to the root when no node is found. It collects problem markers from
 * annotations that cover the offset, asks the engine for proposals and groups them by anchor
 * offset. It then wraps only the group that sits exactly at the caret. Applying a wrapped proposal
 * runs its vocabulary updates first and performs its text replacements only if every one of those
 * updates returns true.
 */
package com.ibm.bdsl.viewer.contentassist;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotationModel;
import com.ibm.bdsl.viewer.problem.Problem;
import com.ibm.bdsl.viewer.problem.ProblemManager;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.rules.bidi.IlrBidiUtil;

import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.IlrBRLMarkerVocabularyFixProposal;
import ilog.rules.brl.IlrBRLVocabularyUpdater;
import ilog.rules.brl.contentassist.IlrBRLQuickAssistEngine;
import ilog.rules.brl.contentassist.IlrBRLQuickAssistInvocationContext;
import ilog.rules.brl.contentassist.IlrBRLQuickAssistProposal;
import ilog.rules.brl.contentassist.IlrBRLQuickAssistTextUpdater;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrConcept;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * This class provides a quick assist processor for IntelliText documents.
 */
public class IntelliTextQuickAssistProcessor implements IContentAssistProcessor, IQuickAssistProcessor {

  /**
   * The map of quick assist proposal icons, by icon name.
   */
  private final static HashMap<String, Image> ICONS = new HashMap<String, Image>();
  static {
    // Icons are loaded once, when the class is initialized, under the names that a proposal's
    // getIcon() is matched against.
    ICONS.put("quickassist", IntelliTextBundle.getDefault().getImage("quickassist"));
    ICONS.put("quickassist_add", IntelliTextBundle.getDefault().getImage("quickassist_add"));
    ICONS.put("quickassist_remove", IntelliTextBundle.getDefault().getImage("quickassist_remove"));
    ICONS.put("fix_contextual", IntelliTextBundle.getDefault().getImage("fix_contextual"));
  }
  
  /*
   * Registers the proposal in the map under the offset given by its anchor.
   */
  private void addQuickAssistProposal(IlrBRLQuickAssistProposal candidate, HashMap<Integer, ArrayList<IlrBRLQuickAssistProposal>> proposalMap) {
    // A proposal without a selection is never grouped, so it can never be returned.
    IlrBRLSemanticContext.Position pos = candidate.getSelection();
    if (pos != null) {
      // The value stays at -1 for any anchor other than 0, 1 or 2, and the check below then drops
      // the proposal.
      int offset = -1;
      int anchor = candidate.getAnchor();
      switch (anchor) {
      case 0:
      case 1:
        offset = pos.getOffset();
        break;
      case 2:
        // Anchor 2 keys the proposal by the last selected character. For example, offset 10 and
        // length 4 give key 13, while offset 10 and length 0 give key 9.
        offset = pos.getOffset() + pos.getLength() - 1;
        break;
      }
      
      // This rejects unknown anchors and also anchor 2 with an empty selection at offset 0, since
      // 0 + 0 - 1 is -1.
      if (offset >= 0) {
        // Several proposals may share one key; each list keeps them in the order the engine
        // returned them.
        ArrayList<IlrBRLQuickAssistProposal> value = proposalMap.get(offset);
        if (value == null) {
          value = new ArrayList<IlrBRLQuickAssistProposal>();
          proposalMap.put(offset, value);
        }
        value.add(candidate);
      }
    }
  } 
  
  //####################################################################################################################
  //### VOCABULARY ACTION
  //####################################################################################################################

  private static class VocabularyUpdater implements IlrBRLVocabularyUpdater {
    
    /**
     * The document argument is not kept.
     */
    VocabularyUpdater(AbstractIntelliTextDocument document) {
    }
    
    /**
     * Each method of this updater returns false, and apply() treats false as the signal to stop.
     */
    public boolean addTerm(String label, Boolean generateAutomaticVariable) {
      return false;
    }
    
    public boolean generateAutomaticVariable(IlrConcept conceptVocabularyElementInConflict) {
      return false;
    }
    
    public boolean addSetter(IlrConcept conceptVocabularyElementType, IlrConcept conceptType,
        String view) {
      return false;
    }

    public boolean addGetter(IlrConcept conceptVocabularyElementType, IlrConcept conceptType,
        String view) {
      return false;
    }

  }

  //####################################################################################################################
  //### PROPOSALS
  //####################################################################################################################

  /**
   * This class manages assist proposals.
   */
  private static class CompletionProposal implements ICompletionProposal {

    private final IlrBRLQuickAssistProposal proposal;
    
    CompletionProposal(IlrBRLQuickAssistProposal proposal) {
      this.proposal = proposal;
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getAdditionalProposalInfo()
     */
    public String getAdditionalProposalInfo() {
      return proposal.getAdditionalProposalInfo();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getContextInformation()
     */
    public IContextInformation getContextInformation() {
      return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getDisplayString()
     */
    public String getDisplayString() {
      String displayString = proposal.getDisplayText();
      if (IlrBidiUtil.isBidiLocale()) {
        displayString = "\u202b" + displayString; /* right-to-left embedding mark */
      }
      return displayString;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getImage()
     */
    public Image getImage() {
      // Returns null when the icon name is not one of the four names registered in ICONS.
      return ICONS.get(proposal.getIcon());
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getSelection(org.eclipse.jface.text.IDocument)
     */
    public Point getSelection(IDocument doc) {
      // The selection is read without a null check; proposals built by computeCompletionProposals
      // passed the null-selection check in addQuickAssistProposal.
      IlrBRLSemanticContext.Position pos = proposal.getSelection();
      return new Point(pos.getOffset(), pos.getLength());
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org.eclipse.jface.text.IDocument)
     */
    public void apply(IDocument document) {
      // The flag starts at true, so a proposal with no vocabulary updates goes straight to its
      // text updates.
      boolean replace = true;
      if (proposal.hasVocabularyUpdates()) {
        IlrBRLMarkerVocabularyFixProposal[] updates = proposal.getVocabularyUpdates();
        if ((updates != null) && (updates.length > 0)) {
          IlrBRLVocabularyUpdater updater = new VocabularyUpdater((AbstractIntelliTextDocument) document);
          for (IlrBRLMarkerVocabularyFixProposal update : updates) {
            // Each result overwrites the flag, and the first false ends the loop, so the text
            // updates below are skipped entirely.
            replace = update.apply(updater);
            if (!replace) {
              break;
            }
          }
        }
      }
      if (replace) {
        IlrBRLQuickAssistTextUpdater[] updates = proposal.getTextUpdates();
        if ((updates != null) && (updates.length > 0)) {
          for (IlrBRLQuickAssistTextUpdater update : updates) {
            try {
              // Offsets are used exactly as the engine gives them; they are not shifted to account
              // for the lengths changed by earlier replacements in the same loop.
              document.replace(update.getOffset(), update.getLength(), update.getReplacementText());
            } catch (BadLocationException e) {
              // A failed replacement is only logged, and the remaining updates still run.
              IntelliTextBundle.getDefault().log("Error while updating document", e);
            }
          }
        }
      }
    }

  }

  //####################################################################################################################
  //### CONTENT ASSIST PROCESSOR 
  //####################################################################################################################

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.quickassist.IQuickAssistProcessor#canAssist(org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext)
   */
  public boolean canAssist(IQuickAssistInvocationContext context) {
    // Quick assist is offered at every position; an empty result is handled by returning an empty
    // array.
    return true;
  }

  /**
   * Returns whether the given annotation is a fixable IntelliText annotation.
   * @param annotation the annotation to check
   * @return <code>true</code> if the annotation can be fixed
   */
  public static boolean isFixable(Annotation annotation) {
    // Only IntelliText annotations can report themselves as fixable; any other annotation type
    // gives false.
    if ((annotation instanceof IIntelliTextAnnotation)
        && ((IIntelliTextAnnotation) annotation).isFixable()) {
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.quickassist.IQuickAssistProcessor#canFix(org.eclipse.jface.text.source.Annotation)
   */
  public boolean canFix(Annotation annotation) {
    return isFixable(annotation);
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.quickassist.IQuickAssistProcessor#computeQuickAssistProposals(org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext)
   */
  @Override
  public ICompletionProposal[] computeQuickAssistProposals(
      IQuickAssistInvocationContext context) {
    // Quick assist reuses the content-assist computation with the invocation's viewer and offset.
    return computeCompletionProposals(context.getSourceViewer(), context.getOffset());
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeCompletionProposals(org.eclipse.jface.text.ITextViewer, int)
   */
  public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
    
    // The casts here and in computeMarkers require an AbstractIntelliTextDocument and an
    // IntelliTextSourceViewer; any other type throws ClassCastException.
    AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument)viewer.getDocument();
    // A fresh engine is built on each request from the document's definition helper.
    IlrBRLQuickAssistEngine engine = new IlrBRLQuickAssistEngine(doc.getDefinitionHelper());
    HashMap<Integer, ArrayList<IlrBRLQuickAssistProposal>> proposalMap = new HashMap<Integer, ArrayList<IlrBRLQuickAssistProposal>>();
    
    IlrSyntaxTree syntaxTree = doc.getSyntaxTree();
    // Without a syntax tree no proposals are computed, so the map stays empty and an empty array
    // is returned.
    if (syntaxTree != null) {
      IlrSyntaxTree.Node node = doc.findNode(offset);
      if (node == null) {
        // When no node lies at the offset, the engine is given the tree's root as its context
        // node.
        node = syntaxTree.getRoot();
      }
      
      IlrBRLQuickAssistInvocationContext context = new IlrBRLQuickAssistInvocationContext(engine);
      context.setSyntaxTree(syntaxTree);
      // computeMarkers may call doc.parse() while collecting markers for this context.
      context.setMarkers(computeMarkers((IntelliTextSourceViewer) viewer, offset));
      context.setNode(node);
      context.setOffset(offset);

      IlrBRLQuickAssistProposal[] proposals = engine.computeQuickAssistProposals(context);
      if (proposals != null && proposals.length > 0) {
        for (IlrBRLQuickAssistProposal candidate : proposals) {
          addQuickAssistProposal(candidate, proposalMap);
        }
      }
    }

    // Only proposals whose key equals the caret exactly are returned. For example, an anchor-2
    // proposal selecting offset 10 with length 4 appears only when the caret is at 13.
    ArrayList<IlrBRLQuickAssistProposal> proposals = proposalMap.get(offset);
    ICompletionProposal[] res;
    if ((proposals != null) && (proposals.size() > 0)) {
      res = new ICompletionProposal[proposals.size()];
      int p = 0;
      for (IlrBRLQuickAssistProposal cursor : proposals) {
        res[p++] = new CompletionProposal(cursor);
      }
    } else {
      // When nothing matches, the result is an empty array rather than null.
      res = new ICompletionProposal[0];
    }
    
    return res;
  }

  /**
   * Returns the markers associated with the given offset.
   * @param viewer the current source viewer
   * @param offset the offset in the source document
   * @return the current markers list
   */
  private List<IlrBRLMarker> computeMarkers(IntelliTextSourceViewer viewer, int offset) {
    ArrayList<IlrBRLMarker> markers = new ArrayList<IlrBRLMarker>();
    // The annotation model is cast to the IntelliText interface so that its IntelliText
    // annotations can be iterated.
    IIntelliTextAnnotationModel model = (IIntelliTextAnnotationModel)viewer.getAnnotationModel();
    AbstractIntelliTextDocument doc = (AbstractIntelliTextDocument)viewer.getDocument();
    ProblemManager problems = doc.getProblemManager();
    boolean retry = true;
    Iterator<IIntelliTextAnnotation> p = model.getIntelliTextAnnotationIterator();
    while (p.hasNext()) {
      IIntelliTextAnnotation annotation = p.next();
      Position pos = model.getPosition(annotation);
      // Both ends are inclusive: an annotation at offset 5 with length 3 matches caret offsets 5
      // through 8.
      if ((pos != null) && (pos.getOffset() <= offset) && (offset <= pos.getOffset() + pos.getLength())) {
        // Only look for a problem if the annotation is at the right offset
        Problem problem = problems.getProblemAt(pos.getOffset());
        // The document is reparsed at most once per call, on the first matching annotation that
        // has no problem; later misses do not trigger another parse.
        if (problem == null && retry) {
          doc.parse();
          retry = false;
          // The problem is looked up at the annotation's start offset, not at the caret offset.
          problem = problems.getProblemAt(pos.getOffset());
        }
        if (problem != null) {
          // Only annotations that resolve to a problem contribute a marker, so the list can be
          // empty even when annotations overlap the offset.
          markers.add(problem.getMarker());
        }
      }
    }
    return markers;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getCompletionProposalAutoActivationCharacters()
   */
  public char[] getCompletionProposalAutoActivationCharacters() {
    // Returning null here and in the methods below means no auto-activation characters, no context
    // information and no error message.
    return null;
  }
  
  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#computeContextInformation(org.eclipse.jface.text.ITextViewer, int)
   */
  public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationAutoActivationCharacters()
   */
  public char[] getContextInformationAutoActivationCharacters() {
    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getContextInformationValidator()
   */
  public IContextInformationValidator getContextInformationValidator() {
    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.text.contentassist.IContentAssistProcessor#getErrorMessage()
   */
  public String getErrorMessage() {
    return null;
  }

}
