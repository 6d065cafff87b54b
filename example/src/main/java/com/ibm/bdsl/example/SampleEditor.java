package com.ibm.bdsl.example;

import ilog.rules.brl.parsing.IlrBRLParserManager;
import ilog.rules.vocabulary.model.IlrVocabularyManager;

import java.util.Locale;

import org.eclipse.ui.IEditorInput;

import com.ibm.bdsl.editor.IntelliTextEditor;
import com.ibm.bdsl.editor.document.IIntelliTextEditorDocumentProvider;
import com.ibm.bdsl.editor.document.IntelliTextEditorDocumentProvider;

/**
 * The workbench editor of the sample language, for files ending in .rule.
 */
public class SampleEditor extends IntelliTextEditor {
	/** One parser manager for all sample editors, so the language is read once. */
	private static final IlrBRLParserManager PARSER_MANAGER = new IlrBRLParserManager(
			new IlrVocabularyManager(SampleEditor.class.getClassLoader(), "sample"));

	@Override
	protected IIntelliTextEditorDocumentProvider createDocumentProvider(IEditorInput editorInput) {
		// The editor input is not read: every .rule file gets the sample language in English and
		// the one shared parser manager.
		return new IntelliTextEditorDocumentProvider("sample", Locale.ENGLISH, PARSER_MANAGER, null);
	}
}
