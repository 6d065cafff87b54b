package com.ibm.bdsl.viewer.source;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;

/**
 * Extension for an annotation.
 * 
 * This interfaces define services not available to {@link org.eclipse.jface.text.source.Annotation}. 
 * 
 */
public interface IIntelliTextAnnotationExtension
{
	/**
	 * Selects the given annotation in the document and annotation model. The provided document
	 * and model belong to the viewer.
	 * 
	 * @param document the viewer's document
	 * @param model the viewer's annotation model
	 */
	void select(IDocument document, IAnnotationModel model);
}
