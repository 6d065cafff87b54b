package com.ibm.bdsl.example;

import ilog.rules.vocabulary.model.IlrVocabularyManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.text.IntelliTextDefaultEnvironment;
import com.ibm.bdsl.viewer.text.IntelliTextDocument;
import com.ibm.bdsl.viewer.text.IntelliTextViewer;

/**
 * The viewer in a window, on a sample rule of the sample language and vocabulary.
 */
public class Example {

	/** Starts the viewer's bundle behaviour, as its activator does outside OSGi. */
	public static void startBundle() {
		// Starts the bundle only when there is no default one yet, so the tests can call this once
		// per class without starting a second bundle.
		if (IntelliTextBundle.getDefault() == null)
			new IntelliTextBundle().start(Locale.getDefault());
	}

	/** A document of the sample language holding the sample rule. */
	public static IntelliTextDocument createDocument() throws IOException {
		ClassLoader loader = Example.class.getClassLoader();
		IntelliTextDocument document = new IntelliTextDocument("sample", Locale.ENGLISH,
				new IlrVocabularyManager(loader, "sample"));
		// sample.rule must be on the class path: a missing resource gives a null stream, and
		// readAllBytes then throws NullPointerException.
		try (InputStream in = loader.getResourceAsStream("sample.rule")) {
			document.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return document;
	}

	/** An IntelliText viewer on the document, in a shell. */
	public static IntelliTextViewer open(Shell shell, IntelliTextDocument document) {
		shell.setText("Rule editor example");
		shell.setLayout(new FillLayout());
		// The viewer must exist before it gets a document, and the shell is sized and opened only
		// once its content is in place.
		IntelliTextViewer viewer = new IntelliTextViewer(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL,
				new IntelliTextDefaultEnvironment());
		viewer.setInput(document);
		shell.setSize(800, 400);
		shell.open();
		return viewer;
	}

	public static void main(String[] args) throws IOException {
		Display display = new Display();
		startBundle();
		Shell shell = new Shell(display);
		open(shell, createDocument());
		// Runs the event loop until the window is closed, then frees the display.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}
}
