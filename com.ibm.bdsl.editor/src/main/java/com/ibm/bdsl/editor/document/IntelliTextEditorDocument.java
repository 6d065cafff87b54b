package com.ibm.bdsl.editor.document;

import ilog.rules.brl.parsing.IlrBRLParserManager;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.Locale;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.ibm.bdsl.editor.IntelliTextEditor;
import com.ibm.bdsl.editor.problem.ResourceProblemManager;
import com.ibm.bdsl.viewer.problem.ProblemManager;
import com.ibm.bdsl.viewer.text.IntelliTextDocument;

/**
 * The document of the workbench editor: its problems are resource problems, and selecting a node
 * reveals it in the editor that shows the document.
 */
public class IntelliTextEditorDocument extends IntelliTextDocument {

	public IntelliTextEditorDocument(String language, Locale locale, IlrBRLParserManager parserManager) {
		super(language, locale, parserManager);
	}

	/**
	 * Called from the constructor of the base document, so it uses no field of this class.
	 */
	@Override
	protected ProblemManager createProblemManager() {
		return new ResourceProblemManager();
	}

	@Override
	public void selectNode(IlrSyntaxTree.Node node) {
		// A null region, or no matching active editor, leaves the selection unchanged.
		Region region = getRegion(node, false);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active workbench window, nothing is revealed.
		IEditorPart part = window != null ? window.getActivePage().getActiveEditor() : null;
		if (region != null && part instanceof IntelliTextEditor) {
			IntelliTextEditor editor = (IntelliTextEditor) part;
			// Only an active editor that shows this very document is moved.
			if (editor.getDocumentProvider().getDocument(editor.getEditorInput()) == this)
				editor.selectAndReveal(region.getOffset(), region.getLength());
		}
	}
}
