/*
 * Records one document change as an offset, the text it replaced and the text it inserted, so the
 * change can be undone and redone. The create method must run while the document still holds the
 * replaced text. Undo and redo each swap one of the two texts for the other at the same offset.
 * The viewer variants then put a zero-length selection after the restored text.
 */
package com.ibm.bdsl.viewer.text;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.source.IntelliTextSourceViewer;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;

/**
 * Describes an update of the document in the undo history of a BRL source viewer
 * 
 * 
 */
final class IntelliTextDocumentUpdate
{

  private final int start;
  private final String oldText;
  private final String newText;

  static IntelliTextDocumentUpdate create(DocumentEvent event)
  {
    IDocument document = event.getDocument();
    int start = event.getOffset();
    String newText = event.getText();
    String oldText = null;

    // If the event's range is not valid in the document, the error is logged and create returns
    // null instead of an update.
    try
    {
      // IMPORTANT: this must be done now.
      oldText = document.get(start, event.getLength());
    }
    catch (BadLocationException e)
    {
      IntelliTextBundle.getDefault().log(e);
      return null;
    }

    return new IntelliTextDocumentUpdate(start, oldText, newText);
  }

  IntelliTextDocumentUpdate(int start, String oldText, String newText)
  {
    this.start = start;
    this.oldText = oldText;
    this.newText = newText;
  }

  void undo(IntelliTextSourceViewer viewer)
  {
    // The caret goes after the restored text. For example, start 4 with old text "abc" gives
    // offset 7.
    undo(viewer.getDocument());
    viewer.selectAndReveal(start + oldText.length(), 0);
  }

  void undo(IDocument document)
  {
    try
    {
      // The span that the change inserted, newText.length() characters at start, is replaced by
      // the old text. For example, typing "xy" over "a" at 3 is undone by replacing 2 characters
      // at 3 with "a".
      document.replace(start, newText.length(), oldText);
    }
    catch (BadLocationException e)
    {
      IntelliTextBundle.getDefault().log(e);
    }
  }

  void redo(IntelliTextSourceViewer viewer)
  {
    redo(viewer.getDocument());
    viewer.selectAndReveal(start + newText.length(), 0);
  }

  void redo(IDocument document)
  {
    try
    {
      // This reverses undo: the old text's span at start is replaced again by the new text.
      document.replace(start, oldText.length(), newText);
    }
    catch (BadLocationException e)
    {
      IntelliTextBundle.getDefault().log(e);
    }
  }
}
