package com.ibm.bdsl.viewer.template;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.contentassist.PredictionProcessor;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.vocui.VocabularyUIImages;
import com.ibm.rules.bidi.IlrBidiUtil;

import ilog.rules.brl.parsing.parser.prediction.IlrParserPrediction;
import ilog.rules.shared.util.IlrAssert;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/** A completion proposal that shows up forms without completions */
public class TemplatePredictionProposal implements ICompletionProposal {

  private final IlrParserPrediction prediction;
  private int replacementOffset;
  private int prefixLength;
  private int replacementLength;
  private IntelliTextSourceViewer viewer;
  private IRegion selectedRegion;

  /**
   * Constructs a prediction completion for template patterns
   *
   * @param prediction the value of the prediction
   * @param prefixLength the length in the text that must remain at the current position
   * @param replacementOffset the offset to replace at the prediction
   * @param replacementLength
   * @param viewer
   */
  public TemplatePredictionProposal(IlrParserPrediction prediction, int prefixLength, int replacementOffset, int replacementLength, IntelliTextSourceViewer viewer) {
    this.prediction = prediction;
    this.prefixLength = prefixLength;
    this.replacementOffset = replacementOffset;
    this.replacementLength = replacementLength;
    this.viewer = viewer;
  }

  public void apply(IDocument document) {
    try {
      String text = prediction.getProposal();
      if (prediction.isCompletable()) {
        IlrParserPrediction completion = prediction.getPredictionCompletion();
        if (completion != null) {
          text += " " + completion.getProposal(); //$NON-NLS-1$
        }
      }
      if (prefixLength > 0) {
        // text contains an initial whitespace in case of "<" used in templates.
        // It must be stripped if the user has already typed '<'
        int beginIndex = 0;
        // Skips leading whitespace before removing the already typed prefix; prefix plus
        // whitespace must not exceed the text length or substring throws.
        while (Character.isWhitespace(text.charAt(beginIndex))) {
          beginIndex++;
        }
        // E.g. text " <value>" with prefix length 1 yields "value>".
        text = text.substring(beginIndex + prefixLength);
      }
      document.replace(replacementOffset, replacementLength, text);
      // The inserted text must contain a "<...>" placeholder; it becomes the selection so the user
      // can overwrite it.
      final int begin = text.indexOf('<');
      IlrAssert.isTrue(begin >= 0);
      final int end = text.indexOf('>', begin + 1);
      IlrAssert.isTrue(end > begin);
      selectedRegion = new IRegion() {

        public int getLength() {
          // Length includes both brackets; "<a>" at index 0 gives length 3.
          return end - begin + 1;
        }

        public int getOffset() {
          return replacementOffset + begin;
        }

      };

      // Schedules a follow-up viewer operation once the prediction has been applied
      viewer.getTextWidget().getDisplay().asyncExec(new Runnable() {

        public void run() {
          if (viewer.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS)) {
            // Runs after the proposal popup closes, so content assist can reopen on the selected
            // placeholder.
            viewer.doOperation(IntelliTextSourceViewer.CONTENTASSIST_PROPOSALS_RESTART);
          }
        }
      });

    } catch (Exception e) {
      IntelliTextBundle.getDefault().log(e);
    }
  }

  public String getAdditionalProposalInfo() {
    return prediction.getAdditionalProposalInfo();
  }

  public String getDisplayString() {
    String displayString = prediction.getDisplay();
    if (displayString == null) {
      displayString = prediction.getProposal();
    }
    if (IlrBidiUtil.isBidiLocale()) {
      // Right-to-left embedding mark so the label displays correctly in bidi locales.
      displayString = '\u202B' + displayString;
    }
    return displayString;
  }

  public Image getImage() {
    Image res = PredictionProcessor.getIconFor(prediction, ((AbstractIntelliTextDocument) viewer.getDocument()).getVocabulary(), viewer.getEnvironment(), false);
    if (res == null) {
      res = VocabularyUIImages.getTemplateImage();
    }
    return res;
  }

  public IContextInformation getContextInformation() {
    return null;
  }

  public Point getSelection(IDocument document) {
    // No new selection unless apply succeeded.
    return selectedRegion == null ? null : new Point(selectedRegion.getOffset(), selectedRegion.getLength());
  }

}
