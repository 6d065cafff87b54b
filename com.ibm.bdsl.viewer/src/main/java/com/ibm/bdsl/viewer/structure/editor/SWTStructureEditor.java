/*
 * Base for SWT structure editors that serve as their own editor component. getEditorComponent
 * stores the context and returns the editor itself. createContent builds a filling pane and hands
 * it to the subclass with the vocabulary locale, and a Return or Escape inside the pane stops or
 * cancels editing. getEditorComponent must run before createContent, which reads the context.
 */
package com.ibm.bdsl.viewer.structure.editor;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.structure.editor.IlrAbstractStructureEditor;
import ilog.rules.brl.value.editor.IlrSWTValueEditorComposite;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class SWTStructureEditor extends IlrAbstractStructureEditor implements IlrSWTValueEditorComposite {

  private final class ValidatorListener implements TraverseListener {

    public void keyTraversed(TraverseEvent e) {
      // Keys pressed with any modifier are ignored, so only a bare Return or Escape stops or
      // cancels.
      if ((e.stateMask & SWT.MODIFIER_MASK) == 0) {
        if (e.detail == SWT.TRAVERSE_RETURN) {
          fireEditionStopped();
        } else if (e.detail == SWT.TRAVERSE_ESCAPE) {
          fireEditionCanceled();
        }
      }
    }

  }

  protected IlrBRLRuleEditingContext context;

  /**
   * Constructor
   * @param nodeType type of the node edited by this editor
   */
  protected SWTStructureEditor(String nodeType) {
    super(nodeType);
  }

  public final boolean supportsCustomEditor() {
    return true;
  }

  public boolean isLocked() {
    return false;
  }

  public void createContent(Object parent) {
    Composite parentComposite = (Composite) parent;
    Composite pane = new Composite(parentComposite, SWT.NONE);
    // A grid layout is set only when the parent lacks one, because the pane's fill-both grid data
    // needs a grid layout parent.
    if (!(parentComposite.getLayout() instanceof GridLayout)) {
      GridLayout layout = new GridLayout(1, false);
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      parentComposite.setLayout(layout);
    }
    pane.setLayoutData(new GridData(GridData.FILL_BOTH));
    pane.addTraverseListener(new ValidatorListener());
    createContent(pane, context.getVocabulary().getLocale());
  }

  protected abstract void createContent(Composite parent, Locale locale);

  public Object getEditorComponent(IlrBRLRuleEditingContext context) {
    this.context = context;
    return this;
  }

  protected abstract void apply();

  protected abstract void cancel();

  protected void fireEditionStopped() {
    // The subclass applies its edits before listeners are told editing stopped.
    apply();
    super.fireEditionStopped();
  }

  protected void fireEditionCanceled() {
    // On cancel, listeners are told first and the subclass's cancel runs afterwards.
    super.fireEditionCanceled();
    cancel();
  }

  public void dispose() {
    context = null;
    super.dispose();
  }
}
