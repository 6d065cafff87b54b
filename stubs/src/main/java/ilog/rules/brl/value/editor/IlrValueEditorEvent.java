package ilog.rules.brl.value.editor;

import java.util.EventObject;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An event of a value editor. */
public class IlrValueEditorEvent extends EventObject {
  public IlrValueEditorEvent(IlrValueEditor source) {
    super(source);
  }
}
