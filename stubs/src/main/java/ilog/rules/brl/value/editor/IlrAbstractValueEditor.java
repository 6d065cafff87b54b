/*
 * Keeps the listeners in a list and fires each event over a copy of it, so a listener may remove
 * itself while being told; prepare does nothing and dispose drops every listener.
 */
package ilog.rules.brl.value.editor;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The base of value editors: the descriptor and the listeners. */
public abstract class IlrAbstractValueEditor implements IlrValueEditor, IlrValueEditorComponent, IlrValueEditorExtension {
  private final IlrValueDescriptor descriptor;
  private final List<IlrValueEditorListener> listeners = new ArrayList<IlrValueEditorListener>();

  protected IlrAbstractValueEditor(IlrValueDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public void addValueEditorListener(IlrValueEditorListener l) {
    listeners.add(l);
  }

  public void removeValueEditorListener(IlrValueEditorListener l) {
    listeners.remove(l);
  }

  public IlrValueDescriptor getValueDescriptor() {
    return descriptor;
  }

  public void prepare(IlrSyntaxTree.Node node) {
  }

  protected void fireEditionStopped() {
    for (IlrValueEditorListener l : new ArrayList<IlrValueEditorListener>(listeners))
      l.editingStopped(new IlrValueEditorEvent(this));
  }

  protected void fireEditionCanceled() {
    for (IlrValueEditorListener l : new ArrayList<IlrValueEditorListener>(listeners))
      l.editingCanceled(new IlrValueEditorEvent(this));
  }

  public void dispose() {
    listeners.clear();
  }
}
