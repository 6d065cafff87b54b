/*
 * Adapts a rule structure editor to the viewer's editor contract. It builds the editor's component
 * either as SWT content or as an AWT component embedded in an SWT_AWT frame, and relays stop and
 * cancel events to its own listeners. On apply, the edited node is converted back to rule text,
 * written over the given document range, and the caret position after it is returned. Call install
 * before anything else; uninstall clears that state.
 */
package com.ibm.bdsl.viewer.structure;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.util.SwingUtilities;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.converter.IlrBRLConverter;
import ilog.rules.brl.editor.IlrSWTEditorComposite;
import ilog.rules.brl.editor.IlrSWTEditorDialog;
import ilog.rules.brl.parsing.util.IlrEventListenerList;
import ilog.rules.brl.structure.editor.IlrStructureEditor;
import ilog.rules.brl.structure.editor.IlrStructureEditorEvent;
import ilog.rules.brl.structure.editor.IlrStructureEditorListener;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.util.IlrBRLLog;

import java.awt.BorderLayout;
import java.awt.Frame;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class StructureEditorWrapper implements IStructureEditor {

  static {
    // Installs the system look & feel for Swing-based editors.
    SwingUtilities.installSystemLookAndFeel();
  }

  private IlrBRLRuleEditingContext context;
  private IlrStructureEditor structureEditor;
  /**
   * Set only when an AWT component is embedded, so uninstall knows whether there is a frame to
   * empty.
   */
  private Frame frame;
  /**
   * Created lazily on the first add, so the fire and remove methods must tolerate null.
   */
  private IlrEventListenerList listeners;

  /**
   * Registered on the structure editor by install and removed by uninstall; passes each event
   * unchanged to this wrapper's listeners.
   */
  private final IlrStructureEditorListener editorListener = new IlrStructureEditorListener() {

    public void editingCanceled(IlrStructureEditorEvent e) {
      fireEditionCanceled(e);
    }

    public void editingStopped(IlrStructureEditorEvent e) {
      fireEditionStopped(e);
    }

  };

  public void addStructureEditorListener(IlrStructureEditorListener l) {
    if (listeners == null)
      listeners = new IlrEventListenerList();
    listeners.add(IlrStructureEditorListener.class, l);
  }

  public void removeStructureEditorListener(IlrStructureEditorListener l) {
    if (listeners != null)
      listeners.remove(IlrStructureEditorListener.class, l);
  }

  protected void fireEditionStopped(IlrStructureEditorEvent event) {
    if (listeners != null) {
      Object[] l = listeners.getListenerList();
      // The array holds class and listener in pairs, so the loop steps by two from the last pair,
      // checks the class slot and calls the listener in the next slot.
      for (int i = l.length - 2; i >= 0; i -= 2) if (l[i] == IlrStructureEditorListener.class)
        ((IlrStructureEditorListener) l[i + 1]).editingStopped(event);
    }
  }

  protected void fireEditionCanceled(IlrStructureEditorEvent event) {
    if (listeners != null) {
      Object[] l = listeners.getListenerList();
      for (int i = l.length - 2; i >= 0; i -= 2) if (l[i] == IlrStructureEditorListener.class)
        ((IlrStructureEditorListener) l[i + 1]).editingCanceled(event);
    }
  }

  public Object getEditorComponent() {
    return structureEditor.getEditorComponent(context);
  }

  public void createControl(Composite parent, Object component) {
    if (component instanceof IlrSWTEditorComposite) {
      ((IlrSWTEditorComposite) component).createContent(parent);
      parent.pack();
    } else {
      // Any component that is not an SWT editor composite is cast to an AWT component and placed
      // in the centre of a frame bridged into the SWT parent.
      frame = SWT_AWT.new_Frame(parent);
      frame.setLayout(new BorderLayout());
      frame.add((java.awt.Component) component, BorderLayout.CENTER);
      frame.validate();
    }
  }

  public void createDialog(Shell parent, Object component) {
    ((IlrSWTEditorDialog) component).createDialog(parent);
  }

  public void install(IlrBRLRuleEditingContext context, IlrStructureEditor structureEditor, IlrSyntaxTree.Node node) {
    assert(context != null && structureEditor != null);
    this.structureEditor = structureEditor;
    this.context = context;
    structureEditor.setNode(node);
    structureEditor.addStructureEditorListener(editorListener);
  }

  /**
   * Returns null when the component is neither an SWT editor composite nor an AWT component.
   */
  public Point getPreferredSize(Object component) {
    Point res = null;
    if (component instanceof IlrSWTEditorComposite) {
      IlrSWTEditorComposite.Dimension d = ((IlrSWTEditorComposite) component).getPreferredSize();
      res = new Point(d.width, d.height);
    } else if (component instanceof java.awt.Component) {
      java.awt.Dimension preferredSize = ((java.awt.Component) component).getPreferredSize();
      res = new Point(preferredSize.width, preferredSize.height);
    }
    return res;
  }

  protected String getTextReplacement() {
    IlrSyntaxTree.Node node = structureEditor.getNode();
    if (node != null) {
      IlrBRLConverter converter = new IlrBRLConverter(context.getVocabulary(), context.getDefinition());
      try {
        String text = converter.convert(node);
        // A missing node or a null conversion both give empty text, which makes apply delete the
        // replaced range.
        if (text == null) {
          return "";
        } else {
          return text;
        }
      } catch (Exception e) {
        // Conversion errors are logged and yield no text, so the document is left as it was.
        IlrBRLLog.addError(null, "While converting node from structure editor", e);
        return null;
      }
    }
    return "";
  }

  public Point apply(IDocument document, int replacementOffset, int replacementLength) {
    String text = getTextReplacement();
    // On a failed conversion the original offset and length are returned as they came in.
    if (text == null)
      return new Point(replacementOffset, replacementLength);
    try {
      document.replace(replacementOffset, replacementLength, text);
    } catch (BadLocationException e) {
      IntelliTextBundle.getDefault().log(e);
    }
    // The result is a bare caret after the inserted text; for example, offset 10 with 15
    // characters inserted gives (25, 0). It is returned even if the replace failed and was only
    // logged.
    return getSelection(document, new Point(replacementOffset + text.length(), 0));
  }

  public Point getSelection(IDocument document, Point proposal) {
    return proposal;
  }

  public void uninstall() {
    // After this the structure editor and context are null, so the wrapper needs a new install
    // before further use.
    structureEditor.dispose();
    structureEditor.removeStructureEditorListener(editorListener);
    if (frame != null) {
      frame.removeAll();
      frame = null;
    }
    this.structureEditor = null;
    this.context = null;
  }

  public boolean isLocked(Object component) {
    // AWT and other components count as unlocked, so the popup treats losing focus as a cancel for
    // them.
    if (component instanceof IlrSWTEditorComposite) {
      return ((IlrSWTEditorComposite) component).isLocked();
    } else if (component instanceof IlrSWTEditorDialog) {
      // Default behavior of dialog is locked.
      return true;
    }
    return false;
  }
}
