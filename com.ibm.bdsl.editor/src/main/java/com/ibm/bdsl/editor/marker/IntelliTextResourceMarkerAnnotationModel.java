package com.ibm.bdsl.editor.marker;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.texteditor.IMarkerUpdater;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.ResourceMarkerAnnotationModel;

import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotation;

/**
 * The resource marker annotation model under the problem model of the editor: its marker
 * annotations are IntelliText annotations, and only the marker updaters it accepts are installed.
 */
public abstract class IntelliTextResourceMarkerAnnotationModel extends ResourceMarkerAnnotationModel
		implements IIntelliTextMarkerAnnotationModel {

	public IntelliTextResourceMarkerAnnotationModel(IResource resource) {
		super(resource);
	}

	/**
	 * Tells whether a marker updater contributed to the platform is installed on this model.
	 */
	protected abstract boolean isMarkerUpdaterAccepted(IMarkerUpdater markerUpdater);

	@Override
	protected void addMarkerUpdater(IMarkerUpdater markerUpdater) {
		// A rejected updater is never added to this model.
		if (isMarkerUpdaterAccepted(markerUpdater))
			super.addMarkerUpdater(markerUpdater);
	}

	@Override
	protected MarkerAnnotation createMarkerAnnotation(IMarker marker) {
		// Every marker annotation the base model creates is an IntelliTextMarkerAnnotation, so
		// getIntelliTextAnnotationIterator sees all of them.
		return new IntelliTextMarkerAnnotation(marker);
	}

	public Iterator<IIntelliTextAnnotation> getIntelliTextAnnotationIterator() {
		return getAnnotationIterator(IIntelliTextAnnotation.class);
	}

	/**
	 * Returns a snapshot of the annotations that are instances of the given type.
	 */
	@SuppressWarnings("unchecked")
	public <T> Iterator<T> getAnnotationIterator(Class<T> type) {
		// The matches are copied into a new list, so the caller may change the model while
		// iterating.
		ArrayList<T> res = new ArrayList<T>();
		for (Iterator<Annotation> it = getAnnotationIterator(false); it.hasNext();) {
			Annotation cursor = it.next();
			// isInstance has checked the type, so the cast below cannot fail.
			if (type.isInstance(cursor))
				res.add((T) cursor);
		}
		return res.iterator();
	}

	public Position getPosition(IIntelliTextAnnotation annotation) {
		// Every IIntelliTextAnnotation passed here must also be an Annotation, or the cast throws
		// ClassCastException.
		return getPosition((Annotation) annotation);
	}
}
