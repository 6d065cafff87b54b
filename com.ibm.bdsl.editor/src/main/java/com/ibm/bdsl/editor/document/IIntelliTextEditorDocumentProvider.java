package com.ibm.bdsl.editor.document;

import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * A document provider of the workbench editor: its documents are IntelliTextEditorDocuments and
 * its annotation models are problem annotation models.
 */
public interface IIntelliTextEditorDocumentProvider extends IDocumentProvider {
}
