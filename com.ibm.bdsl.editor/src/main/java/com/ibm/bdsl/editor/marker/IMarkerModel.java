package com.ibm.bdsl.editor.marker;

/**
 * Maps the severity of a business rule problem (0 info, 1 warning, 2 error, 3 semantic error) to
 * the type and the severity of the Eclipse marker that reports it. One model is contributed per
 * builder id through the extension point <code>com.ibm.bdsl.editor.markerModel</code>.
 */
public interface IMarkerModel {

	/**
	 * Returns the type of the marker for a problem of the given severity; it is a sub type of
	 * <code>org.eclipse.core.resources.problemmarker</code>.
	 */
	String getMarkerType(int brlSeverity);

	/**
	 * Returns the <code>IMarker.SEVERITY_*</code> of the marker for a problem of the given severity.
	 */
	int getMarkerSeverity(int brlSeverity);
}
