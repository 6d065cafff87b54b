package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotationModel;

import ilog.rules.shared.util.IlrStringUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.IAnnotationHoverExtension;
import org.eclipse.jface.text.source.ILineRange;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.LineRange;

/**
 * Vertical ruler hover that joins the messages of every annotation starting on the hovered line
 * into HTML text.
 */
public class IntelliTextAnnotationHover implements IAnnotationHover, IAnnotationHoverExtension {

	private static final String CLASSNAME = "IntelliTextAnnotationHover";
		
	private final IInformationControlCreator creator;
	/**
	 * Reused between calls and cleared after each use, so this hover is not safe for concurrent
	 * use.
	 */
	private TreeMap<Position,IIntelliTextAnnotation> annotations;
	private StringBuffer buffer;
	
	public IntelliTextAnnotationHover(IInformationControlCreator creator) 
	{
		this.creator = creator;
	}
	
	public IInformationControlCreator getHoverControlCreator() 
	{
		return creator;
	}

	public boolean canHandleMouseCursor() 
	{
		return false;
	}

	public String getHoverInfo(ISourceViewer sourceViewer, int someLineNumber) 
	{
		return getMessageForLine(sourceViewer, someLineNumber);
	}

	public Object getHoverInfo(ISourceViewer sourceViewer, ILineRange lineRange, int visibleNumberOfLines) 
	{
		return getHoverInfo(sourceViewer, lineRange.getStartLine());
	}

	public ILineRange getHoverLineRange(ISourceViewer viewer, int lineNumber) 
	{
		return new LineRange(lineNumber,1);
	}
	
	/**
	 * Orders positions by offset only. Two annotations at the same offset are treated as one key,
	 * and only the last one survives. Subtraction cannot overflow because offsets are never
	 * negative.
	 */
	private final static Comparator<Position> POSITION_COMPARATOR = new Comparator<Position>() 
	{
		public int compare(Position arg0, Position arg1) 
		{
			return arg0.getOffset() - arg1.getOffset();
		}
	};
	
	/**
	 * Get message for a Line.
	 *   
	 * @param viewer Viewer containing information
	 * @param line Line where the msg is expected
	 * @return String representing the msg, or null
	 */
	private String getMessageForLine(ISourceViewer viewer, int line) 
	{
		IDocument document = viewer.getDocument();
		// The cast requires the viewer's annotation model to implement
		// IIntelliTextAnnotationModel.
		IIntelliTextAnnotationModel model = (IIntelliTextAnnotationModel) viewer.getAnnotationModel();
		
		// No model then no info
		if (model == null)
			return null;

		// Create list of annotations if needed
		if (annotations == null)
			annotations = new TreeMap<Position,IIntelliTextAnnotation>(POSITION_COMPARATOR);

		// Compute message = concatenated annotations messages
		Iterator<IIntelliTextAnnotation> iter=model.getIntelliTextAnnotationIterator();
		while (iter.hasNext()) {
			IIntelliTextAnnotation cursor=(IIntelliTextAnnotation) iter.next();
			Position pos=model.getPosition(cursor);
			
			if (isPositionAtLine(pos, line, document))
				annotations.put(pos, cursor);
		}

		// Sanity
		int size = annotations.size();
		if (size > 0) {
			if (buffer == null)
				buffer = new StringBuffer();
			else
				buffer.setLength(0);

			// Extract message(s)
			if (size > 1) {
				// With several markers, a heading is followed by one list item per annotation, in
				// offset order.
				buffer.append(IntelliTextBundle.getDefault().getString("IntelliTextAnnotationHover.MultipleMarkers")); //$NON-NLS-1$
				Iterator<IIntelliTextAnnotation> m=annotations.values().iterator();
				while (m.hasNext()) {
					computeMessage((m.next()), true);
				}
			}
			else {
				IIntelliTextAnnotation annotation = annotations.values().iterator().next();
				computeMessage(annotation, false);
			}

			// Clears the map so annotations from this line do not leak into the next hover.
			annotations.clear();
			return buffer.toString();
		}
		return null;
	}

	/**
	 * Returns true if given position is at given line.
	 * 
	 * @param position position to test
	 * @param line given line
	 * @param doc document containing the position    
	 * @return boolean indicating the line
	 */
	public static boolean isPositionAtLine(final Position position, final int line, final IDocument doc) 
	{
		try 
		{
			// Deleted positions can carry negative offsets or lengths; these count as off the
			// line. Only the start offset decides the line, so a multi-line annotation matches
			// only its first line.
			if (position.getOffset() > -1 && position.getLength() > -1) {
				int candidate = doc.getLineOfOffset(position.getOffset());
				if (candidate == line)
					return true;
				return false;
			}
			else {
				return false;
			}
		}
		catch (BadLocationException e) 
		{
			return false;
		}

	}

	/**
	 * Appends the HTML message of an intellitext annotation to the buffer.
	 * 
	 * @param annotation annotation information
	 * @param multiple use <li> if multiple annotation
	 */
	private void computeMessage(IIntelliTextAnnotation annotation, boolean multiple)
	{
		StringBuffer buf = new StringBuffer();
		String severityMsg = annotation.getSeverityMessage();
		if (severityMsg != null) {
			buf.append("<b><i>"); //$NON-NLS-1$
			buf.append(severityMsg);
			buf.append("</i></b> : "); //$NON-NLS-1$
		}
		// The message is escaped before use while the severity text is inserted as is. An
		// annotation with neither adds nothing, not even an empty list item.
		String msg = IlrStringUtil.escape(annotation.getMessage());
		if (msg != null) {
			buf.append(msg);
		}
		if (buf.length() > 0) {
			if (multiple)
				buffer.append("<li>"); //$NON-NLS-1$
			buffer.append(buf.toString());
			if (multiple)
				buffer.append("</li>"); //$NON-NLS-1$
		}
	}
}
