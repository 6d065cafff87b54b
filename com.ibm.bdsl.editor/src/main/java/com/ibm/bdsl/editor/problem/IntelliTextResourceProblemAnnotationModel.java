/*
 * Keeps problem annotations for one resource, drawn from problems reported while the document is
 * dirty and from the resource's problem markers. connected and disconnected toggle an active flag,
 * and dirty problems are accepted only while the model is both active and dirty. Clearing the
 * dirty flag drops every problem annotation again. Single additions and removals pass false to the
 * base methods, so that a batch fires one model change at its end, as in addDirtyProblems,
 * removeAllProblems and catchupProblems.
 */
package com.ibm.bdsl.editor.problem;

import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.editor.marker.IMarkerModel;
import com.ibm.bdsl.editor.marker.IntelliTextMarkerAnnotation;
import com.ibm.bdsl.editor.marker.IntelliTextResourceMarkerAnnotationModel;
import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Position;

/**
 * Implementation of a Problem Annotation Model.
 */
public abstract class IntelliTextResourceProblemAnnotationModel extends IntelliTextResourceMarkerAnnotationModel implements IIntelliTextProblemAnnotationModel {

	/**
	 * Handed to every problem annotation that createProblemAnnotation builds.
	 */
	private final IMarkerModel markerModel;

	/**
	 * True between connected and disconnected; acceptDirtyProblem checks it.
	 */
	private boolean active;
	private boolean dirty;

	public IntelliTextResourceProblemAnnotationModel(final IMarkerModel markerModel, final IResource resource) {
		super(resource);
		this.markerModel = markerModel;
	}

	@Override
	protected void connected() {
		super.connected();
		this.active = true;
	}

	@Override
	protected void disconnected() {
		// Cleared before the base disconnect runs, so no dirty problem is accepted during or after
		// it.
		this.active = false;
		super.disconnected();
	}

	protected IntelliTextProblemAnnotation createProblemAnnotation(final ResourceProblem problem) {
		return new IntelliTextProblemAnnotation(this.markerModel, problem);
	}

	protected final void addProblemAnnotation(final ResourceProblem problem) {
		if (isAcceptable(problem)) {
			final Position position = createPositionFromProblem(problem);
			if (position != null) {
				final IntelliTextProblemAnnotation annotation = createProblemAnnotation(problem);
				try {
					// Passing false defers the change event; the caller fires it once the batch is
					// done, as addDirtyProblems does.
					addAnnotation(annotation, position, false);
				} catch (final BadLocationException e) {
					IntelliTextPlugin.getDefault().log(e);
				}
			}
		}
	}

	protected Position createPositionFromProblem(final ResourceProblem problem) {
		int offset = problem.getOffset();
		int end = offset + problem.getLength();
		// A negative problem length puts end before offset. Example: offset 10 and length -4 give
		// end 6, and the swap yields offset 6 and end 10.
		if (offset > end) {
			// swap offset and end
			final int sum = offset + end;
			offset = sum - offset;
			end = sum - offset;
		}

		final int length = this.fDocument.getLength();

		// An offset at or past the document length is moved to the last character; Math.max keeps
		// an empty document at offset 0. Example: length 50, offset 50, problem length 3 gives
		// offset 49, end clamped to 50, length 1.
		offset = Math.max(0, offset >= length ? length - 1 : offset);
		// Clamps end to the document length. Example: document length 50, offset 20 and problem
		// length 40 give end 60, clamped to 50, so the position length is 30.
		final int positionLength = Math.min(length, end) - offset;
		return new Position(offset, positionLength);
	}

	protected boolean isAcceptable(final ResourceProblem problem) {
		return problem != null;
	}

	public final boolean isActive() {
		return this.active;
	}

	@Override
	public boolean isDirty() {
		return this.dirty;
	}

	@Override
	public void setDirty(final boolean dirty) {
		// Only a change of state acts. Going from dirty to clean removes every problem annotation,
		// while setting dirty again adds nothing by itself.
		if (dirty != this.dirty) {
			this.dirty = dirty;
			if (!dirty) {
				removeAllProblems();
			}
		}
	}

	protected void acceptDirtyProblem(final ResourceProblem problem) {
		if (isActive() && isDirty()) {
			addProblemAnnotation(problem);
		}
	}

	@Override
	public void addDirtyProblems(final ResourceProblemManager resourceProblemManager) {
		for (final ResourceProblem problem : (Collection<ResourceProblem>) (Collection) resourceProblemManager.getProblems()) {
			acceptDirtyProblem(problem);
		}
		// Fires once after the loop, even when no problem was added because the model was inactive
		// or clean.
		fireModelChanged();
	}

	@Override
	public void removeAllProblems() {
		boolean changed = false;
		for (final Iterator<IIntelliTextAnnotation> it = super.getIntelliTextAnnotationIterator(); it.hasNext();) {
			final IIntelliTextAnnotation annotation = it.next();
			// Only marker annotations that isProblem recognises are removed; other annotations
			// stay.
			if (annotation instanceof IntelliTextMarkerAnnotation && isProblem((IntelliTextMarkerAnnotation) annotation)) {
				removeAnnotation((IntelliTextMarkerAnnotation) annotation, false);
				changed = true;
			}
		}
		if (changed) {
			fireModelChanged();
		}
	}

	protected boolean isProblem(final IntelliTextMarkerAnnotation annotation) {
		if (annotation.isProblem()) {
			return true;
		}

		// A marker annotation also counts as a problem when its marker has the boolean attribute
		// brlProblem set to true; a missing attribute reads as false.
		if (annotation.getMarker() != null && annotation.getMarker().getAttribute("brlProblem", false)) {
			return true;
		}

		return false;
	}

	@Override
	public Iterator<IntelliTextProblemAnnotation> getProblemIterator() {
		return getAnnotationIterator(IntelliTextProblemAnnotation.class);
	}

	/**
	 * Adds an annotation for each marker from retrieveMarkers that is a problem marker, then fires
	 * one model change.
	 */
	public void catchupProblems() {
		IMarker[] markers = null;
		try {
			// On CoreException the error is logged, markers stays null and no change event fires.
			markers = retrieveMarkers();
		} catch (final CoreException e) {
			IntelliTextPlugin.getDefault().log(e);
		}

		if (markers != null) {
			for (int i = 0; i < markers.length; i++) {
				final IMarker marker = markers[i];
				// Only markers of the PROBLEM type or its subtypes are added. A marker that throws
				// a CoreException is logged and skipped.
				try {
					if (marker.isSubtypeOf(IMarker.PROBLEM)) {
						addMarkerAnnotation(marker);
					}
				} catch (final CoreException e) {
					IntelliTextPlugin.getDefault().log(e);
				}
			}
			fireModelChanged();
		}
	}
}
