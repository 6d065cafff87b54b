package com.ibm.bdsl.editor.problem;

import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.editor.marker.AbstractIntelliTextMarkerAnnotationModel;
import com.ibm.bdsl.editor.marker.IMarkerModel;
import com.ibm.bdsl.editor.marker.IntelliTextMarkerAnnotation;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;

/**
 * Annotation model that reports problems on its document.
 * <p>
 * The model considers the document to be in "dirty" and "non-dirty" states. Problems are only added while the model
 * is connected and the document is "dirty"; switching back to the "non-dirty" state removes all problem annotations.
 */
public abstract class AbstractIntelliTextProblemAnnotationModel extends AbstractIntelliTextMarkerAnnotationModel
		implements IIntelliTextProblemAnnotationModel {
	/** The marker model being used by the model. */
	private final IMarkerModel markerModel;

	/** Whether the document is currently in the "dirty" state. */
	private boolean dirty;

	/**
	 * Whether this model instance is currently connected to a document.
	 */
	private boolean active;

	/**
	 * Creates a new annotation model that adds and removes problem annotations in response to problem markers.
	 * @param markerModel this marker model will be used during the creation of problem markers and annotations
	 */
	public AbstractIntelliTextProblemAnnotationModel(IMarkerModel markerModel) {
		super();
		this.markerModel = markerModel;
	}

	@Override
	protected void connected() {
		super.connected();
		// active becomes true only after the super class has connected the document.
		this.active = true;
	}

	@Override
	protected void disconnected() {
		// Cleared before the super class disconnects, so no problem is accepted while the document
		// is being released.
		this.active = false;
		super.disconnected();
	}

	/**
	 * Returns the new {@link IntelliTextProblemAnnotation} derived from the given {@link ResourceProblem}.
	 */
	protected IntelliTextProblemAnnotation createProblemAnnotation(ResourceProblem problem) {
		return new IntelliTextProblemAnnotation(this.markerModel, problem);
	}

	/** Creates and adds a new annotation from the given problem to this model. */
	protected final void addProblemAnnotation(ResourceProblem problem) {
		if (this.isAcceptable(problem)) {
			final Position position = this.createPositionFromProblem(problem);
			if (position != null) {
				final IntelliTextProblemAnnotation annotation = this.createProblemAnnotation(problem);
				try {
					// false keeps this add from firing an event; callers fire a single model
					// change after a batch.
					this.addAnnotation(annotation, position, false);
				}
				catch (BadLocationException e) {
					IntelliTextPlugin.getDefault().log(e);
				}
			}
		}
	}

	/** Generates a new position for this problem, based on its location, considering the document's current length. */
	protected Position createPositionFromProblem(ResourceProblem problem) {
		// Example: offset 10 and length 5 give the range 10 to 15.
		int problemStart = problem.getOffset();
		int problemEnd = problemStart + problem.getLength();
		if (problemStart > problemEnd) {
			// Make sure that start is before end
			final int temp = problemStart + problemEnd;
			problemStart = temp - problemStart;
			problemEnd = temp - problemStart;
		}

		final int documentLength = this.fDocument.getLength();

		// A problem starting at or past the document end is moved to the last character so it stays
		// visible, e.g. start 20 in a 20-character document becomes 19; the end is then clamped to 20.
		problemStart = Math.max(0, (problemStart >= documentLength) ? documentLength - 1 : problemStart); // Make sure
																										// the problem is
																										// visible
		problemEnd = Math.min(documentLength, problemEnd); // Fit the problem in the document

		final Position position = new Position(problemStart, problemEnd - problemStart);
		return position;
	}

	/**
	 * Returns whether a problem should be included in this model.
	 * @param problem may be <code>null</code>
	 * @return <code>true</code> by default unless the given problem is <code>null</code>
	 */
	protected boolean isAcceptable(ResourceProblem problem) {
		if (problem == null) {
			return false;
		}
		else {
			return true;
		}
	}

	public final boolean isActive() {
		return this.active;
	}

	/** Returns whether the document is considered to be in "dirty" state. @return whether the document is "dirty" */
	public boolean isDirty() {
		return this.dirty;
	}

	/** Sets the "dirty" state of the document to the given value. @param dirty the "dirty" state */
	public void setDirty(boolean dirty) {
		if (dirty != this.dirty) {
			this.dirty = dirty;
			// Only leaving the dirty state clears problems; entering it keeps what is already
			// there.
			if (!dirty) {
				this.removeAllProblems();
			}
		}
	}

	/** Translates the given problem into an annotation. @param problem the problem */
	protected void acceptDirtyProblem(ResourceProblem problem) {
		// Problems are added only while connected and dirty; all others are dropped.
		if (this.isActive() && this.isDirty()) {
			this.addProblemAnnotation(problem);
		}
	}

	/**
	 * Adds the problems contained in the given problem manager that match the current "dirty" state.
	 * @param problemManager the model to be added to this model
	 */
	public void addDirtyProblems(ResourceProblemManager problemManager) {
		// The manager's problems must be a Collection of ResourceProblem, or the casts fail.
		final Iterator<?> problemIterator = ((Collection<?>) problemManager.getProblems()).iterator();
		while (problemIterator.hasNext()) {
			this.acceptDirtyProblem((ResourceProblem) problemIterator.next());
		}
		// Fires once for the whole batch, even when nothing was added.
		this.fireModelChanged();
	}

	/** Removes all problem annotations from this model. */
	public void removeAllProblems() {
		boolean changed = false;
		Iterator<?> e = super.getAnnotationIterator();
		while (e.hasNext()) {
			final Annotation annotation = (Annotation) e.next();
			if ((annotation instanceof IntelliTextMarkerAnnotation)
					&& this.isProblem((IntelliTextMarkerAnnotation) annotation)) {
				this.removeAnnotation(annotation, false);
				changed = true;
			}
		}
		if (changed) {
			this.fireModelChanged();
		}
	}

	/**
	 * Returns whether the given annotation is a problem.
	 * @param annotation the annotation to check
	 * @return true if the given annotation is a problem
	 */
	protected boolean isProblem(IntelliTextMarkerAnnotation annotation) {
		if (annotation.isProblem()) {
			return true;
		}
		else if (annotation.getMarker() != null && annotation.getMarker().getAttribute("brlProblem", false)) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	/** Makes the model aware of all problem markers associated with this model's document. */
	public void catchupProblems() {
		// When markers cannot be read the error is logged, the model is left unchanged and no event
		// is fired.
		IMarker[] markers = (IMarker[]) null;
		try {
			markers = this.retrieveMarkers();
		}
		catch (CoreException e) {
			IntelliTextPlugin.getDefault().log(e);
		}
		if (markers != null) {
			for (int i = 0; i < markers.length; i++) {
				IMarker marker = markers[i];
				// Only markers of the problem type or its subtypes are turned into annotations; a
				// marker that cannot be read is logged and skipped.
				try {
					if (marker.isSubtypeOf(IMarker.PROBLEM)) {
						this.addMarkerAnnotation(marker);
					}
				}
				catch (CoreException e) {
					IntelliTextPlugin.getDefault().log(e);
				}
			}
			// One change event for all markers added above.
			this.fireModelChanged();
		}
	}
}
