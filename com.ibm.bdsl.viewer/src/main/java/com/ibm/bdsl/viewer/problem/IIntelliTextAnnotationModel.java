package com.ibm.bdsl.viewer.problem;

import java.util.Iterator;

import org.eclipse.jface.text.Position;

/**
 * Gives access to an annotation model's annotations and to the text position of each one.
 */
public interface IIntelliTextAnnotationModel 
{
	Iterator<IIntelliTextAnnotation> getIntelliTextAnnotationIterator();

	Position getPosition(IIntelliTextAnnotation annotation);
}
