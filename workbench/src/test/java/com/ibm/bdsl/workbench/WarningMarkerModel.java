package com.ibm.bdsl.workbench;

import org.eclipse.core.resources.IMarker;

import com.ibm.bdsl.editor.marker.MarkerModel;

/**
 * The marker model that the test bundle contributes for its builder: every problem is a warning.
 */
public class WarningMarkerModel extends MarkerModel {
	/**
	 * Ignores brlSeverity, so every problem, whatever its severity, becomes a warning.
	 */
	@Override
	public int getMarkerSeverity(int brlSeverity) {
		return IMarker.SEVERITY_WARNING;
	}
}
