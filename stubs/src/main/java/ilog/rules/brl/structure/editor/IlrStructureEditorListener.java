package ilog.rules.brl.structure.editor;

import java.util.EventListener;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Told when a structure editor stops or cancels its edition. */
public interface IlrStructureEditorListener extends EventListener {
  void editingStopped(IlrStructureEditorEvent event);

  void editingCanceled(IlrStructureEditorEvent event);
}
