package com.ibm.bdsl.editor.contentoutline;

import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * An outline page that is refreshed after each parse of the document.
 */
public interface IUpdatableOutlinePage extends IContentOutlinePage {

	/**
	 * Refreshes the page from the current syntax tree.
	 */
	void update();
}
