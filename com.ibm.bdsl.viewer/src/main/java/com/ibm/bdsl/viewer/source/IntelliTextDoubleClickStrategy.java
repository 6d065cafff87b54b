/*
 * Handles double-clicks in the source viewer. When the viewer is not an IntelliTextSourceViewer or
 * its DOUBLECLICK_STRATEGY preference is off, the JFace default strategy handles the click;
 * otherwise the document's syntax tree and the selection offset go to the inherited
 * mouseDoubleClicked. The overridden find and apply hooks read the viewer field, which holds a
 * viewer only while doubleClicked(viewer, offset) runs. Hooks that open a value editor, a
 * structure editor or content assist capture that viewer in a Runnable queued with asyncExec, so
 * the work runs after the click handling returns.
 */
package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.preferences.IntelliTextPreferences;
import com.ibm.bdsl.viewer.structure.StructureEditorWrapper;
import com.ibm.bdsl.viewer.value.ValueEditorWrapper;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.semantic.IlrBRLSemanticContext;
import ilog.rules.brl.structure.editor.IlrStructureEditor;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.ui.text.editor.IlrBRLTextDoubleClickInteractor;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;
import ilog.rules.brl.value.editor.IlrValueEditor;
import ilog.rules.brl.value.editor.IlrValueEditorFactory;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultTextDoubleClickStrategy;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Display;

/**
 * Provides enhancements to the default double click strategy
 */
public class IntelliTextDoubleClickStrategy extends IlrBRLTextDoubleClickInteractor
		implements ITextDoubleClickStrategy {

	/**
	 * Opens the value editor on a node
	 */
	public class ShowValueEditor implements Runnable {
		private final IntelliTextSourceViewer viewer;
		private final IlrValueEditor valueEditor;
		private final IlrSyntaxTree.Node node;

		/**
		 * Constructor
		 * @param viewer
		 * @param valueEditor The instance of the value editor
		 * @param node The currently edited node
		 */
		public ShowValueEditor(IntelliTextSourceViewer viewer, IlrValueEditor valueEditor,
				IlrSyntaxTree.Node node) {
			this.viewer = viewer;
			this.valueEditor = valueEditor;
			this.node = node;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// The node's position gives the text range the editor covers and the selection made
			// below.
			IlrBRLSemanticContext.Position position = IlrBRLSemanticContext.getPosition(node);
			IlrBRLRuleEditingContext context = (IlrBRLRuleEditingContext) viewer.getDocument();
			// valueEditorWrapper is the outer strategy's single instance, reinstalled with this
			// node's context and editor on every run.
			valueEditorWrapper.install(context, valueEditor, node);
			valueEditor.setValue(node.getProperty("value"));
			int offset = position.getOffset(), length = position.getLength();
			// A negative length selects the node backwards: for offset 20 and length 5 the call
			// selects from 25 back to 20.
			viewer.selectAndReveal(offset + length, -length); // NOPMD
			viewer.editValue(valueEditorWrapper, offset, length);
		}
	}

	/**
	 * Opens the structure editor on a node
	 */
	public class ShowStructureEditor implements Runnable {
		private final IntelliTextSourceViewer viewer;
		private final IlrStructureEditor structureEditor;
		private final IlrSyntaxTree.Node node;

		/**
		 * Constructor
		 * @param viewer
		 * @param structureEditor The instance of the structure editor
		 * @param node The currently edited node
		 */
		public ShowStructureEditor(IntelliTextSourceViewer viewer,
				IlrStructureEditor structureEditor, IlrSyntaxTree.Node node) {
			this.viewer = viewer;
			this.structureEditor = structureEditor;
			this.node = node;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Unlike ShowValueEditor, the range here comes from the node's concrete position.
			IlrBRLSemanticContext.Position position = node.getConcretePosition();

			IlrBRLRuleEditingContext context = (IlrBRLRuleEditingContext) viewer.getDocument();
			structureEditorWrapper.install(context, structureEditor, node);
			structureEditor.setNode(node);
			int offset = position.getOffset(), length = position.getLength();
			viewer.selectAndReveal(offset + length, -length); // NOPMD
			viewer.editStructure(structureEditorWrapper, offset, length);
		}
	}

	/**
	 * Shows content assist for a node
	 */
	public class ShowContentAssist implements Runnable {
		private ITextViewer viewer;
		private IlrSyntaxTree.Node node;

		/**
		 * Constructor
		 * @param viewer
		 * @param node The currently edited node
		 */
		public ShowContentAssist(ITextViewer viewer, IlrSyntaxTree.Node node) {
			this.viewer = viewer;
			this.node = node;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Proposals are requested only when the viewer accepts the CONTENTASSIST_PROPOSALS
			// operation; otherwise the run does nothing.
			if (viewer instanceof ITextOperationTarget) {
				ITextOperationTarget text = (ITextOperationTarget) viewer;
				if (text.canDoOperation(ISourceViewer.CONTENTASSIST_PROPOSALS)) {
					AbstractIntelliTextDocument _document
							= (AbstractIntelliTextDocument) viewer.getDocument();
					// The prediction is prepared around the node just before the proposals
					// operation and disposed right after it, so it holds only for this request.
					_document.preparePrediction(node, true, false);
					text.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
					_document.disposePrediction();
				}
			}
		}
	}

	/**
	 * Used both when the custom strategy is off and by applyDefault.
	 */
	private final DefaultTextDoubleClickStrategy defaultDoubleClickStrategy
			= new DefaultTextDoubleClickStrategy();

	private IntelliTextSourceViewer viewer;
	/**
	 * Both wrappers are shared by every Show runnable this strategy creates.
	 */
	private final ValueEditorWrapper valueEditorWrapper = new ValueEditorWrapper();
	private final StructureEditorWrapper structureEditorWrapper = new StructureEditorWrapper();

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.ITextDoubleClickStrategy#doubleClicked(org.eclipse.jface.text.ITextViewer)
	 */
	@Override
	public void doubleClicked(ITextViewer viewer) {
		// Stays false for viewers other than IntelliTextSourceViewer, so they always get the
		// default behaviour.
		boolean customDoubleClickStrategy = false;
		if (viewer instanceof IntelliTextSourceViewer) {
			@SuppressWarnings("deprecation")
			IPreferenceStore preferenceStore = ((IntelliTextSourceViewer) viewer).getEnvironment()
					.getPreferenceStore();
			customDoubleClickStrategy = preferenceStore.getBoolean(
					IntelliTextPreferences.DOUBLECLICK_STRATEGY);
		}
		if (!customDoubleClickStrategy) {
			defaultDoubleClickStrategy.doubleClicked(viewer);
		} else {
			// x of the selected range is its start offset; a negative value gives no usable
			// position and the click is ignored.
			int docOffset = viewer.getSelectedRange().x;
			if (docOffset < 0) {
				return;
			}
			doubleClicked(viewer, docOffset);
		}
	}

	public void doubleClicked(ITextViewer viewer, int docOffset) {
		try {
			// The viewer must be an IntelliTextSourceViewer holding an
			// AbstractIntelliTextDocument, or these casts throw ClassCastException.
			this.viewer = (IntelliTextSourceViewer) viewer;
			AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) viewer.getDocument();
			mouseDoubleClicked(document.getSyntaxTree(), docOffset);
		} finally {
			// Cleared even when handling the click throws, so the hooks never see the viewer of an
			// earlier click.
			this.viewer = null;
		}
	}

	@Override
	protected IlrValueEditor findValueEditor(String valueEditorName,
			IlrValueDescriptor valueDescriptor, ClassLoader classLoader) {
		return IlrValueEditorFactory.findValueEditor(
				valueEditorName, valueDescriptor, classLoader,
				IlrValueEditorFactory.UIPlatform.SWT);
	}

	@Override
	protected void applyDefault(int offset) {
		// The offset is not used; the default strategy works from the viewer's current selection.
		defaultDoubleClickStrategy.doubleClicked(viewer);
	}

	@Override
	protected void applyShowContentAssist(int offset, int length, IlrSyntaxTree.Node node) {
		// select the text
		viewer.setSelectedRange(offset + length, -length);
		// Display.getCurrent() is non-null only on the UI thread; the Runnable keeps its own
		// viewer because the field is cleared before it runs.
		Display.getCurrent().asyncExec(new ShowContentAssist(viewer, node));
	}

	@Override
	protected void applyShowValueEditor(IlrValueEditor valueEditor, IlrSyntaxTree.Node value) {
		Display.getCurrent().asyncExec(new ShowValueEditor(viewer, valueEditor, value));
	}

	@Override
	protected void applyShowStructureEditor(IlrStructureEditor structureEditor, IlrSyntaxTree.Node node) {
		Display.getCurrent().asyncExec(new ShowStructureEditor(viewer, structureEditor, node));
	}

	@Override
	protected IlrSyntaxTree.Node findNode(IlrSyntaxTree syntaxTree, int offset) {
		final AbstractIntelliTextDocument document = (AbstractIntelliTextDocument) viewer.getDocument();
		// The syntaxTree argument is not used; the document looks up the node at the offset
		// itself.
		return document.findNode(offset);
	}

}
