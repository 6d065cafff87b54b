package ilog.rules.brl.value.editor;

import java.util.EventListener;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Told when a value editor stops or cancels its edition. */
public interface IlrValueEditorListener extends EventListener {
  void editingStopped(IlrValueEditorEvent event);

  void editingCanceled(IlrValueEditorEvent event);
}
