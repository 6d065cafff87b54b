/*
 * Specializes EditorPopup to host an IValueEditor over a text viewer. edit stores the editor
 * before delegating to the inherited edit, and the overrides below all dereference that field. The
 * inner EditionHandler turns the editor's editingStopped into a committed edit and editingCanceled
 * into a discarded one. uninstallEditor clears the editor, so these overrides must not run after
 * it until edit is called again.
 */
package com.ibm.bdsl.viewer.value;

import com.ibm.bdsl.viewer.EditorPopup;

import ilog.rules.brl.value.editor.IlrValueEditorEvent;
import ilog.rules.brl.value.editor.IlrValueEditorListener;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class ValueEditorPopup extends EditorPopup {
   /**
    * This handler is registered with the editor through the cast in addEditorListener, which is
    * how stop and cancel events reach editionPerformed as true or false.
    */
   private final class EditionHandler extends ActionHandler implements IlrValueEditorListener, Runnable {
      public void editingStopped(IlrValueEditorEvent e) {
         editionPerformed(true);
      }

      public void editingCanceled(IlrValueEditorEvent e) {
         editionPerformed(false);
      }
   }

   private IValueEditor editor;

   public ValueEditorPopup(ITextViewer viewer) {
      super(viewer);
   }

   @Override
   protected ActionHandler createActionHandler() {
      return new EditionHandler();
   }

   @Override
   protected String getEditorKey() {
      return "com.ibm.bdsl.viewer.value.editor.key";
   }

   public void edit(IValueEditor editor, int replacementOffset, int replacementLength) {
      this.editor = editor;
      edit(editor.getEditorComponent(), replacementOffset, replacementLength);
   }

   @Override
   protected Point createEditorControl(Composite parent) {
      editor.createControl(parent, editorComponent);
      Point preferredSize = editor.getPreferredSize(editorComponent);
      return preferredSize;
   }

   @Override
   protected Point apply(IDocument document, int replacementOffset, int replacementLength) {
      // Replacement is delegated to the editor, which returns the resulting selection point.
      return editor.apply(viewer.getDocument(), replacementOffset, replacementLength);
   }

   @Override
   protected void addEditorListener() {
      editor.addValueEditorListener((IlrValueEditorListener) actionHandler);
   }

   @Override
   protected void removeEditorListener() {
      editor.removeValueEditorListener((IlrValueEditorListener) actionHandler);
   }

   @Override
   protected void shellDeactivated() {
      // Losing focus cancels the edit unless the editor reports its component as locked.
      // ValueEditorWrapper always reports dialog components as locked, so they survive
      // deactivation.
      if (!editor.isLocked(editorComponent))
         actionHandler.editionPerformed(false);
   }

   @Override
   protected void uninstallEditor() {
      // Because the field is cleared here, a later edit must supply a new editor.
      editor.uninstall();
      editor = null;
   }
}
