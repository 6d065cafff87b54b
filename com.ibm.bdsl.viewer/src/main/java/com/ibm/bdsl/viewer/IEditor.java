package com.ibm.bdsl.viewer;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Contract for editors shown by the popup; the Object parameters receive the editor component, and
 * apply returns the new selection.
 */
public interface IEditor {

  Object getEditorComponent();

  void createControl(Composite parent, Object editor);

  /**
   * @param shell the parent shell.
   * @param editor the IlrSWTEditorDialog to initialize.
   */
  void createDialog(Shell shell, Object editor);

  /**
   * @return the preferred size of the control.
   */
  Point getPreferredSize(Object editor);

  boolean isLocked(Object editor);

  /**
   * Applies the replacement in place of the text using the document of the text widget.
   * 
   * @param document
   * @param offset offset where the replacement must be done.
   * @param length length of the substring to be replaced.
   * @return the new selection.
   */
  Point apply(IDocument document, int offset, int length);

  Point getSelection(IDocument document, Point preferredSelection);

}
