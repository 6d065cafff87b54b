/*
 * Drives an IntelliText viewer, opened in its own shell for each test the way the example opens
 * it, through parsing, styling, problems, content assist, popups, undo and key navigation. Each
 * edit goes through settle, which pumps display events for the parsing delay plus a margin so that
 * the parse and the presentation it triggers have run before the assertions. Popups are found by
 * walking every shell except the test's own. The display is shared by all tests, while close
 * disposes every shell after each test.
 */
package com.ibm.bdsl.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.vocabulary.model.IlrVocabularyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bdsl.viewer.IntelliTextHover;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;
import com.ibm.bdsl.viewer.text.IntelliTextAnnotation;
import com.ibm.bdsl.viewer.text.IntelliTextDocument;
import com.ibm.bdsl.viewer.text.IntelliTextViewer;

/**
 * The jobs of the viewer, through an IntelliTextViewer opened as the example opens it.
 */
public class ViewerJobsTest {
	/**
	 * A well-formed rule of the sample language, used as the text to edit and as the expected
	 * result of corrections.
	 */
	private static final String RULE = "if the age of the customer is less than 18 then set the category of the customer to Gold;";
	/**
	 * Created once for the class and shared by every test.
	 */
	private static Display display;
	private Shell shell;
	private IntelliTextDocument document;
	private IntelliTextViewer viewer;
	private IntelliTextSourceViewer sourceViewer;

	@BeforeClass
	public static void startBundle() {
		display = Display.getDefault();
		// The bundle is started only when no default instance exists yet, so repeated runs reuse
		// it.
		Example.startBundle();
	}

	@Before
	public void open() throws Exception {
		shell = new Shell(display);
		document = Example.createDocument();
		viewer = Example.open(shell, document);
		sourceViewer = viewer.getSourceViewer();
	}

	@After
	public void close() {
		settle();
		// Disposes popups as well as the main shell, so none carries into the next test.
		for (Shell s : display.getShells())
			s.dispose();
	}

	/** Sets the text, then lets the parse and the presentation that follow an edit run. */
	private void setText(String text) {
		document.set(text);
		settle();
	}

	private void settle() {
		// Pumps events for the document's parsing delay plus 200 ms. When no event is pending, a
		// 20 ms no-op timer is queued so that the loop has an event to dispatch.
		long end = System.currentTimeMillis() + document.getParsingDelay() + 200;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.timerExec(20, () -> { });
		// Then drains what is still queued, so work posted at the deadline also runs.
		while (display.readAndDispatch())
			;
	}

	/**
	 * Only IntelliText annotations count as problems; other annotation types in the model are
	 * skipped.
	 */
	private List<IntelliTextAnnotation> annotations() {
		List<IntelliTextAnnotation> res = new ArrayList<IntelliTextAnnotation>();
		for (Iterator<?> i = sourceViewer.getAnnotationModel().getAnnotationIterator(); i.hasNext();) {
			Annotation a = (Annotation) i.next();
			if (a instanceof IntelliTextAnnotation)
				res.add((IntelliTextAnnotation) a);
		}
		return res;
	}

	private ICompletionProposal[] proposals(int offset) {
		// Asks the processor directly, so no proposal popup opens.
		return sourceViewer.getContentAssistProcessor().computeCompletionProposals(sourceViewer, offset);
	}

	/**
	 * Exact match on the display string; null when no proposal has it.
	 */
	private static ICompletionProposal find(ICompletionProposal[] proposals, String display) {
		for (ICompletionProposal p : proposals)
			if (p.getDisplayString().equals(display))
				return p;
		return null;
	}

	/** The texts of the items of the trees and tables in the popups open beside the viewer. */
	private List<String> popupItems() {
		List<String> items = new ArrayList<String>();
		// Only visible shells other than the test's own count as popups.
		for (Shell s : display.getShells())
			if (s != shell && s.isVisible())
				collect(s, items);
		return items;
	}

	private static void collect(Control control, List<String> items) {
		// Tree and Table are checked before Composite because both are composites too, and their
		// items are wanted rather than their child controls.
		if (control instanceof Tree)
			collect(((Tree) control).getItems(), items);
		else if (control instanceof Table)
			for (TableItem item : ((Table) control).getItems())
				items.add(item.getText());
		else if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, items);
	}

	private static void collect(TreeItem[] treeItems, List<String> items) {
		for (TreeItem item : treeItems) {
			items.add(item.getText());
			// Each item is expanded before its children are read, so nested items are listed too.
			item.setExpanded(true);
			collect(item.getItems(), items);
		}
	}

	private static <T> void find(Control control, Class<T> type, List<T> found) {
		// A matching control is added and its children are still searched, so nested matches are
		// found as well.
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				find(child, type, found);
	}

	private TableItem popupTableItem(String text) {
		List<Table> tables = new ArrayList<Table>();
		// Searches every shell except the main one, visible or not, and returns the first item
		// with exactly that text, or null.
		for (Shell s : display.getShells())
			if (s != shell)
				find(s, Table.class, tables);
		for (Table table : tables)
			for (TableItem item : table.getItems())
				if (item.getText().equals(text))
					return item;
		return null;
	}

	/** Chooses an item of a proposal popup, as Enter or a double-click does. */
	private void choose(TableItem item) {
		item.getParent().setSelection(item);
		// Selecting alone doesn't choose; the default-selection event is what a proposal table
		// acts on.
		item.getParent().notifyListeners(SWT.DefaultSelection, new Event());
		settle();
	}

	/** Types a key as a user does: pressed and released, with modifiers. */
	private void press(int modifiers, int key) {
		// Modifiers go down in the order Ctrl, Alt, Shift before the key and up after it, as a
		// keyboard would send them.
		int[] mods = { SWT.CTRL, SWT.ALT, SWT.SHIFT };
		for (int m : mods)
			if ((modifiers & m) != 0)
				post(SWT.KeyDown, m, 0);
		post(SWT.KeyDown, key, (char) 0);
		post(SWT.KeyUp, key, (char) 0);
		for (int m : mods)
			if ((modifiers & m) != 0)
				post(SWT.KeyUp, m, 0);
		settle();
	}

	private static void post(int type, int keyCode, int character) {
		Event e = new Event();
		e.type = type;
		e.keyCode = keyCode;
		// Character keys carry their code as the character too; keys such as the arrows, whose SWT
		// codes are above 0x10000, get none.
		if (keyCode < 0x10000)
			e.character = (char) keyCode;
		// Posting through the display puts the event into the system queue, so it reaches the
		// widget with focus as typed input does.
		display.post(e);
	}

	@Test
	public void parsesAndStylesTheRule() throws Exception {
		// The first settle lets the sample document loaded by open be parsed and folded.
		settle();
		ProjectionAnnotationModel folds = sourceViewer.getProjectionAnnotationModel();
		Iterator<?> fold = folds.getAnnotationIterator();
		assertEquals(new Position(0, document.getLineOffset(4) + document.getLineLength(4)),
				folds.getPosition((Annotation) fold.next()));
		assertTrue(!fold.hasNext());
		setText(RULE);
		IlrSyntaxTree tree = document.getSyntaxTree();
		assertNotNull(tree);
		assertTrue(annotations().isEmpty());
		StyleRange keyword = sourceViewer.getTextWidget().getStyleRangeAtOffset(0);
		// The "if" at offset 0 must have the keyword color and be bold.
		assertEquals(new RGB(0x7F, 0, 0x55), keyword.foreground.getRGB());
		assertEquals(SWT.BOLD, keyword.fontStyle & SWT.BOLD);
		// The number 18 must have the value color.
		StyleRange value = sourceViewer.getTextWidget().getStyleRangeAtOffset(RULE.indexOf("18"));
		assertEquals(new RGB(0x2A, 0, 0xFF), value.foreground.getRGB());
	}

	@Test
	public void anErrorGivesAProblemAnnotationWithItsHover() {
		// The same rule without "to", so that one problem is expected right at "Gold".
		String text = "if the age of the customer is less than 18 then set the category of the customer Gold;";
		setText(text);
		List<IntelliTextAnnotation> problems = annotations();
		assertEquals(1, problems.size());
		int at = text.indexOf("Gold");
		// The hover of the viewer's configuration is queried at the offset of "Gold", where the
		// problem lies.
		String hover = ((IntelliTextHover) viewer.getSourceViewerConfiguration().getTextHover(sourceViewer, IDocument.DEFAULT_CONTENT_TYPE))
				.getHoverInfo(sourceViewer, at);
		assertTrue(hover, hover.contains("Missing 'to' before 'Gold'"));
	}

	@Test
	public void contentAssistProposesWhatTheGrammarAllowsAndInsertsIt() {
		String text = "if the age of the customer is less than 18 then ";
		setText(text);
		ICompletionProposal[] proposals = proposals(text.length());
		// After "then", an action phrase must be proposed while a condition phrase must not.
		ICompletionProposal set = find(proposals, "set the category of <customer> to <category>");
		assertNotNull(set);
		assertNull(find(proposals, "the age of <customer> is less than <number>"));
		set.apply(document);
		assertTrue(document.get(), document.get().startsWith(text + "set the category of"));
	}

	@Test
	public void formatRebuildsTheLayout() {
		setText(RULE);
		sourceViewer.doOperation(15);
		// Expects the condition and the action each on their own line, indented by two spaces.
		assertEquals("if\n  the age of the customer is less than 18\nthen\n  set the category of the customer to Gold;",
				document.get());
		// One undo must restore the whole layout change.
		viewer.triggerUndo();
		assertEquals(RULE, document.get());
	}

	@Test
	public void correctInsertsTheMissingKeyword() {
		setText("if the age of the customer is less than 18 then set the category of the customer Gold;");
		sourceViewer.doOperation(27);
		assertEquals(RULE, document.get());
		// The trailing blank lines must be kept when the missing keyword is inserted.
		setText("if the age of the customer is less than 18 then set the category of the customer Gold;\n\n");
		sourceViewer.doOperation(27);
		assertEquals(RULE + "\n\n", document.get());
	}

	@Test
	public void completionTreeShowsThePredictions() {
		String text = "if the age of the customer is less than 18 then ";
		setText(text);
		sourceViewer.setSelectedRange(text.length(), 0);
		sourceViewer.doOperation(29);
		settle();
		assertTrue(popupItems().toString(), popupItems().contains("set the category of <customer> to <category>"));
		closePopups();
		// at is the offset of "then": 48 - 5 = 43, and choosing "and" there must leave the caret
		// at 47, just after "and ".
		int at = text.length() - "then ".length();
		setText(text + "notify the customer;");
		chooseInCompletionTree(at, "and");
		assertEquals(new Point(at + "and ".length(), 0), sourceViewer.getSelectedRange());
		// Without smart prediction, choosing the action inserts its placeholder followed by a
		// space, and the placeholder is left selected.
		document.setSmartPrediction(false);
		setText(text + ";");
		chooseInCompletionTree(text.length(), "notify <customer>");
		assertEquals(text + "notify <a customer> ;", document.get());
		assertEquals(new Point(document.get().indexOf("<a customer>"), "<a customer>".length()), sourceViewer.getSelectedRange());
	}

	private void closePopups() {
		for (Shell s : display.getShells())
			if (s != shell)
				s.close();
		settle();
	}

	/** Opens the completion tree at the offset and chooses an item, as Enter or a double-click does. */
	private void chooseInCompletionTree(int offset, String text) {
		sourceViewer.setSelectedRange(offset, 0);
		sourceViewer.doOperation(29);
		settle();
		List<Tree> trees = new ArrayList<Tree>();
		for (Shell s : display.getShells())
			if (s != shell)
				find(s, Tree.class, trees);
		// Uses the first tree found among the popups.
		TreeItem item = find(trees.get(0).getItems(), text);
		item.getParent().setSelection(item);
		item.getParent().notifyListeners(SWT.DefaultSelection, new Event());
		settle();
	}

	private static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			// Items are expanded while searched, depth first, so nested predictions can match.
			item.setExpanded(true);
			TreeItem found = item.getText().equals(text) ? item : find(item.getItems(), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void quickAssistAppliesTheFixOfTheMarker() {
		String text = "if the age of the customer is less than 18 then set the category of the customer Gold;";
		setText(text);
		sourceViewer.setSelectedRange(text.indexOf("Gold"), 0);
		// The caret is put on "Gold", where the marker with its fix lies, before the popup opens.
		sourceViewer.doOperation(22);
		settle();
		choose(popupTableItem("Insert 'to'"));
		assertEquals(RULE, document.get());
	}

	@Test
	public void outlinePopupShowsTheTree() {
		setText(RULE);
		sourceViewer.doOperation(24);
		settle();
		// The popup tree must list the conditions node of the rule.
		assertTrue(popupItems().toString(), popupItems().contains("conditions : conditions"));
	}

	@Test
	public void doubleClickOnADateOpensItsValueEditor() {
		String text = "if the birth date of the customer is before \"2010-01-01\" then notify the customer;";
		setText(text);
		// The caret is put inside the date string, two characters into "2010".
		sourceViewer.setSelectedRange(text.indexOf("2010") + 2, 0);
		sourceViewer.getDoubleClickStrategy(IDocument.DEFAULT_CONTENT_TYPE).doubleClicked(sourceViewer);
		settle();
		List<DateTime> calendars = new ArrayList<DateTime>();
		// All shells are searched, the main one included, and exactly one calendar must be found.
		for (Shell s : display.getShells())
			find(s, DateTime.class, calendars);
		assertEquals(1, calendars.size());
		DateTime calendar = calendars.get(0);
		assertEquals(2010, calendar.getYear());
	}

	/** The text field of the structure editor's popup, its content set, and Return pressed in it. */
	private void enterInStructureEditor(String expected, String text) {
		List<Text> fields = new ArrayList<Text>();
		for (Shell s : display.getShells())
			if (s != shell)
				find(s, Text.class, fields);
		// The field must open holding the node's current text; Return then applies the new text.
		assertEquals(expected, fields.get(0).getText());
		fields.get(0).setText(text);
		post(SWT.KeyDown, SWT.CR, 0);
		post(SWT.KeyUp, SWT.CR, 0);
		settle();
	}

	@Test
	public void structureEditorEditsItsNodeAndIsProposedWhereItsRuleBegins() {
		// Replacing the field makes setText and settle work on the new document of the structured
		// language, which shares the sample vocabulary.
		document = new IntelliTextDocument("structured", Locale.ENGLISH,
				new IlrVocabularyManager(getClass().getClassLoader(), "sample"));
		viewer.setInput(document);
		setText(RULE);
		sourceViewer.setSelectedRange(RULE.indexOf("age"), 0);
		// A double-click on "age" opens the structure editor of the condition that holds it.
		sourceViewer.getDoubleClickStrategy(IDocument.DEFAULT_CONTENT_TYPE).doubleClicked(sourceViewer);
		settle();
		enterInStructureEditor("the age of the customer is less than 18", "the age of the customer is less than 21");
		assertEquals(RULE.replace("18", "21"), document.get());
		setText("if ");
		// After "if ", choosing the <condition> proposal opens the same editor with an empty
		// field.
		find(proposals(3), "<condition>").apply(document);
		settle();
		enterInStructureEditor("", "the age of the customer is less than 65");
		assertEquals("if the age of the customer is less than 65", document.get());
	}

	@Test
	public void undoAndRedoAnEdit() throws Exception {
		setText(RULE);
		// The edit goes through the text widget, as typing does, so it enters the undo history.
		sourceViewer.getTextWidget().replaceTextRange(RULE.indexOf("18"), 2, "21");
		settle();
		viewer.triggerUndo();
		assertEquals(RULE, document.get());
		viewer.triggerRedo();
		assertEquals(RULE.replace("18", "21"), document.get());
		viewer.triggerUndo();
		// A new edit after an undo must leave the redo without effect.
		sourceViewer.getTextWidget().replaceTextRange(0, 0, "// new\n");
		viewer.triggerRedo();
		assertEquals("// new\n" + RULE, document.get());
		IntelliTextDocument sample = Example.createDocument();
		String text = sample.get();
		// After the input is switched, undo must leave the new document unchanged: no history
		// carries over from the previous input.
		viewer.setInput(sample);
		viewer.triggerUndo();
		assertEquals(text, sample.get());
	}

	@Test
	public void placeholderNavigationSelectsTheNextPlaceholderAndProposesItsValues() {
		String text = "if <a number> is less than <a number> then notify the customer;";
		setText(text);
		// The caret sits just after the first placeholder.
		sourceViewer.setSelectedRange(text.indexOf(" is "), 0);
		press(SWT.CTRL | SWT.ALT, SWT.ARROW_RIGHT);
		// The next placeholder, the last "<a number>", must be selected over its 10 characters.
		assertEquals(new Point(text.lastIndexOf("<a number>"), 10), sourceViewer.getSelectedRange());
		// The values popup must list exactly these two items, in this order.
		assertEquals(Arrays.asList("0", "the age of <customer>"), popupItems());
	}

	@Test
	public void contentAssistKeepsTheProposalsThatStartWithTheTypedWordAndReplacesIt() {
		String text = "if the age of the customer is less than 18 then no";
		setText(text);
		ICompletionProposal[] proposals = proposals(text.length());
		// Only the proposal starting with the typed "no" remains.
		assertEquals(1, proposals.length);
		proposals[0].apply(document);
		// Applying it replaces the typed "no" rather than appending after it.
		assertEquals("if the age of the customer is less than 18 then notify ", document.get());
	}

	@Test
	public void anIncompleteRuleGivesOneProblemWithoutFixAtItsEnd() {
		// The missing number and the missing "then" are both reported at the last character: the
		// first one reported is kept.
		setText("if the age of the customer is less than");
		List<IntelliTextAnnotation> problems = annotations();
		assertEquals(1, problems.size());
		assertTrue(problems.get(0).getMessage(), problems.get(0).getMessage().startsWith("Incomplete text: <number>"));
		assertTrue(!problems.get(0).isFixable());
	}

	@Test
	public void commentsAreStyledAndKeptByFormat() {
		String text = "// adults only\n" + RULE;
		setText(text);
		// Offset 3 falls inside the comment, which must have the comment color.
		StyleRange comment = sourceViewer.getTextWidget().getStyleRangeAtOffset(3);
		assertEquals(new RGB(0x3F, 0x7F, 0x5F), comment.foreground.getRGB());
		sourceViewer.doOperation(15);
		// The comment must stay on its own first line, ahead of the reformatted rule.
		assertTrue(document.get(), document.get().startsWith("// adults only\nif\n"));
	}
}
