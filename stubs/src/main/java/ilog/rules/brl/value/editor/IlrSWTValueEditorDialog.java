package ilog.rules.brl.value.editor;

import ilog.rules.brl.editor.IlrSWTEditorDialog;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A value editor that is an SWT dialog. */
public interface IlrSWTValueEditorDialog extends IlrSWTEditorDialog {
}
