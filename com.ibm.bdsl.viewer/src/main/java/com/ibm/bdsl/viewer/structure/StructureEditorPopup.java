package com.ibm.bdsl.viewer.structure;

import com.ibm.bdsl.viewer.EditorPopup;

import ilog.rules.brl.structure.editor.IlrStructureEditorEvent;
import ilog.rules.brl.structure.editor.IlrStructureEditorListener;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * A popup used to display a editor structure, and that replace a given part of the text with the result of
 * the editor structure when edit is finished.
 *
 */
public class StructureEditorPopup extends EditorPopup {

  /**
   * Bridges structure editor events to the popup: a stopped edit applies the result, a canceled
   * one discards it.
   */
  private final class EditionHandler extends ActionHandler implements IlrStructureEditorListener, Runnable {

    public void editingStopped(IlrStructureEditorEvent e) {
      editionPerformed(true);
    }

    public void editingCanceled(IlrStructureEditorEvent e) {
      editionPerformed(false);
    }

  }

  private IStructureEditor editor;

  /**
   * Creates a popup for the given viewer.
   *
   * @param viewer
   */
  public StructureEditorPopup(ITextViewer viewer) {
    super(viewer);
  }

  protected ActionHandler createActionHandler() {
    return new EditionHandler();
  }

  protected String getEditorKey() {
    return "com.ibm.bdsl.viewer.structure.editor.key";
  }

  /**
   * Displays the given editor, and updates the text of the viewer according to the result of the editor.
   *
   * @param editor
   * @param replacementOffset
   * @param replacementLength
   */
  public void edit(IStructureEditor editor, int replacementOffset, int replacementLength) {
    // Must be stored before the inherited edit runs, because that flow calls back into
    // createEditorControl, apply and the listener hooks, which all use this field.
    this.editor = editor;
    edit(editor.getEditorComponent(), replacementOffset, replacementLength);
  }

  protected Point createEditorControl(Composite parent) {
    editor.createControl(parent,editorComponent);
    Point preferredSize = editor.getPreferredSize(editorComponent);
    return preferredSize;
  }

  protected Point apply(IDocument document, int replacementOffset, int replacementLength) {
    // Passes the viewer's document rather than the given one, so the replacement always lands in
    // the viewed text.
    return editor.apply(viewer.getDocument(), replacementOffset, replacementLength);
  }

  protected void addEditorListener() {
    // The cast holds because createActionHandler always returns an EditionHandler, which
    // implements the listener.
    editor.addStructureEditorListener((IlrStructureEditorListener) actionHandler);
  }

  protected void removeEditorListener() {
    editor.removeStructureEditorListener((IlrStructureEditorListener) actionHandler);
  }

  protected void shellDeactivated() {
    // Losing focus cancels the edit unless the editor reports itself locked, as a dialog editor
    // does, so focus can move elsewhere without losing the edit.
    if (!editor.isLocked(editorComponent))
      actionHandler.editionPerformed(false);
  }

  protected void uninstallEditor() {
    editor.uninstall();
    // Cleared so a later edit must supply a new editor rather than reuse the uninstalled one.
    editor = null;
  }

}
