package com.ibm.bdsl.editor.source;

import com.ibm.bdsl.editor.marker.IMarkerModel;
import com.ibm.bdsl.editor.problem.IntelliTextResourceProblemAnnotationModel;

import org.eclipse.core.resources.IResource;
import org.eclipse.ui.texteditor.IMarkerUpdater;

/**
 * Specialization of the Intellitxt annotation model that accepts every marker updater.
 */

public class IntelliTextEditorAnnotationModel extends IntelliTextResourceProblemAnnotationModel {

	public IntelliTextEditorAnnotationModel(final IMarkerModel markerModel, final IResource resource) {
		super(markerModel, resource);
	}

	/**
	 * Returns true for every updater, so no marker updater is rejected.
	 */
	@Override
	protected boolean isMarkerUpdaterAccepted(final IMarkerUpdater markerUpdater) {
		/*
		 * Accept all markers that have marker updaters.
		 */
		return true;
	}
}
