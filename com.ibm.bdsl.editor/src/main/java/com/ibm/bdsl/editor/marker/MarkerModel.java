package com.ibm.bdsl.editor.marker;

import org.eclipse.core.resources.IMarker;

/**
 * The default marker model: every problem is a <code>com.ibm.bdsl.editor.problem</code> marker,
 * errors and semantic errors with the error severity.
 */
public class MarkerModel implements IMarkerModel {

	public static final String PROBLEM_MARKER_TYPE = "com.ibm.bdsl.editor.problem"; //$NON-NLS-1$

	public String getMarkerType(int brlSeverity) {
		// All severities share one marker type; only the marker severity differs.
		return PROBLEM_MARKER_TYPE;
	}

	public int getMarkerSeverity(int brlSeverity) {
		switch (brlSeverity) {
		case 0:
			return IMarker.SEVERITY_INFO;
		case 1:
			return IMarker.SEVERITY_WARNING;
		// Any other value maps here, including 3 for semantic errors and any value out of range.
		default:
			return IMarker.SEVERITY_ERROR;
		}
	}
}
