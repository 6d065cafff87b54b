package com.ibm.bdsl.editor.marker;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.texteditor.MarkerAnnotation;

import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;
import com.ibm.bdsl.viewer.problem.Problem;

/**
 * An annotation for a business rule problem marker, described by the marker attributes
 * "message", "fixable", "contextualInformation" and "severity".
 */
public class IntelliTextMarkerAnnotation extends MarkerAnnotation implements IIntelliTextAnnotation {

	public IntelliTextMarkerAnnotation(IMarker marker) {
		super(marker);
	}

	/**
	 * A marker annotation is persisted with its marker.
	 */
	public boolean isTemporary() {
		return false;
	}

	/**
	 * False here: a persisted problem is recognized by its marker attribute "brlProblem".
	 */
	public boolean isProblem() {
		return false;
	}

	public boolean isMultiLine() {
		return true;
	}

	public boolean isFixable() {
		// Defaults apply when an attribute is absent: not fixable, an empty message, error
		// severity and null contextual information.
		return getMarker().getAttribute("fixable", false); //$NON-NLS-1$
	}

	public String getMessage() {
		return getMarker().getAttribute(IMarker.MESSAGE, ""); //$NON-NLS-1$
	}

	public String getSeverityMessage() {
		// A marker without a severity is reported as an error.
		return Problem.getSeverityMessage(getMarker().getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
	}

	public String getContextualInformation() {
		return getMarker().getAttribute("contextualInformation", null); //$NON-NLS-1$
	}
}
