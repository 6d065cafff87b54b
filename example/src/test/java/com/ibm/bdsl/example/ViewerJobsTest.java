package com.ibm.bdsl.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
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
	private static final String RULE = "if the age of the customer is less than 18 then set the category of the customer to Gold;";
	private static Display display;
	private Shell shell;
	private IntelliTextDocument document;
	private IntelliTextViewer viewer;
	private IntelliTextSourceViewer sourceViewer;

	@BeforeClass
	public static void startBundle() {
		display = Display.getDefault();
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
		for (Shell s : display.getShells())
			s.dispose();
	}

	/** Sets the text, then lets the parse and the presentation that follow an edit run. */
	private void setText(String text) {
		document.set(text);
		settle();
	}

	private void settle() {
		long end = System.currentTimeMillis() + document.getParsingDelay() + 200;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.timerExec(20, () -> { });
		while (display.readAndDispatch())
			;
	}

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
		return sourceViewer.getContentAssistProcessor().computeCompletionProposals(sourceViewer, offset);
	}

	private static ICompletionProposal find(ICompletionProposal[] proposals, String display) {
		for (ICompletionProposal p : proposals)
			if (p.getDisplayString().equals(display))
				return p;
		return null;
	}

	@Test
	public void parsesAndStylesTheRule() {
		setText(RULE);
		IlrSyntaxTree tree = document.getSyntaxTree();
		assertNotNull(tree);
		assertTrue(annotations().isEmpty());
		StyleRange keyword = sourceViewer.getTextWidget().getStyleRangeAtOffset(0);
		assertEquals(new RGB(0x7F, 0, 0x55), keyword.foreground.getRGB());
		assertEquals(SWT.BOLD, keyword.fontStyle & SWT.BOLD);
		StyleRange value = sourceViewer.getTextWidget().getStyleRangeAtOffset(RULE.indexOf("18"));
		assertEquals(new RGB(0x2A, 0, 0xFF), value.foreground.getRGB());
	}

	@Test
	public void anErrorGivesAProblemAnnotationWithItsHover() {
		String text = "if the age of the customer is less than 18 then set the category of the customer Gold;";
		setText(text);
		List<IntelliTextAnnotation> problems = annotations();
		assertEquals(1, problems.size());
		int at = text.indexOf("Gold");
		String hover = ((IntelliTextHover) viewer.getSourceViewerConfiguration().getTextHover(sourceViewer, IDocument.DEFAULT_CONTENT_TYPE))
				.getHoverInfo(sourceViewer, at);
		assertTrue(hover, hover.contains("Missing 'to' before 'Gold'"));
	}

	@Test
	public void contentAssistProposesWhatTheGrammarAllowsAndInsertsIt() {
		String text = "if the age of the customer is less than 18 then ";
		setText(text);
		ICompletionProposal[] proposals = proposals(text.length());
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
		assertEquals("if\n  the age of the customer is less than 18\nthen\n  set the category of the customer to Gold;",
				document.get());
	}

	@Test
	public void correctInsertsTheMissingKeyword() {
		setText("if the age of the customer is less than 18 then set the category of the customer Gold;");
		sourceViewer.doOperation(27);
		assertEquals(RULE, document.get());
	}
}
