package com.ibm.bdsl.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.editor.source.IntelliTextSourceEditor;
import com.ibm.bdsl.example.SampleEditor;

/**
 * The jobs of the editor, through the sample editor opened on a workspace file as a user opens it.
 */
public class EditorJobsTest {
	private IWorkbenchPage page;
	private SampleEditor editor;
	private IntelliTextEditorDocument document;
	private IntelliTextSourceEditor viewer;

	@Before
	public void open() throws Exception {
		IFile file = WorkspaceSetup.createSampleProject(ResourcesPlugin.getWorkspace());
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		editor = (SampleEditor) IDE.openEditor(page, file);
		document = (IntelliTextEditorDocument) editor.getDocumentProvider().getDocument(editor.getEditorInput());
		viewer = editor.getIntelliTextSourceViewer();
		settle();
	}

	@After
	public void close() {
		page.closeAllEditors(false);
		settle();
	}

	/** Lets the parse and the presentation that follow an edit run. */
	private void settle() {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 800;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.timerExec(20, () -> { });
		while (display.readAndDispatch())
			;
	}

	@Test
	public void opensParsesAndHighlights() {
		assertNotNull(document.getSyntaxTree());
		StyleRange keyword = viewer.getTextWidget().getStyleRangeAtOffset(0);
		assertNotNull(keyword);
		assertEquals(new RGB(0x7F, 0, 0x55), keyword.foreground.getRGB());
		assertEquals(SWT.BOLD, keyword.fontStyle & SWT.BOLD);
		assertTrue(editor.getText().startsWith("if"));
	}
}
