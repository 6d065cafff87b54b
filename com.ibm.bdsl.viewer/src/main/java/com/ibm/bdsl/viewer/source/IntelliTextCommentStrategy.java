package com.ibm.bdsl.viewer.source;

import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;

/**
 * Adds and removes line and block comments for a document, using the prefix and suffix strings it
 * was given. A null prefix turns the matching feature off.
 */
public class IntelliTextCommentStrategy {

	/** The singleline comment prefix */
	private final String singleLinePrefix;

	/** The multiline comment prefix */
	private final String multiLinePrefix;

	/** The multiline comment suffix */
	private final String multiLineSuffix;

	public IntelliTextCommentStrategy(String singleLinePrefix) {
		this(singleLinePrefix, null, null);
	}

	public IntelliTextCommentStrategy(String singleLinePrefix, String multiLinePrefix,
			String multiLineSuffix) {
		this.singleLinePrefix = singleLinePrefix;
		// A multiline prefix with no suffix is rejected, because commentBlock and uncommentBlock
		// use both strings. A suffix with no prefix is allowed, and hasMultiLineComment then
		// reports false.
		if (multiLinePrefix != null && multiLineSuffix == null) {
			throw new IllegalArgumentException("multiLineSuffix");
		}
		this.multiLinePrefix = multiLinePrefix;
		this.multiLineSuffix = multiLineSuffix;
	}

	/**
	 * Indicates whether these single line comment feature is implemented
	 * @return <code>true</code> if implemented
	 */
	public boolean hasSingleLineComment() {
		return singleLinePrefix != null;
	}

	/**
	 * Indicates whether these multi line comment feature is implemented
	 * @return <code>true</code> if implemented
	 */
	public boolean hasMultiLineComment() {
		return multiLinePrefix != null;
	}

	/**
	 * Toggles response to the action toggle comment given a text region
	 * @param document The target document
	 * @param region The selected text
	 */
	public void toggleComment(AbstractDocument document, IRegion region) {
		try {
			int firstLine = document.getLineOfOffset(region.getOffset());
			// The line of the end offset is included. A selection that ends at column 0 of the
			// next line therefore also takes in that line.
			int lastLine = document.getLineOfOffset(region.getOffset() + region.getLength());
			// A sequential rewrite session groups the edits, so listeners see them as one batch.
			// The finally block closes the session even when a replace throws.
			DocumentRewriteSession rewriteSession = document
					.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
			try {
				// The toggle is all or nothing. The prefix is removed only when every line starts
				// with it after leading whitespace. Otherwise it is added to every line, even
				// lines that already have it.
				int[] offsets = offsetsOfSingleLinePrefix(document, firstLine, lastLine);
				if (offsets != null) {
					int delta = 0;
					for (int offset : offsets) {
						// The offsets were taken before any edit, and each removal shifts later
						// text left by the prefix length. For example, with prefix "//" and
						// offsets 0, 10 and 20, the deletes happen at 0, 8 and 16.
						document.replace(offset - delta, singleLinePrefix.length(), "");
						delta += singleLinePrefix.length();
					}
				} else {
					for (int line = firstLine; line <= lastLine; line++) {
						// An insert at the start of a line does not move the start offset of
						// earlier lines. Later lines are looked up again through getLineOffset, so
						// their offsets stay correct.
						document.replace(document.getLineOffset(line), 0, singleLinePrefix);
					}
				}
			} finally {
				document.stopRewriteSession(rewriteSession);
			}
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Toggles response to the action comment block given a text region
	 * @param document The target document
	 * @param region The selected text
	 */
	public void commentBlock(AbstractDocument document, IRegion region) {
		try {
			// An empty selection leaves the document unchanged.
			if (region.getLength() > 0) {
				DocumentRewriteSession rewriteSession = document
						.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
				try {
					document.replace(region.getOffset(), 0, multiLinePrefix);
					document.replace(region.getOffset() + region.getLength()
							+ multiLinePrefix.length(), 0, multiLineSuffix);
				} finally {
					document.stopRewriteSession(rewriteSession);
				}
			}
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Toggles response to the action uncomment block given a text region
	 * @param document The target document
	 * @param region The selected text
	 */
	public void uncommentBlock(AbstractDocument document, IRegion region) {
		try {
			int firstLine = document.getLineOfOffset(region.getOffset());
			int lastLine = document.getLineOfOffset(region.getOffset() + region.getLength());
			// The region found here is used only as a yes/no test. The deletions below are placed
			// relative to the selection, not relative to the comment that was found.
			IRegion comment = regionOfMultiLinePrefix(document, firstLine, lastLine);
			if (comment != null) {
				DocumentRewriteSession rewriteSession = document
						.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
				try {
					// The end is removed first so that the start offset is still valid for the
					// second replace.
					document.replace(region.getOffset() + region.getLength()
							- multiLineSuffix.length(), multiLineSuffix.length(), "");
					document.replace(region.getOffset(), multiLinePrefix.length(), "");
				} finally {
					document.stopRewriteSession(rewriteSession);
				}
			}
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Returns the absolute offset of the prefix on each line from firstLine to lastLine, or null
	 * if any line lacks the prefix or has non-whitespace text before it.
	 */
	private int[] offsetsOfSingleLinePrefix(AbstractDocument document, int firstLine, int lastLine)
			throws BadLocationException {
		String[] searchStrings = { singleLinePrefix };
		int[] indexes = new int[lastLine - firstLine + 1];
		for (int i = firstLine; i <= lastLine; i++) {
			IRegion line = document.getLineInformation(i);
			String text = document.get(line.getOffset(), line.getLength());
			int[] found = TextUtilities.indexOf(searchStrings, text, 0);
			if (found[0] == -1) {
				// not found
				return null;
			}
			String startOfText = document.get(line.getOffset(), found[0]).trim();
			if (startOfText.length() > 0) {
				// non ws chars before comment prefix
				return null;
			}
			indexes[i - firstLine] = line.getOffset() + found[0];
		}
		return indexes;
	}

	/**
	 * Looks for the prefix only on the first line and the suffix only on the last line. Returns
	 * null if either is missing or if the suffix comes before the prefix.
	 */
	private IRegion regionOfMultiLinePrefix(AbstractDocument document, int firstLine, int lastLine)
			throws BadLocationException {
		String[] searchPrefix = { multiLinePrefix };
		String[] searchSuffix = { multiLineSuffix };
		int startOffset = -1;
		int endOffset = -1;
		IRegion line = document.getLineInformation(firstLine);
		String text = document.get(line.getOffset(), line.getLength());
		int[] found = TextUtilities.indexOf(searchPrefix, text, 0);
		if (found[0] == -1) {
			// not found
			return null;
		}
		startOffset = line.getOffset() + found[0];
		line = document.getLineInformation(lastLine);
		text = document.get(line.getOffset(), line.getLength());
		found = TextUtilities.indexOf(searchSuffix, text, 0);
		if (found[0] == -1) {
			// not found
			return null;
		}
		endOffset = line.getOffset() + found[0];
		if (startOffset > endOffset) {
			return null;
		}
		return new Region(startOffset, endOffset + multiLineSuffix.length() - startOffset + 1);
	}
}
