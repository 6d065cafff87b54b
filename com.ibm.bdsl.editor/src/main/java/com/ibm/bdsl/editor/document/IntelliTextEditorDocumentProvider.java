/*
 * Creates the editor's documents for the file document provider, all in one language, locale and
 * parser manager, and creates for each file input an annotation model fed by the marker model
 * registered for the builder id. The four values are fixed at construction and shared by every
 * document and model this provider creates.
 */
package com.ibm.bdsl.editor.document;

import ilog.rules.brl.parsing.IlrBRLParserManager;

import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.FileDocumentProvider;

import com.ibm.bdsl.editor.IntelliTextPlugin;
import com.ibm.bdsl.editor.source.IntelliTextEditorAnnotationModel;

/**
 * Provides the documents of workspace files in a language, and their problem annotation models
 * with the marker model of a builder.
 */
public class IntelliTextEditorDocumentProvider extends FileDocumentProvider implements IIntelliTextEditorDocumentProvider {
	private final String language;
	private final Locale locale;
	private final IlrBRLParserManager parserManager;
	private final String builderId;

	public IntelliTextEditorDocumentProvider(String language, Locale locale, IlrBRLParserManager parserManager, String builderId) {
		this.language = language;
		this.locale = locale;
		this.parserManager = parserManager;
		this.builderId = builderId;
	}

	@Override
	protected IDocument createEmptyDocument() {
		// The file document provider calls this for each new document before it loads the file's
		// content, so every document it gives out is an IntelliTextEditorDocument.
		return new IntelliTextEditorDocument(language, locale, parserManager);
	}

	@Override
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
		if (element instanceof IFileEditorInput)
			return new IntelliTextEditorAnnotationModel(IntelliTextPlugin.getDefault().getMarkerModel(builderId),
					((IFileEditorInput) element).getFile());
		// Inputs that aren't workspace files get the superclass model, with no marker model of the
		// builder.
		return super.createAnnotationModel(element);
	}
}
