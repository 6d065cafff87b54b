package ilog.rules.brl.editor;

import org.eclipse.swt.widgets.Shell;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An editor that is a modal SWT dialog; it stops or cancels before createDialog returns. */
public interface IlrSWTEditorDialog {
  void createDialog(Shell parent);
}
