/*
 * Base for value editors whose UI is built with SWT. getEditorComponent stores the editing context
 * and returns the editor itself. createContent then wraps the subclass widgets in a pane whose
 * traverse listener maps an unmodified Return to stop and Escape to cancel. Stopping calls apply
 * before notifying listeners, so they see the new value; cancelling notifies listeners first and
 * calls cancel afterwards.
 */
package com.ibm.bdsl.viewer.value.editor;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.value.descriptor.IlrValueDescriptor;
import ilog.rules.brl.value.editor.IlrAbstractValueEditor;
import ilog.rules.brl.value.editor.IlrSWTValueEditorComposite;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public abstract class SWTValueEditor extends IlrAbstractValueEditor
        implements IlrSWTValueEditorComposite {
    private final class ValidatorListener implements TraverseListener {
        public void keyTraversed(TraverseEvent e) {
            // Keys pressed with any modifier are ignored, so Ctrl+Return, for example, neither
            // stops nor cancels the edit.
            if ((e.stateMask & SWT.MODIFIER_MASK) == 0) {
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    fireEditionStopped();
                } else if (e.detail == SWT.TRAVERSE_ESCAPE) {
                    fireEditionCanceled();
                }
            }
        }
    }

    /**
     * Set by getEditorComponent. createContent reads the vocabulary locale from it, so that call
     * must come first.
     */
    protected IlrBRLRuleEditingContext context;

    protected SWTValueEditor(IlrValueDescriptor valueDescriptor) {
        super(valueDescriptor);
    }

    /**
     * Final, so every subclass reports that it supports a custom editor.
     */
    public final boolean supportsCustomEditor() {
        return true;
    }

    public boolean isLocked() {
        return false;
    }

    public void createContent(Object parent) {
        final Composite parentComposite = (Composite) parent;

        final Composite pane = new Composite(parentComposite, SWT.NONE);
        // A GridLayout is installed only when the parent lacks one, so the FILL_BOTH data below
        // takes effect; an existing GridLayout is kept unchanged.
        if (!(parentComposite.getLayout() instanceof GridLayout)) {
            final GridLayout layout = new GridLayout(1, false);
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

    @Override
    protected void fireEditionStopped() {
        apply();
        super.fireEditionStopped();
    }

    @Override
    protected void fireEditionCanceled() {
        super.fireEditionCanceled();
        cancel();
    }

    @Override
    public void dispose() {
        context = null;
        super.dispose();
    }
}
