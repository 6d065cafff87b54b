/*
 * Reparses the document with a Corrector set as the parser's only post-processor, then replaces
 * the document text with what the Corrector rebuilt. The Corrector copies the original text
 * between tokens and, for the recovery tokens the parser reports, applies the parser's repair only
 * where the token offset lies inside the region. Calls go in order: correctorStarts picks the
 * document and the region (the whole document when the context gives none), then correct, then
 * correctorStops.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;

import ilog.rules.brl.parsing.IlrBRLMutableParserConfiguration;
import ilog.rules.brl.parsing.grammar.IlrProduction;
import ilog.rules.brl.parsing.parser.earley.IlrEarleyParser;
import ilog.rules.brl.parsing.parser.earley.items.IlrDeletedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrEarleyTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrInsertedTokenValue;
import ilog.rules.brl.parsing.parser.earley.items.IlrMutationTokenValue;
import ilog.rules.brl.parsing.semantic.IlrParsingSemanticContext;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class IntelliTextCorrectingStrategy {

	/**
	 * Parser post-processor rebuilding the document text with the corrections applied
	 */
	private class Corrector implements IlrEarleyParser.Processor {
		private String text;
		/**
		 * Offset in the original text up to which everything has been copied into buffer; each
		 * handler first copies from cursor to the token offset.
		 */
		private int cursor;
		private StringBuffer buffer = new StringBuffer();

		/**
		 * @return The corrected text
		 */
		public String getCorrectedText() {
			return buffer.toString();
		}

		@Override
		public void startProcessing(IlrParsingSemanticContext context) {
			text = document.get();
			cursor = 0;
			buffer.setLength(0);
		}

		@Override
		public void startProduction(IlrProduction production, Object meaning) {
		}

		@Override
		public void processToken(IlrEarleyTokenValue token) {
			int offset = token.getOffset();
			buffer.append(text.substring(cursor, offset));
			cursor = offset + token.getLength();
			buffer.append(token.getText());
		}

		@Override
		public void processToken(IlrDeletedTokenValue token) {
			// Inside the region the token text is written followed by a space; when the offset is
			// not past cursor, a space is added first unless the buffer already ends in
			// whitespace, so it does not run into the previous text. Outside the region nothing is
			// written.
			int offset = token.getOffset();
			if (canCorrect(offset)) {
				if (offset > cursor) {
					buffer.append(text.substring(cursor, offset));
					cursor = offset;
				} else {
					int length = buffer.length();
					if (length > 0 && !Character.isWhitespace(buffer.charAt(length - 1))) {
						buffer.append(' ');
					}
				}
				buffer.append(token.getText());
				buffer.append(' ');
			}
		}

		@Override
		public void processToken(IlrInsertedTokenValue token) {
			// The gap before the token is always copied, but the token's own text is written only
			// outside the region; inside it the token is dropped and cursor skips its length.
			int offset = token.getOffset();
			buffer.append(text.substring(cursor, offset));
			if (!canCorrect(offset)) {
				buffer.append(token.getText());
			}
			cursor = offset + token.getLength();
		}

		@Override
		public void processToken(IlrMutationTokenValue token) {
			// Inside the region the original token text is replaced by the value the parser
			// expected at that place.
			int offset = token.getOffset();
			buffer.append(text.substring(cursor, offset));
			if (canCorrect(offset)) {
				buffer.append(token.getExpectedValue());
			} else {
				buffer.append(token.getText());
			}
			cursor = offset + token.getLength();
		}

		@Override
		public void processEndMarker(IlrEarleyTokenValue token) {
		}

		@Override
		public void endProduction(IlrProduction production) {
		}

		@Override
		public void endProcessing() {
			// Copies whatever original text follows the last token.
			buffer.append(text.substring(cursor));
			text = null;
		}
	};

	private final Corrector corrector = new Corrector();

	/** The document to correct */
	private AbstractIntelliTextDocument document;

	/** The region to be corrected */
	private IRegion region;

	/**
	 * Indicates whether a given offset can be corrected
	 * @param offset The offset
	 * @return <code>true</code> if corrected is possible
	 */
	protected boolean canCorrect(int offset) {
		// Both ends are inclusive: for a region at offset 10 with length 5, offsets 10 through 15
		// can be corrected.
		offset -= region.getOffset();
		return offset >= 0 && offset <= region.getLength();
	}

	/**
	 * Notification that correction starts
	 * @param context The strategy call context
	 */
	public void correctorStarts(IntelliTextCorrectingContext context) {
		document = context.getDocument();
		region = (IRegion) context.getProperty(IntelliTextCorrectingContext.CONTEXT_REGION);
		if (region == null) {
			region = new Region(0, document.getLength());
		}
	}

	/**
	 * Executes correction action
	 */
	public void correct() {
		IlrBRLMutableParserConfiguration parserConfiguration = document.getParserConfiguration();
		List<IlrEarleyParser.Processor> existingPostProcs = parserConfiguration.getPostProcessors();
		// The old post-processors are put back in the finally block, so a failing parse still
		// restores the configuration.
		parserConfiguration.setPostProcessors(Collections.singletonList(corrector));
		boolean fail = false;
		try {
			document.parse();
		} catch (Throwable t) {
			// After a failure the document text is left as it was; the error is only logged.
			fail = true;
			IntelliTextBundle.getDefault().log(t);
		} finally {
			parserConfiguration.setPostProcessors(existingPostProcs);
		}
		if (!fail) {
			String correctedText = corrector.getCorrectedText();
			// getCorrectedText never returns null.
			if (correctedText != null) {
				document.set(correctedText);
			}
		}
	}

	/**
	 * Notification that correction stops
	 */
	public void correctorStops() {
		document = null;
	}

}
