package com.ibm.bdsl.editor.problem;

import com.ibm.bdsl.editor.marker.IIntelliTextMarkerAnnotationModel;

import java.util.Iterator;

/**
 * Defines the behavior of annotation models that are used to report problems on their associated document.
 */
public interface IIntelliTextProblemAnnotationModel extends IIntelliTextMarkerAnnotationModel {
	/** Returns whether the document is considered to be in the "dirty" state. @return whether the document is "dirty" */
	public boolean isDirty();

	/**
	 * Adds the problems contained in the given problem manager that match the current "dirty" state.
	 * @param problemManager the model to be added
	 */
	public void addDirtyProblems(ResourceProblemManager problemManager);

	/** Sets the "dirty" state of the document to the given value. @param dirty the "dirty" state */
	public void setDirty(boolean dirty);

	/** Returns an iterator for extracting all {@link IntelliTextProblemAnnotation}s from this model. */
	public Iterator<IntelliTextProblemAnnotation> getProblemIterator();

	/** Removes all problem annotations from this model. */
	public void removeAllProblems();
}
