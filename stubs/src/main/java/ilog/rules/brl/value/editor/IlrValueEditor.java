package ilog.rules.brl.value.editor;

import ilog.rules.brl.value.descriptor.IlrValueDescriptor;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An editor of a value. */
public interface IlrValueEditor {
  void addValueEditorListener(IlrValueEditorListener l);

  void removeValueEditorListener(IlrValueEditorListener l);

  Object getValue();

  void setValue(Object value);

  IlrValueDescriptor getValueDescriptor();

  boolean supportsCustomEditor();
}
