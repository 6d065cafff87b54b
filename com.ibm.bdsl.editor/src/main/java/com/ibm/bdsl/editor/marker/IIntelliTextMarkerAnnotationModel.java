package com.ibm.bdsl.editor.marker;

import java.util.Iterator;

import org.eclipse.jface.text.source.IAnnotationModel;

import com.ibm.bdsl.viewer.problem.IIntelliTextAnnotationModel;

/**
 * The annotation model of the marker based IntelliText annotations of the workbench editor.
 */
public interface IIntelliTextMarkerAnnotationModel extends IIntelliTextAnnotationModel, IAnnotationModel {

	/**
	 * Returns an iterator over the annotations that are instances of the given type.
	 */
	<T> Iterator<T> getAnnotationIterator(Class<T> type);
}
