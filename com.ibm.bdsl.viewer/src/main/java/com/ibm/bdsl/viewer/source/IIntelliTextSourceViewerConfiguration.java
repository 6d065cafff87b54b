package com.ibm.bdsl.viewer.source;

import org.eclipse.jface.text.information.IInformationPresenter;

/**
 * Extension to a source viewer configuration for an intellitext source viewer.
 * A configuration interface for each of the information controls or specialized
 * service that can be attached to the source viewer
 * @see {@link IntelliTextSourceViewer} {@link SourceViewerConfiguration}
 */
public interface IIntelliTextSourceViewerConfiguration 
{
	/**
	 * Method focusing on completion proposals (Source is context help/Eclipse help/InputHelper)
	 * @param viewer
	 */
	public abstract IInformationPresenter getCompletionPresenter(IntelliTextSourceViewer viewer);

	/**
	 * Method focusing on content correction
	 * @param viewer
	 */
	public abstract IntelliTextCorrectingStrategy getContentCorrector(IntelliTextSourceViewer viewer);

	/**
	 * Method focusing on commenting content
	 */
	public abstract IntelliTextCommentStrategy getContentComment();

	/**
	 * Method focusing on outline (return an appropriate IInformationPresenter subclass as needed)
	 * @param viewer
	 */
	public abstract IInformationPresenter getOutlinePresenter(IntelliTextSourceViewer viewer);
	
}
