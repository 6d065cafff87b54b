/*
 * Drives the sample editor end to end in a running workbench. Each test opens the workspace's
 * sample.rule as a user would, acts through the document, editor actions, popups, views, the ruler
 * and the preference dialog, and checks what the editor shows. Parsing and presentation run
 * through the UI event loop, so every step that changes state is followed by settle. open and
 * close undo shells, editors and markers so that one test's leftovers do not reach the next; the
 * file's text itself is shared across tests.
 */
package com.ibm.bdsl.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.rules.brl.IlrBRLMarker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ibm.bdsl.editor.IntelliTextEditor;
import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.editor.contentoutline.SyntaxTreeOutlinePage;
import com.ibm.bdsl.editor.document.IntelliTextEditorDocument;
import com.ibm.bdsl.editor.marker.IntelliTextMarkerAnnotation;
import com.ibm.bdsl.editor.marker.MarkerModel;
import com.ibm.bdsl.editor.problem.IIntelliTextProblemAnnotationModel;
import com.ibm.bdsl.editor.problem.IntelliTextProblemAnnotation;
import com.ibm.bdsl.editor.source.IntelliTextSourceEditor;
import com.ibm.bdsl.example.SampleEditor;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentListener;

/**
 * The jobs of the editor, through the sample editor opened on a workspace file as a user opens it.
 */
public class EditorJobsTest {
	/**
	 * The broken variant used by several tests drops " to ", giving "...set the category of the
	 * customer Gold;", which should yield exactly one problem that correction turns back into
	 * RULE.
	 */
	private static final String RULE = "if the age of the customer is less than 18 then set the category of the customer to Gold;";
	private IWorkbenchPage page;
	private IFile file;
	private SampleEditor editor;
	private IntelliTextEditorDocument document;
	private IntelliTextSourceEditor viewer;

	@Before
	public void open() throws Exception {
		// createSampleProject keeps an existing sample.rule, so the editor opens on whatever was
		// last saved; this is why savingDropsTheProblemsOfTheEdits writes the original text back.
		file = WorkspaceSetup.createSampleProject(ResourcesPlugin.getWorkspace());
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The cast assumes the editor that IDE picks for this file is the sample editor; otherwise
		// open throws ClassCastException.
		editor = (SampleEditor) IDE.openEditor(page, file);
		document = (IntelliTextEditorDocument) editor.getDocumentProvider().getDocument(editor.getEditorInput());
		viewer = editor.getIntelliTextSourceViewer();
		// Lets the first parse finish before tests read the syntax tree, folds or annotations.
		settle();
	}

	@After
	public void close() throws Exception {
		// Closes every shell but the main window, so a popup or dialog left open by a failed test
		// cannot be read by popups() in the next one.
		for (Shell shell : Display.getCurrent().getShells())
			if (shell != page.getWorkbenchWindow().getShell())
				shell.close();
		// false discards unsaved edits without a prompt, leaving the file as last saved.
		page.closeAllEditors(false);
		// A null type with subtypes included removes markers of every type, and depth zero limits
		// this to the file itself, so markers created by a test do not survive it.
		file.deleteMarkers(null, true, 0);
		settle();
	}

	/** Lets the parse and the presentation that follow an edit run. */
	private static void settle() {
		// Pumps for a fixed 800 ms rather than until the queue is first empty, because work
		// started by an edit can arrive after a momentary idle. Whenever nothing is pending, an
		// empty 20 ms timer is queued. The last loop then drains whatever is still queued.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 800;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.timerExec(20, () -> { });
		while (display.readAndDispatch())
			;
	}

	/** Types the text as the rule, as a user who selects all and types does. */
	private void setText(String text) {
		// One set call replaces the whole content in a single change, as select-all followed by
		// typing does.
		document.set(text);
		settle();
	}

	/** Runs an action of the editor, as its key binding or menu item does. */
	private void run(String actionId) {
		// Settling afterwards lets popups opened by the action be built before popups() reads
		// them.
		editor.getAction(actionId).run();
		settle();
	}

	/** The texts of the trees, tables and texts of the popups open beside the workbench window. */
	private String popups() {
		// Reads only visible shells other than the workbench window. Each tree item, table item
		// and styled text adds one line, so callers check with contains.
		StringBuilder b = new StringBuilder();
		for (Shell shell : Display.getCurrent().getShells())
			if (shell != page.getWorkbenchWindow().getShell() && shell.isVisible())
				collect(shell, b);
		return b.toString();
	}

	private static void collect(Control control, StringBuilder b) {
		// Tree, Table and StyledText are tested before Composite because all three are Composites
		// and would otherwise be walked as children instead of read as items.
		if (control instanceof Tree)
			collect(((Tree) control).getItems(), b);
		else if (control instanceof Table)
			for (TableItem item : ((Table) control).getItems())
				b.append(item.getText()).append('\n');
		else if (control instanceof StyledText)
			b.append(((StyledText) control).getText()).append('\n');
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, b);
	}

	private static void collect(TreeItem[] items, StringBuilder b) {
		for (TreeItem item : items) {
			b.append(item.getText()).append('\n');
			// Each item is expanded as it is read, so the tree is left fully open.
			item.setExpanded(true);
			collect(item.getItems(), b);
		}
	}

	private IIntelliTextProblemAnnotationModel annotationModel() {
		// The cast assumes the provider's annotation model implements the problem-model interface.
		return (IIntelliTextProblemAnnotationModel) editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
	}

	private List<String> problems() {
		// Collects problem messages in the model's iteration order; the list is empty when the
		// rule parses cleanly.
		List<String> res = new ArrayList<String>();
		for (Iterator<IntelliTextProblemAnnotation> i = annotationModel().getProblemIterator(); i.hasNext();)
			res.add(i.next().getMessage());
		return res;
	}

	@Test
	public void opensParsesAndHighlights() throws Exception {
		assertNotNull(document.getSyntaxTree());
		ProjectionAnnotationModel folds = viewer.getProjectionAnnotationModel();
		Iterator<?> fold = folds.getAnnotationIterator();
		// getLineLength includes the line delimiter, so the single fold runs from offset 0 through
		// the end of the fifth line, delimiter included.
		assertEquals(new Position(0, document.getLineOffset(4) + document.getLineLength(4)),
				folds.getPosition((Annotation) fold.next()));
		assertTrue(!fold.hasNext());
		StyleRange keyword = viewer.getTextWidget().getStyleRangeAtOffset(0);
		assertEquals(new RGB(0x7F, 0, 0x55), keyword.foreground.getRGB());
		// Masking with BOLD checks only the bold bit, so an extra style such as italic would still
		// pass.
		assertEquals(SWT.BOLD, keyword.fontStyle & SWT.BOLD);
		assertTrue(problems().isEmpty());
	}

	@Test
	public void showsProblemsAsAnnotations() {
		setText(RULE.replace(" to ", " "));
		assertEquals("[Missing 'to' before 'Gold']", problems().toString());
		// trim ignores any spaces around the severity text.
		assertEquals("Error", annotationModel().getProblemIterator().next().getSeverityMessage().trim());
	}

	@Test
	public void contentAssistProposesAndInserts() {
		String text = "if the age of the customer is less than 18 then ";
		setText(text);
		// With the caret at the end of text, assist proposes what may follow "then ".
		viewer.setSelectedRange(text.length(), 0);
		run("ContentAssistProposal");
		assertTrue(popups(), popups().contains("notify <customer>"));
		// choose looks for an item whose text equals this string exactly; if none exists nothing
		// is inserted and the next assertion fails.
		choose("notify <customer>");
		assertTrue(document.get(), document.get().startsWith(text + "notify "));
	}

	/** Chooses an item of a proposal popup, as Enter or a double-click does. */
	private void choose(String proposal) {
		// Searches every shell, the workbench window included. Each matching item is selected and
		// sent DefaultSelection, since setSelection alone fires no event.
		for (Shell shell : Display.getCurrent().getShells())
			for (Table table : tables(shell))
				for (TableItem item : table.getItems())
					if (item.getText().equals(proposal)) {
						table.setSelection(item);
						table.notifyListeners(SWT.DefaultSelection, new Event());
					}
		settle();
	}

	/**
	 * Depth-first list of tables under a control; the children of a table are not searched.
	 */
	private static List<Table> tables(Control control) {
		List<Table> res = new ArrayList<Table>();
		if (control instanceof Table)
			res.add((Table) control);
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				res.addAll(tables(child));
		return res;
	}

	@Test
	public void outlinePageIsUpdatedAfterAnEditAndRevealsTheSelectedNode() throws Exception {
		page.showView("org.eclipse.ui.views.ContentOutline");
		// Reactivating the editor after showing the view lets the outline page bind to this
		// editor.
		page.activate(editor);
		settle();
		SyntaxTreeOutlinePage outline = (SyntaxTreeOutlinePage) editor.getAdapter(IContentOutlinePage.class);
		Tree tree = (Tree) outline.getControl();
		assertEquals("rule : rule", tree.getItem(0).getText());
		// Index 3 is the fourth child of the root node, expected to be the actions node.
		TreeItem actions = tree.getItem(0).getItem(3);
		assertEquals("actions : actions", actions.getText());
		setText("if the age of the customer is less than 18 then notify the customer;");
		// The outline rebuilds its items after the edit, so the old actions item is disposed
		// rather than updated in place.
		assertTrue(actions.isDisposed());
		tree.setSelection(tree.getItem(0).getItem(2));
		// Selection is sent by hand because Tree.setSelection fires no event. The listener is
		// expected to select "then" in the text, giving offset indexOf("then") and length 4.
		tree.notifyListeners(SWT.Selection, new Event());
		settle();
		assertEquals(new Point(document.get().indexOf("then"), 4), viewer.getSelectedRange());
	}

	@Test
	public void popupsShowTheirContent() {
		// Each check is followed by close, so popups() reads only the popup that the next action
		// opens.
		run(IntelliTextEditor.SHOW_OUTLINE);
		assertTrue(popups(), popups().contains("conditions : conditions"));
		close(IntelliTextEditor.SHOW_GRAMMAR);
		assertTrue(popups(), popups().contains("rule ::= \"if\" conditions \"then\" actions"));
		close(IntelliTextEditor.SHOW_VOCABULARY);
		assertTrue(popups(), popups().contains("customer"));
		close(null);
		viewer.doOperation(32);
		settle();
		// The expected XML has the shape IlrVocabularyXmlDOMSerializer writes, with one concept
		// element and an identifier attribute for each concept.
		assertTrue(popups(), popups().contains("<concept identifier=\"customer\""));
		close(null);
		// Five characters past the start of "then" puts the caret just after "then " when one
		// character separates it from the actions.
		viewer.setSelectedRange(document.get().indexOf("then") + 5, 0);
		run(IntelliTextEditor.SHOW_COMPLETION);
		// Roles appear as angle-bracketed concept labels, the form IlrVocabularyHelper.toString
		// gives a template.
		assertTrue(popups(), popups().contains("set the category of <customer> to <category>"));
	}

	/** Closes the popups, then runs the next action if any. */
	private void close(String next) {
		// Closes every shell but the main window, then settles so the shells are disposed before
		// the next action runs.
		for (Shell shell : Display.getCurrent().getShells())
			if (shell != page.getWorkbenchWindow().getShell())
				shell.close();
		settle();
		if (next != null)
			run(next);
	}

	@Test
	public void grammarViewShowsTheGrammar() throws Exception {
		page.showView("com.ibm.bdsl.editor.views.grammar");
		page.activate(editor);
		settle();
		StringBuilder b = new StringBuilder();
		// Reading the whole workbench window finds the grammar text wherever the view lays it out.
		collect(page.getWorkbenchWindow().getShell(), b);
		assertTrue(b.toString().contains("actions ::= action \";\" actions"));
	}

	@Test
	public void formatAndCorrect() {
		setText(RULE.replace(" to ", " "));
		run(IntelliTextEditor.CORRECT);
		// Correction is expected to restore the missing word so the text equals RULE exactly.
		assertEquals(RULE, document.get());
		run("Format");
		// Format puts "if" and "then" on lines of their own and indents each part by four spaces,
		// using \n breaks.
		assertEquals("if\n    the age of the customer is less than 18\nthen\n    set the category of the customer to Gold;", document.get());
	}

	@Test
	public void reloadDefinitionTellsTheDocumentListeners() {
		List<String> events = new ArrayList<String>();
		// The listener records only parserChanged, so the list shows how often reload fires that
		// one event.
		document.addBRLDocumentListener(new IntelliTextDocumentListener() {
			public void startParsing(IntelliTextDocumentEvent e) { }
			public void stopParsing(IntelliTextDocumentEvent e) { }
			public void syntaxTreeChanged(IntelliTextDocumentEvent e) { }
			public void parserChanged(IntelliTextDocumentEvent e) { events.add("parserChanged"); }
			public void markerAdded(IntelliTextDocumentEvent e, IlrBRLMarker marker) { }
			public void documentSaved(IntelliTextDocumentEvent e) { }
			public void documentAboutToBeSaved(IntelliTextDocumentEvent e) { }
			public void variableChanged(IntelliTextDocumentEvent e) { }
		});
		run(IntelliTextEditor.RELOAD_DEFINITION);
		// Exactly one parserChanged is expected per reload.
		assertEquals("[parserChanged]", events.toString());
	}

	@Test
	public void showDocumentationOfTheNodeAtTheCaret() {
		// The caret goes to the first "customer" in the sample text, whose documentation ShowDoc
		// is expected to display.
		viewer.setSelectedRange(document.get().indexOf("customer"), 0);
		run("ShowDoc");
		assertTrue(popups(), popups().contains("A customer of the shop"));
	}

	@Test
	public void rulerClickSelectsTheAnnotationOfTheLine() {
		// Two lines, so the ruler click below can target the second one; the annotation there is
		// expected to cover the single ';', as the final check shows.
		setText("if the age of the customer is less than 18\nthen notify;");
		IVerticalRulerInfo ruler = (IVerticalRulerInfo) editor.getAdapter(IVerticalRulerInfo.class);
		// The first child of the ruler control is taken as the column that receives the click.
		Control column = ((Composite) ruler.getControl()).getChildren()[0];
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
			Event e = new Event();
			e.button = 1;
			e.x = 4;
			e.y = viewer.getTextWidget().getLinePixel(1) + 4;
			column.notifyListeners(type, e);
		}
		settle();
		assertEquals(new Point(document.get().indexOf(";"), 1), viewer.getSelectedRange());
	}

	@Test
	public void preferencePageStoresTheProfileAndRestoresTheDefaultOne() throws Exception {
		List<Button> buttons = openPreferencePage();
		for (Button button : buttons)
			if ((button.getStyle() & SWT.RADIO) != 0) {
				// Only "Smart" ends selected, and only it is sent Selection, because setSelection
				// alone fires no event.
				button.setSelection(button.getText().equals("Smart"));
				if (button.getSelection())
					button.notifyListeners(SWT.Selection, new Event());
			}
		settle();
		press(buttons, "Apply and Close");
		assertEquals("brleditor_smart_profile", IntelliTextPlugin.getDefault().getPreferenceStore().getString("brleditor_user_profile"));
		buttons = openPreferencePage();
		press(buttons, "Restore Defaults");
		// Restoring defaults is expected to bring back the Developer profile, under which "Show
		// completions as a tree" is unchecked and disabled.
		assertTrue(button(buttons, "Developer").getSelection());
		Button tree = button(buttons, "Show completions as a tree");
		assertTrue(!tree.getSelection() && !tree.getEnabled());
		// Clearing the plug-in's instance-scope node removes the stored profile so later tests
		// start from the defaults.
		InstanceScope.INSTANCE.getNode(IntelliTextPlugin.PLUGIN_ID).clear();
	}

	private List<Button> openPreferencePage() {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(page.getWorkbenchWindow().getShell(),
				"com.ibm.bdsl.editor.preferences", null, null);
		// Without blocking, open returns at once and the test can drive the dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		settle();
		List<Button> buttons = new ArrayList<Button>();
		buttons(dialog.getShell(), buttons);
		return buttons;
	}

	/**
	 * Matches by substring after removing '&' mnemonic markers, so "&Apply and Close" matches
	 * "Apply and Close". It returns the first match, or null, on which press throws
	 * NullPointerException.
	 */
	private static Button button(List<Button> buttons, String text) {
		for (Button button : buttons)
			if (button.getText().replace("&", "").contains(text))
				return button;
		return null;
	}

	private static void press(List<Button> buttons, String text) {
		button(buttons, text).notifyListeners(SWT.Selection, new Event());
		settle();
	}

	private static void buttons(Control control, List<Button> found) {
		if (control instanceof Button)
			found.add((Button) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				buttons(child, found);
	}

	@Test
	public void markerModelsComeFromTheExtensionPoint() {
		IntelliTextPlugin plugin = IntelliTextPlugin.getDefault();
		// A builder id declared through the extension point maps to its own model, while an
		// unknown id falls back to the base MarkerModel.
		assertSame(WarningMarkerModel.class, plugin.getMarkerModel("com.ibm.bdsl.workbench.tests.builder").getClass());
		assertSame(MarkerModel.class, plugin.getMarkerModel("no.such.builder").getClass());
		// The warning model is expected to give warning severity for the input 2.
		assertEquals(IMarker.SEVERITY_WARNING, plugin.getMarkerModel("com.ibm.bdsl.workbench.tests.builder").getMarkerSeverity(2));
	}

	@Test
	public void persistedProblemMarkersBecomeAnnotations() throws Exception {
		// The marker spans characters 3 to 6 of the file. After settle the editor is expected to
		// show it as a marker annotation with its message, severity and fixable flag, and the
		// warning annotation type.
		IMarker marker = file.createMarker(MarkerModel.PROBLEM_MARKER_TYPE);
		marker.setAttribute(IMarker.MESSAGE, "Saved problem");
		marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		marker.setAttribute(IMarker.CHAR_START, 3);
		marker.setAttribute(IMarker.CHAR_END, 6);
		marker.setAttribute("fixable", true);
		settle();
		IntelliTextMarkerAnnotation annotation = annotationModel().getAnnotationIterator(IntelliTextMarkerAnnotation.class).next();
		assertEquals("Saved problem", annotation.getMessage());
		assertEquals("Warning", annotation.getSeverityMessage().trim());
		assertTrue(annotation.isFixable());
		assertEquals("com.ibm.bdsl.problem.warning", annotation.getType());
	}

	@Test
	public void savingDropsTheProblemsOfTheEdits() {
		// The sample text is kept so the end of the test can save it back, because the workspace
		// file persists across tests.
		String sample = document.get();
		setText(RULE.replace(" to ", " "));
		assertEquals(1, problems().size());
		editor.doSave(null);
		settle();
		// The one problem from the edit is expected to be gone after saving, even though the text
		// still lacks 'to'.
		assertTrue(problems().isEmpty());
		// Restores and saves the original text so later tests open the usual sample.
		setText(sample);
		editor.doSave(null);
	}
}
