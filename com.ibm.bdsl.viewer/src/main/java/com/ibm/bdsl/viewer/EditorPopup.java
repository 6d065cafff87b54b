package com.ibm.bdsl.viewer;

import ilog.rules.brl.editor.IlrSWTEditorComposite;
import ilog.rules.brl.editor.IlrSWTEditorDialog;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * The popup text editor.
 */
public abstract class EditorPopup {
  protected final ITextViewer viewer;
  /**
   * Null between hide() and the next edit(); it is created lazily in edit().
   */
  private Shell editorShell;
  private Composite content;
  protected Object editorComponent;
  /**
   * The replacement range is captured in edit() and used only when the edit is validated.
   */
  private int replacementOffset;
  private int replacementLength;
  protected final ActionHandler actionHandler;

  /**
   * Both the validate and cancel paths go through run(), so the popup is always torn down in the
   * same order.
   */
  protected class ActionHandler implements Runnable {
    private boolean validated;

    /**
     * Causes this text editor to perform the given action.
     * 
     * @param validated true if the edition should be applied to the document,
     *          false if it should be ignored
     */
    public void editionPerformed(boolean validated) {
      this.validated = validated;
      // syncExec runs on the UI thread and blocks the caller until done, so editorShell must still
      // be non-null here.
      editorShell.getDisplay().syncExec(this);
    }

    /**
     * Hide first so the listeners and shell are gone before the document changes. Then apply,
     * before uninstallEditor() clears the editor component.
     */
    public void run() {
      // Close the popup editor
      hide();
      // The edition has been validated
      if (validated) {
        Point sel = apply(viewer.getDocument(), replacementOffset,
            replacementLength);
        viewer.revealRange(sel.x, sel.y);
        viewer.setSelectedRange(sel.x, sel.y);
      }
      // Closing the editor
      uninstallEditor();
    }
  }

  /** The key listener */
  private final VerifyKeyListener keyListener = new VerifyKeyListener() {
    public void verifyKey(VerifyEvent event) {
      EditorPopup.this.verifyKey(event);
    }
  };

  /**
   * The mouse listener for editors inside the text widget
   */
  private final MouseListener mouseListener = new MouseListener() {
    // Only a mouse-up that follows a mouse-down in the text widget cancels, so a release from a
    // press that started elsewhere is ignored.
    private boolean mouseDown = false;

    public void mouseDoubleClick(MouseEvent e) {
      if (editorShell != null && editorShell.isVisible())
        actionHandler.editionPerformed(false);
    }

    public void mouseDown(MouseEvent e) {
      mouseDown = true;
    }

    public void mouseUp(MouseEvent e) {
      if (mouseDown) {
        mouseDown = false;
        if (editorShell != null && editorShell.isVisible())
          actionHandler.editionPerformed(false);
      }
    }
  };

  /**
   * Creates an editor that replaces a piece of text by providing a specific
   * editor. The editor widget is popped up just below and in fact over the
   * place where the piece of text is to be replaced.
   * 
   * @param viewer the SWT text widget
   */
  protected EditorPopup(ITextViewer viewer) {
    this.viewer = viewer;
    // Called from the constructor, so subclass fields are not yet initialized when
    // createActionHandler() runs.
    this.actionHandler = createActionHandler();
  }

  /**
   * Creates a new action handler.
   * 
   * @return an action handler, not null.
   */
  protected abstract ActionHandler createActionHandler();

  /**
   * Initializes the text editor that becomes a child of the text widget and is
   * used to replace the text.
   */
  protected void createEditorPopup() {
    StyledText control = viewer.getTextWidget();
    editorShell = new Shell(control.getShell(), SWT.ON_TOP | SWT.RESIZE);
    editorShell.addListener(SWT.Traverse, new Listener() {
      public void handleEvent(Event event) {
        switch (event.character) {
        case SWT.ESC:
          // Consume ESC so it only cancels the edit and no traversal happens.
          event.doit = false;
          actionHandler.editionPerformed(false);
          break;
        }
      }
    });
    editorShell.addShellListener(new ShellAdapter() {
      @Override
      public void shellDeactivated(ShellEvent e) {
        // Deactivation can arrive while the shell is being hidden or after it is gone; react only
        // while it is shown.
        if (editorShell != null && editorShell.isVisible())
          EditorPopup.this.shellDeactivated();
      }
    });
    GridLayout layout = new GridLayout();
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    editorShell.setLayout(layout);
    // Depends on editorComponent, so edit() must assign it before this method is called.
    int flags = isSWTEditorComposite(editorComponent) ? SWT.NONE : SWT.EMBEDDED;
    content = new Composite(editorShell, flags);
    GridData data = new GridData(GridData.FILL_BOTH);
    // Zero hints until edit() sets the editor's preferred size.
    data.heightHint = 0;
    data.widthHint = 0;
    content.setLayoutData(data);
    editorShell.setBackground(control.getDisplay().getSystemColor(
        SWT.COLOR_INFO_BACKGROUND));
    editorShell.pack();
  }

  /**
   * Shows the text editor at the caret location.
   * <p>
   * It already calls <code>install()</code>, so you should not call it.
   */
  protected void show() {
    // Positionning the shell under the word to replace
    editorShell.setLocation(getLocation());
    // Adding all the listeners
    install();
    // Showing the popup editor
    editorShell.setVisible(true);
  }

  protected void hide() {
    // Closing the popup editor
    editorShell.setVisible(false);
    // Removing all the listeners
    uninstall();
    // Disposing the popup editor
    editorShell.dispose();
    editorShell = null;
  }

  protected void install() {
    // Prepending puts the popup's key handling ahead of the viewer's own listeners.
    if (viewer instanceof ITextViewerExtension) {
      ((ITextViewerExtension) viewer).prependVerifyKeyListener(keyListener);
    } else {
      viewer.getTextWidget().addVerifyKeyListener(keyListener);
    }
    addEditorListener();
    // Composite editors are not closed by clicks in the text widget.
    if (!isSWTEditorComposite(editorComponent)) {
      viewer.getTextWidget().addMouseListener(mouseListener);
    }
  }

  /**
   * This method initializes the shell's size with the values returned from
   * createEditor, opens the shell, initializes and opens the editor with the
   * given replacement text and sets the focus to the editor.
   * 
   * @param editor the editor
   */
  protected void edit(Object editor, int offset, int length) {
    // Must be set before createEditorPopup(), whose composite flags depend on it.
    this.editorComponent = editor;
    if (editorShell == null) {
      createEditorPopup();
    }
    editorShell.setData(getEditorKey(), editor.getClass().getName());
    this.replacementOffset = offset;
    this.replacementLength = length;
    // A dialog editor shows no popup; its editor listener is attached only while createDialog
    // runs.
    if (editor instanceof IlrSWTEditorDialog) {
      addEditorListener();
      ((IlrSWTEditorDialog) editor).createDialog(viewer.getTextWidget()
          .getShell());
      removeEditorListener();
    } else {
      // Initializing the popup editor control
      Point prefSize = createEditorControl(content);
      // The fallback size is 300x200 when the editor gives no preferred size.
      if (prefSize == null)
        prefSize = new Point(300, 200);
      // Initialize the location of the popup editor
      GridData data = (GridData) content.getLayoutData();
      data.widthHint = prefSize.x;
      data.heightHint = prefSize.y;
      // Pack before show(), because getLocation() uses the packed shell size.
      editorShell.pack();
      show();
      editorShell.setFocus();
      // Putting the focus on the first element
      if (isSWTEditorComposite(editor)) {
        ((IlrSWTEditorComposite) editor).setFocus();
      }
    }
  }

  /**
   * Returns the key under which the class name of the editor component is
   * stored in the shell's data.
   * 
   * @return the editor key used in the shell's data.
   */
  protected abstract String getEditorKey();

  /**
   * @return true if the editor is an <code>IlrSWTEditorComposite</code>
   */
  static boolean isSWTEditorComposite(Object editor) {
    return editor instanceof IlrSWTEditorComposite;
  }

  /**
   * Initializes the <code>editor</code> (the document of the text widget and
   * the document listener), creates the editor control using the shell's
   * parent.
   * 
   * @param parent the parent's container.
   * @return the preferred size of the edition manipulator.
   */
  protected abstract Point createEditorControl(Composite parent);

  /**
   * Applies the replacement in place of the text using the document of the text
   * widget.
   * 
   * @param document
   * @param offset offset where the replacement must be done.
   * @param length length of the substring to be replaced.
   * @return the new selection in the viewer.
   */
  protected abstract Point apply(IDocument document, int offset, int length);

  /**
   * Undoes install() in reverse order.
   */
  protected void uninstall() {
    if (!isSWTEditorComposite(editorComponent)) {
      viewer.getTextWidget().removeMouseListener(mouseListener);
    }
    removeEditorListener();
    if (viewer instanceof ITextViewerExtension) {
      ((ITextViewerExtension) viewer).removeVerifyKeyListener(keyListener);
    } else {
      viewer.getTextWidget().removeVerifyKeyListener(keyListener);
    }
  }

  /**
   * Adds a listener to the underlying editor of the popup editor.
   */
  protected abstract void addEditorListener();

  /**
   * Remove the listener added in <code>addEditorListener</code>.
   */
  protected abstract void removeEditorListener();

  /**
   * Called by the shell's listener when the shell has been deactivated.
   */
  protected abstract void shellDeactivated();

  /**
   * Called by when uninstalling <code>edit</code>.
   * <p>
   * Do not hide the popup editor since this must be done in the 'run' method
   * before calling this method.
   * <p>
   * Do not call the method compute selection (apply) since this is called
   * before calling this method.
   * <p>
   * IMPORTANT: this method must set the editor component to <code>null</code>.
   */
  protected abstract void uninstallEditor();

  /**
   * Finds the best location of the editor `shell' based on the location of the
   * caret in the text widget.
   * 
   * @return absolute location of the editor `shell'.
   */
  private Point getLocation() {
    // The base location is at the caret's location
    StyledText text = viewer.getTextWidget();
    int caret = text.getCaretOffset();
    Point pt = text.getLocationAtOffset(caret);
    // Negative coordinates occur when the caret is scrolled out of view to the left or top.
    if (pt.x < 0)
      pt.x = 0;
    if (pt.y < 0)
      pt.y = 0;
    // Move down one line height so the popup sits just under the caret's line.
    pt = new Point(pt.x, pt.y + text.getLineHeight());
    pt = text.toDisplay(pt);
    Display display = editorShell.getDisplay();
    Monitor[] monitors = display.getMonitors();
    Rectangle rect = null;
    // Use the client area of the monitor holding the point, else the whole display's.
    for (int m = 0; m < monitors.length; m++) {
      Rectangle bounds = monitors[m].getBounds();
      if (bounds.contains(pt)) {
        rect = monitors[m].getClientArea();
        break;
      }
    }
    if (rect == null)
      rect = display.getClientArea();
    // Adjusting the location of the editor shell if it is outside of the
    // desktop areas.
    Point size = editorShell.getSize();
    // Shift back inside the area, e.g. right edge 1000, width 300, x 900 gives 700. The left and
    // top clamps run last, so they win when the shell is larger than the area.
    if (pt.x + size.x > rect.x + rect.width)
      pt.x = rect.x + rect.width - size.x;
    if (pt.x < rect.x)
      pt.x = rect.x;
    if (pt.y + size.y > rect.y + rect.height)
      pt.y = rect.y + rect.height - size.y;
    if (pt.y < rect.y)
      pt.y = rect.y;
    return pt;
  }

  /**
   * Handles the verify events.
   */
  protected void verifyKey(VerifyEvent event) {
    switch (event.character) {
    case SWT.TAB:
      // TAB moves focus into the popup instead of inserting a tab.
      event.doit = false;
      editorShell.setFocus();
      return;
    case SWT.ESC:
      event.doit = false;
      actionHandler.editionPerformed(false);
      break;
    case SWT.CR:
    case SWT.LF:
      // Enter or newline validates the edit instead of breaking the line.
      event.doit = false;
      actionHandler.editionPerformed(true);
      break;
    }
  }

  public void dispose() {
    // The shell exists only while an edit is open.
    if (editorShell != null) {
      editorShell.dispose();
    }
  }

}
