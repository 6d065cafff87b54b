package ilog.rules.brl.structure.editor;

import java.util.EventObject;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An event of a structure editor. */
public class IlrStructureEditorEvent extends EventObject {
  public IlrStructureEditorEvent(IlrStructureEditor source) {
    super(source);
  }
}
