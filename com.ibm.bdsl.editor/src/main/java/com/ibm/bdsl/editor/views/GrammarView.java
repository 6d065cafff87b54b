/*
 * Keeps one grammar page for each IntelliText editor and shows the page of the active one, falling
 * back to a message page when there is none. Each page is obtained from its editor through the
 * adapter for GrammarViewPage, and is disposed when the view drops that editor.
 */
package com.ibm.bdsl.editor.views;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

import com.ibm.bdsl.editor.IntelliTextEditor;

/**
 * The view that shows, for the active rule editor, the grammar page it gives.
 */
public class GrammarView extends PageBookView {

	@Override
	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		// A page must be initialized with the view's site before its control is created in the
		// page book.
		initPage(page);
		page.createControl(book);
		page.setMessage("The active editor has no grammar."); //$NON-NLS-1$
		return page;
	}

	@Override
	protected PageRec doCreatePage(IWorkbenchPart part) {
		// The page is asked of the editor itself through its adapter.
		GrammarViewPage page = part.getAdapter(GrammarViewPage.class);
		initPage(page);
		page.createControl(getPageBook());
		return new PageRec(part, page);
	}

	@Override
	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		// The page is disposed first, then the record that binds it to the part.
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	@Override
	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		// The editor active when the view opens is the first part it makes a page for; without a
		// workbench page there is none.
		return page != null ? page.getActiveEditor() : null;
	}

	@Override
	protected boolean isImportant(IWorkbenchPart part) {
		// Only IntelliText editors get a page of their own; other parts don't change which page is
		// shown.
		return part instanceof IntelliTextEditor;
	}
}
