/*
 * Builds hover text for the IntelliText source viewer. A hover first reports the message of the
 * first annotation whose position covers the offset, formatted as a small HTML definition list. If
 * no annotation covers it, the hover falls back to a description of the syntax tree node at that
 * offset. The hover region is the current selection when the offset lies inside it, and otherwise
 * an empty region at the offset.
 */
package com.ibm.bdsl.viewer;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotationModel;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;

import ilog.rules.brl.contentassist.IlrBRLTextHoverAssist;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.shared.util.IlrStringUtil;

import java.util.Iterator;

import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.graphics.Point;

public class IntelliTextHover implements ITextHover, ITextHoverExtension {
	
	private final IInformationControlCreator creator;
	/**
	 * Cached for the document's locale and rebuilt only when that locale changes.
	 */
	private IlrBRLTextHoverAssist textHoverAssist;

	public IntelliTextHover(IInformationControlCreator creator) {
		this.creator = creator;
	}
	
	/**
	 * The viewer is cast to IntelliTextSourceViewer, so this hover expects that viewer type; a
	 * null region or a negative length gives no hover.
	 */
	public String getHoverInfo(ITextViewer viewer, IRegion hoverRegion) {
	  if(hoverRegion != null){
	    final int length = hoverRegion.getLength();
	    if(length > -1){
	      return getHoverInfo((IntelliTextSourceViewer) viewer, hoverRegion.getOffset());
	    }
	  }
	  return null;
	}
	
	public String getHoverInfo(IntelliTextSourceViewer viewer, int offset) {
		final IIntelliTextAnnotationModel model = (IIntelliTextAnnotationModel)viewer.getAnnotationModel();
		final Iterator<IIntelliTextAnnotation> i = model.getIntelliTextAnnotationIterator();
		while (i.hasNext()) {
			final IIntelliTextAnnotation annotation = i.next();
			final Position pos = model.getPosition(annotation);
			// The check uses a zero-length probe, so a position at offset 10 with length 5 matches
			// offsets 10 through 15, end included.
			if ((pos != null) && includes(pos.getOffset(), pos.getLength(), offset, 0)) {
				// The shared buffer is cleared on every use so that text from an earlier hover
				// never leaks in.
				buffer.setLength(0);
				buffer.append("<dl><dt><b>");
				buffer.append(annotation.getSeverityMessage());
				buffer.append("</b><dd>");
				// The annotation message is escaped for HTML, but the contextual information below
				// is appended as is.
				buffer.append(IlrStringUtil.escape(annotation.getMessage()));
				buffer.append("</dd>");
				final String contextualInformation = annotation.getContextualInformation();
				if (contextualInformation != null) {
					buffer.append("<dt><dd>");
					buffer.append(contextualInformation);
					buffer.append("</dd></dt>");
				}
				buffer.append("</dt></dl>");
				return buffer.substring(0, buffer.length());
			}
		}
		return getNodeInfo(viewer, offset);
	}
	
	protected String getNodeInfo(ITextViewer viewer, int offset) {
		final AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) viewer.getDocument();
		final IlrSyntaxTree.Node node = document.findNode(offset, false, false);
		if (node != null) {
			// A new assist is made only when none exists yet or the document's locale differs from
			// the one it was built for.
			if ((textHoverAssist == null) || !document.getLocale().equals(textHoverAssist.getLocale())) {
				textHoverAssist = new IlrBRLTextHoverAssist(document.getLocale());
			}
			return textHoverAssist.getHoverInfo(node);
		} else {
			return null;
		}
	}
	
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		final Point selection = textViewer.getSelectedRange();
		// With selection x=4 and y=6, offsets 4 to 9 return Region(4,6), while offset 10 falls
		// outside and returns Region(10,0).
		if (selection.x <= offset && offset < selection.x + selection.y) {
			return new Region(selection.x, selection.y);
		}
		return new Region(offset, 0);
	}
	
  private static boolean includes(int offset1, int length1, int offset2, int length2) {
    if (offset2 < offset1 || offset2 + length2 > offset1 + length1)
      return false;
    return true;
  }
	
	public IInformationControlCreator getHoverControlCreator() {
		return creator;
	}
	
	/**
	 * One buffer is reused across calls; each hover copies its result out before returning.
	 */
	private final StringBuffer buffer = new StringBuffer();
	
}
