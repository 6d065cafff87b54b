/*
 * Formats an IntelliText document by reparsing it with a formatter set as the parser's only
 * post-processor, then replacing the whole text with the formatter's output. formatterStarts
 * queues the document of each formatting context, format takes the oldest queued one, and
 * formatterStops empties the queue. While the document is reparsed and rewritten, it is detached
 * from the viewer's template manager. Afterwards it is reattached and the presentation is
 * refreshed.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

import ilog.rules.brl.parsing.IlrBRLMutableParserConfiguration;
import ilog.rules.brl.parsing.contentassist.IlrBRLTextFormattingStrategy;
import ilog.rules.brl.parsing.parser.earley.IlrEarleyParser;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;

/**
 * IBM ILOG Intelli Text editor formatting strategy
 */
public class IntelliTextFormattingStrategy extends ContextBasedFormattingStrategy {
  private final IntelliTextSourceViewer viewer;
	private LinkedList<IDocument> documents;

  private IlrBRLTextFormattingStrategy.Formatter formatter;

	public IntelliTextFormattingStrategy(IntelliTextSourceViewer viewer) {
		this.viewer = viewer;
		documents = new LinkedList<IDocument>();
	}

	@Override
  public void formatterStarts(IFormattingContext context) {
		super.formatterStarts(context);

		// The document is the context's medium; format removes from the front, so documents are
		// handled first-in first-out.
		documents.addLast((IDocument) context.getProperty(FormattingContextProperties.CONTEXT_MEDIUM));
	}

	@Override
  public void format() {
		super.format();

		// removeFirst throws NoSuchElementException when the queue is empty, so formatterStarts
		// must come first.
		final IDocument document= documents.removeFirst();
		if(document != null) {
      AbstractIntelliTextDocument brlDoc= (AbstractIntelliTextDocument) document;
      // Disconnecting removes the template manager's listeners and position updater, so neither
      // the reparse nor the whole-text replacement reaches the freeze manager.
      viewer.getTemplateManager().disconnect(brlDoc);

      String lineDelimiter= TextUtilities.getDefaultLineDelimiter(document);
      // A fresh formatter per call, so no output from an earlier document is reused.
      formatter= new IlrBRLTextFormattingStrategy.Formatter(lineDelimiter, viewer.getEnvironment().getTabWidth());

      IlrBRLMutableParserConfiguration parserConfiguration= brlDoc.getParserConfiguration();
      List<IlrEarleyParser.Processor> existingPostProcs= parserConfiguration.getPostProcessors();

      // Parsing then feeds only the formatter; the finally block restores the saved
      // post-processors even if parse throws.
      parserConfiguration.setPostProcessors(Collections.singletonList(formatter));

      boolean fail= false;
      try {
        brlDoc.parse();
      } catch (Throwable t) {
        fail= true;
        // log error but keep silent for user
        IntelliTextBundle.getDefault().log(t);
      } finally {
        parserConfiguration.setPostProcessors(existingPostProcs);
      }

      // After a failed parse the text is left untouched.
      if(!fail) {
        String formattedText= formatter.getFormattedText();
        if (formattedText != null) {
          try {
            int length= brlDoc.getLength();
            // Replaces offset 0 through the full length, so the entire document becomes the
            // trimmed result.
            brlDoc.replace(0, length, formattedText.trim());
          } catch (final BadLocationException ex) {
            // log error but keep silent for user
            IntelliTextBundle.getDefault().log(ex);
          }
        }
      }
      
      // Runs whether or not formatting succeeded; connecting also resynchronizes the freeze
      // manager with the new text.
      viewer.getTemplateManager().connect(brlDoc);
      viewer.updatePresentation();
		}
  }

  @Override
  public void formatterStops() {
    super.formatterStops();

    documents.clear();
  }
}
