/*
 * Adapts an IlrValueEditor to IValueEditor for the popup. install stores the context and editor
 * and subscribes an internal listener, which re-fires stop and cancel events to the listeners
 * registered here; uninstall reverses that and drops the references. getEditorComponent yields
 * either an SWT composite, which is filled directly, or an AWT component, which is embedded in an
 * SWT_AWT frame. apply writes the editor's localized value text into the document and places the
 * caret just past it.
 */
package com.ibm.bdsl.viewer.value;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.util.SwingUtilities;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.editor.IlrSWTEditorComposite;
import ilog.rules.brl.parsing.util.IlrEventListenerList;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.value.editor.IlrSWTValueEditorComposite;
import ilog.rules.brl.value.editor.IlrSWTValueEditorDialog;
import ilog.rules.brl.value.editor.IlrValueEditor;
import ilog.rules.brl.value.editor.IlrValueEditorComponent;
import ilog.rules.brl.value.editor.IlrValueEditorEvent;
import ilog.rules.brl.value.editor.IlrValueEditorExtension;
import ilog.rules.brl.value.editor.IlrValueEditorListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ValueEditorWrapper implements IValueEditor {
	static {
		// Runs once when the class is loaded, before this class builds any AWT frame.
		SwingUtilities.installSystemLookAndFeel();
	}
	private IlrBRLRuleEditingContext context;
	private IlrValueEditor valueEditor;
	/**
	 * Only set on the AWT path; uninstall empties it and forgets it.
	 */
	private Frame frame;

	/**
	 * Created lazily on the first add, so remove and both fire methods accept a null list.
	 */
	private IlrEventListenerList listeners;

	/**
	 * A single instance, so exactly this object can be removed from the value editor in uninstall.
	 */
	private final IlrValueEditorListener valueEditorListener = new IlrValueEditorListener() {
		public void editingStopped(IlrValueEditorEvent e) {
			fireEditionStopped(e);
		}

		public void editingCanceled(IlrValueEditorEvent e) {
			fireEditionCanceled(e);
		}
	};

	public void addValueEditorListener(IlrValueEditorListener l) {
		if (listeners == null) {
			listeners = new IlrEventListenerList();
		}
		listeners.add(IlrValueEditorListener.class, l);
	}

	public void removeValueEditorListener(IlrValueEditorListener l) {
		if (listeners != null) {
			listeners.remove(IlrValueEditorListener.class, l);
		}
	}

	protected void fireEditionStopped(IlrValueEditorEvent event) {
		if (listeners != null) {
			Object[] l = listeners.getListenerList();
			// The list stores class and listener pairs. Walking backwards from the last pair
			// notifies the most recently added listener first; with two listeners the array has 4
			// entries and i takes 2, then 0.
			for (int i = l.length - 2; i >= 0; i -= 2) {
				if (l[i] == IlrValueEditorListener.class) {
					((IlrValueEditorListener) l[i + 1]).editingStopped(event);
				}
			}
		}
	}

	protected void fireEditionCanceled(IlrValueEditorEvent event) {
		if (listeners != null) {
			Object[] l = listeners.getListenerList();
			for (int i = l.length - 2; i >= 0; i -= 2) {
				if (l[i] == IlrValueEditorListener.class) {
					((IlrValueEditorListener) l[i + 1]).editingCanceled(event);
				}
			}
		}
	}

	public Object getEditorComponent() {
		// Requires install first, and the value editor must implement IlrValueEditorComponent or
		// the cast throws.
		return ((IlrValueEditorComponent) valueEditor).getEditorComponent(context);
	}

	public void createControl(Composite parent, Object component) {
		if (component instanceof IlrSWTValueEditorComposite) {
			((IlrSWTValueEditorComposite) component).createContent(parent);
			// Packing sizes the parent to the newly created content.
			parent.pack();
		}
		// case of an AWT component
		else {
			// AWT path: the component goes into a BorderLayout Panel inside an embedded frame, and
			// validate then lays it out.
			frame = SWT_AWT.new_Frame(parent);
			frame.setLayout(new BorderLayout());
			frame.add(wrapAWTComponent(component), BorderLayout.CENTER);
			frame.validate();
		}
	}

	private static Component wrapAWTComponent(Object component) {
		Panel panel = new Panel(new BorderLayout());
		panel.add((Component) component, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Only dialog-type components are accepted; any other object fails the cast.
	 */
	public void createDialog(Shell parent, Object component) {
		((IlrSWTValueEditorDialog) component).createDialog(parent);
	}

	public void install(IlrBRLRuleEditingContext context, IlrValueEditor valueEditor, IlrSyntaxTree.Node node) {
		// With assertions disabled, null arguments pass here and fail later, at their first use.
		assert context != null && valueEditor != null;
		this.valueEditor = valueEditor;
		this.context = context;

		valueEditor.addValueEditorListener(valueEditorListener);
		// Extensions receive the syntax-tree node so they can prepare before editing starts.
		if (valueEditor instanceof IlrValueEditorExtension)
			((IlrValueEditorExtension) valueEditor).prepare(node);
	}

	public boolean supportsCustomEditor() {
		return valueEditor.supportsCustomEditor();
	}

	/**
	 * Returns null for a component that is neither an SWT value-editor composite nor an AWT
	 * Component.
	 */
	public Point getPreferredSize(Object component) {
		Point res = null;
		if (component instanceof IlrSWTValueEditorComposite) {
			IlrSWTEditorComposite.Dimension d = ((IlrSWTValueEditorComposite) component).getPreferredSize();
			res = new Point(d.width, d.height);
		} else if (component instanceof Component) {
			Dimension preferredSize = ((Component) component).getPreferredSize();
			res = new Point(preferredSize.width, preferredSize.height);
		}
		return res;
	}

	protected String getTextReplacement() {
		// The value descriptor renders the editor's current value as localized text, using the
		// context's definition.
		return valueEditor.getValueDescriptor().getLocalizedText(valueEditor.getValue(), context.getDefinition());
	}

	public Point apply(IDocument document, int replacementOffset, int replacementLength) {
		String text = getTextReplacement();
		try {
			document.replace(replacementOffset, replacementLength, text);
		} catch (BadLocationException e) {
			IntelliTextBundle.getDefault().log(e);
		}

		// Example: text "abc" replaced at offset 10 yields Point(13, 0), which is the caret after
		// the text with an empty selection. If replace throws, the exception is logged and the
		// same point is still returned.
		return getSelection(document, new Point(replacementOffset + text.length(), 0));
	}

	/**
	 * Subclasses may override this to adjust the proposed selection; by default it is returned
	 * unchanged.
	 */
	public Point getSelection(IDocument document, Point proposal) {
		return proposal;
	}

	public void uninstall() {
		// Must follow install, since valueEditor is dereferenced unconditionally below.
		if (valueEditor instanceof IlrValueEditorExtension) {
			((IlrValueEditorExtension) valueEditor).dispose();
		}
		valueEditor.removeValueEditorListener(valueEditorListener);
		if (frame != null) {
			frame.removeAll();
			frame = null;
		}
		valueEditor = null;
		context = null;
	}

	/**
	 * AWT components never count as locked, so focus loss cancels them.
	 */
	public boolean isLocked(Object component) {
		if (component instanceof IlrSWTValueEditorComposite)
			return ((IlrSWTValueEditorComposite) component).isLocked();
		else if (component instanceof IlrSWTValueEditorDialog)
			return true;
		return false;
	}
}
