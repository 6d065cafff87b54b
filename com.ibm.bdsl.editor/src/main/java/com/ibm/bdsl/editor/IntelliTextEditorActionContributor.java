package com.ibm.bdsl.editor;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;

/**
 * Manage the registration of the actions that can be contributed for this plug-in when the editor is active in the window.
 */
public class IntelliTextEditorActionContributor extends TextEditorActionContributor {

	/**
	 * Each field is a retargetable proxy whose label comes from the plug-in bundle under the given
	 * key prefix; it is bound to a concrete editor action in setActiveEditor and unbound by
	 * setting its action to null. The field initializer runs before the constructor, so the
	 * plug-in must already be started.
	 */
	protected RetargetTextEditorAction //
	contentAssistProposal = new RetargetTextEditorAction(IntelliTextPlugin.getDefault().getResourceBundle(), "ContentAssistProposal."), // //$NON-NLS-1$
			showSmartCompletion, showOutline, showVocabulary, showRawVocabulary, showQueryIRL, showGrammar, reloadDefinition, showDoc;

	/**
	 * Create this action contributor.
	 */
	public IntelliTextEditorActionContributor() {
		super();
		// The definition id links the proxy to its key binding, so the shortcut works even though
		// the real action belongs to the editor.
		contentAssistProposal.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		showSmartCompletion = new RetargetTextEditorAction(IntelliTextPlugin.getDefault().getResourceBundle(), "ShowCompletion."); //$NON-NLS-1$
		showSmartCompletion.setActionDefinitionId(IntelliTextEditor.SHOW_COMPLETION);

		showOutline = new RetargetTextEditorAction(IntelliTextPlugin.getDefault().getResourceBundle(), "ShowOutline."); //$NON-NLS-1$
		showOutline.setActionDefinitionId(IntelliTextEditor.SHOW_OUTLINE);

		showGrammar = new RetargetTextEditorAction(IntelliTextPlugin.getDefault().getResourceBundle(), "ShowGrammar."); //$NON-NLS-1$
		showGrammar.setActionDefinitionId(IntelliTextEditor.SHOW_GRAMMAR);

		showVocabulary = new RetargetTextEditorAction(IntelliTextPlugin.getDefault().getResourceBundle(), "ShowVocabulary."); //$NON-NLS-1$
		showVocabulary.setActionDefinitionId(IntelliTextEditor.SHOW_VOCABULARY);

		showDoc = new RetargetTextEditorAction(IntelliTextPlugin.getDefault().getResourceBundle(), "ShowDoc."); //$NON-NLS-1$
		showDoc.setActionDefinitionId(IntelliTextEditor.SHOW_DOC);

		reloadDefinition = new RetargetTextEditorAction(IntelliTextPlugin.getDefault().getResourceBundle(), "ReloadDefinition."); //$NON-NLS-1$
		reloadDefinition.setActionDefinitionId(IntelliTextEditor.RELOAD_DEFINITION);

	}

	/*
	 * (non-Javadoc) Method declared on EditorActionBarContributor
	 */
	public void contributeToMenu(IMenuManager manager) {
		super.contributeToMenu(manager);

		// Menus are located by path and may be absent in some workbench layouts; each lookup is
		// guarded so a missing menu only skips its own contributions.
		IMenuManager menu = manager.findMenuUsingPath("edit"); //$NON-NLS-1$
		if (menu != null) {
			menu.add(new Separator());
			menu.add(contentAssistProposal);
			menu.add(showSmartCompletion);
			menu.add(showDoc);
		}

		menu = manager.findMenuUsingPath("navigate"); //$NON-NLS-1$
		if (menu != null) {
			// The vocabulary action is placed in the navigate menu's "show.ext" group rather than
			// appended at the end.
			menu.appendToGroup("show.ext", showVocabulary); //$NON-NLS-1$
		}
	}

	/*
	 * Binds the retargeted actions to the newly active editor.
	 */
	public void setActiveEditor(IEditorPart part) {
		// The superclass binds the standard text actions first; the retargets below are then
		// pointed at the new editor, or cleared when it is not an IntelliText editor.
		super.setActiveEditor(part);
		ITextEditor editor = getTextEditorFromEditorPart(part);
		registerEditMenu(editor);
		registerNavigateMenu(editor);
		registerSourceMenu(editor);
	}

	/**
	 * Find the text editor associated to an editor.
	 */
	protected ITextEditor getTextEditorFromEditorPart(IEditorPart part) {
		ITextEditor editor = null;
		// Any editor other than IntelliTextEditor yields null, so getAction returns null and every
		// retarget is disabled instead of forwarding to a foreign editor.
		if (part instanceof IntelliTextEditor) {
			editor = (ITextEditor) part;
		}
		return editor;
	}

	/**
	 * Register the edit menu for a text editor.
	 */
	public void registerEditMenu(ITextEditor editor) {
		// The lookup ids must match the ids under which the editor registered its actions; some
		// use short names and others the command ids, so they are not interchangeable.
		contentAssistProposal.setAction(getAction(editor, "ContentAssistProposal")); //$NON-NLS-1$
		showSmartCompletion.setAction(getAction(editor, IntelliTextEditor.SHOW_COMPLETION));
		showDoc.setAction(getAction(editor, "ShowDoc")); //$NON-NLS-1$
	}

	/**
	 * Unregister the edit menu.
	 */
	public void unregisterEditMenu() {
		contentAssistProposal.setAction(null);
		showSmartCompletion.setAction(null);
		showDoc.setAction(null);
	}

	/**
	 * Register the navigate menu for a text editor.
	 */
	public void registerNavigateMenu(ITextEditor editor) {
		showVocabulary.setAction(getAction(editor, IntelliTextEditor.SHOW_VOCABULARY));
		showOutline.setAction(getAction(editor, IntelliTextEditor.SHOW_OUTLINE));
		showGrammar.setAction(getAction(editor, IntelliTextEditor.SHOW_GRAMMAR));
		reloadDefinition.setAction(getAction(editor, IntelliTextEditor.RELOAD_DEFINITION));
	}

	/**
	 * Unregister the navigate menu.
	 */
	public void unregisterNavigateMenu() {
		showVocabulary.setAction(null);
		// these two actions are declared but never created
		if (showRawVocabulary != null) {
			showRawVocabulary.setAction(null);
		}
		if (showQueryIRL != null) {
			showQueryIRL.setAction(null);
		}
		showOutline.setAction(null);
		showGrammar.setAction(null);
		reloadDefinition.setAction(null);
	}

	/**
	 * Add source menu actions. Activate the Format and Correct actions in the menu bar.
	 */
	public void registerSourceMenu(ITextEditor editor) {

		IActionBars bars = getActionBars();

		// Action bars are null until the contributor is initialised, so global handlers are only
		// set once they exist.
		if (bars != null) {
			// Registering a global handler enables the Format and Correct entries in the menu bar;
			// a null action disables them.
			bars.setGlobalActionHandler(IntelliTextEditor.FORMAT_MENUITEM,
					getAction(editor, "Format")); //$NON-NLS-1$
			bars.setGlobalActionHandler(IntelliTextEditor.CORRECT_MENUITEM,
					getAction(editor, IntelliTextEditor.CORRECT));
		}
	}

	/**
	 * Unregister the source menu actions in the menu bar.
	 */
	public void unregisterSourceMenu() {

		IActionBars bars = getActionBars();

		if (bars != null) {
			bars.setGlobalActionHandler(IntelliTextEditor.FORMAT_MENUITEM, null);
			bars.setGlobalActionHandler(IntelliTextEditor.CORRECT_MENUITEM, null);
		}
	}

}
