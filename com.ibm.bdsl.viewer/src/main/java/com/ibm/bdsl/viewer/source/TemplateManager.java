package com.ibm.bdsl.viewer.source;

import com.ibm.bdsl.viewer.IntelliTextBundle;
import com.ibm.bdsl.viewer.document.AbstractIntelliTextDocument;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentEvent;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentListener;

import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.IlrBRLTemplateInfo;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.ui.text.editor.IlrBRLTextDocument;
import ilog.rules.brl.ui.text.editor.IlrBRLTextDocumentEvent;
import ilog.rules.brl.ui.text.editor.IlrBRLTextDocumentListener;
import ilog.rules.brl.ui.text.editor.IlrBRLTextFreezeManager;
import ilog.rules.shared.event.IlrEventListenerList;

import java.util.EventListener;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Template manager handles working with templates.
 */
public class TemplateManager {

  /**
   * System property read once at class load; when it is true, connect also installs the verify
   * listener that rejects edits to frozen regions.
   */
  private static final boolean VERIFY_TEMPLATE= Boolean.getBoolean("ilog.rules.studio.brleditor.VerifyTemplate");

  /** The document listener. */
  private final IntelliTextDocumentListener brlDocumentListener= new IntelliTextDocumentListener() {
    public void startParsing(final IntelliTextDocumentEvent event) {}
    public void stopParsing(final IntelliTextDocumentEvent event) {}
    public void documentAboutToBeSaved(final IntelliTextDocumentEvent event) {}
    public void documentSaved(final IntelliTextDocumentEvent event) {
      TemplateManager.this.documentSaved(event.getDocument());
    }
    public void markerAdded(final IntelliTextDocumentEvent event, final IlrBRLMarker marker) {}
    // Each new syntax tree makes the freeze manager recompute its frozen regions.
    public void syntaxTreeChanged(final IntelliTextDocumentEvent event) {
      freezeManager.reconcile();
    }
    public void variableChanged(final IntelliTextDocumentEvent event) {}
    public void parserChanged(final IntelliTextDocumentEvent event) {}
  };

  /** The source viewer. */
  protected IntelliTextSourceViewer viewer;

  /** The freeze manager. */
  private final IlrBRLTextFreezeManager freezeManager;

  /** The adapter. */
  private DocumentAdapter adapter;

  /**
   * Class <code>DocumentAdapter</code> adapts an <code>AbstractIntelliTextDocument</code> to an
   * <code>IlrBRLTextDocument</code>.
   */
  private final class DocumentAdapter implements IlrBRLTextDocument {

    /** The document. */
    private final AbstractIntelliTextDocument document;

    /** The listeners */
    private final IlrEventListenerList listeners;

    /**
     * Creates an adapter to the given document.
     * 
     * @param document the document
     */
    public DocumentAdapter(final AbstractIntelliTextDocument document) {
      this.document= document;
      listeners= new IlrEventListenerList();
    }

    public void addDocumentListener(final IlrBRLTextDocumentListener listener) {
      listeners.add(IlrBRLTextDocumentListener.class, listener);
    }

    public void removeDocumentListener(final IlrBRLTextDocumentListener listener) {
      listeners.remove(IlrBRLTextDocumentListener.class, listener);
    }

    /**
     * Informs all document listeners about the insertion.
     * 
     * @param offset the offset
     * @param length the length
     */
    public void fireInsertUpdate(final int offset, final int length) {
      // Offset and length are fixed at creation; consume() has no effect because an insert has
      // already happened.
      final IlrBRLTextDocumentEvent event= new IlrBRLTextDocumentEvent() {
        public int getOffset() {
          return offset;
        }
        public int getLength() {
          return length;
        }
        public void consume() {}
      };
      listeners.visit(IlrBRLTextDocumentListener.class, new IlrEventListenerList.Visitor() {
        public void visit(final EventListener obj) {
          ((IlrBRLTextDocumentListener) obj).insertUpdate(event);
        }
      });
    }

    /**
     * Informs all document listeners about the removal.
     * 
     * @param offset the offset
     * @param length the length
     */
    public void fireRemoveUpdate(final int offset, final int length) {
      final IlrBRLTextDocumentEvent event= new IlrBRLTextDocumentEvent() {
        public int getOffset() {
          return offset;
        }
        public int getLength() {
          return length;
        }
        public void consume() {}
      };
      listeners.visit(IlrBRLTextDocumentListener.class, new IlrEventListenerList.Visitor() {
        public void visit(final EventListener obj) {
          ((IlrBRLTextDocumentListener) obj).removeUpdate(event);
        }
      });
    }

    /**
     * Informs all document listeners about the verification.
     * 
     * @param e the verify event
     */
    public void fireVerifyUpdate(final VerifyEvent e) {
      // The event spans e.start to e.end, the text about to be replaced; consume() sets doit to
      // false, which makes SWT reject the change.
      final IlrBRLTextDocumentEvent event= new IlrBRLTextDocumentEvent() {
        public int getOffset() {
          return e.start;
        }
        public int getLength() {
          return e.end - e.start;
        }
        public void consume() {
          e.doit= false;
        }
      };
      listeners.visit(IlrBRLTextDocumentListener.class, new IlrEventListenerList.Visitor() {
        public void visit(final EventListener obj) {
          ((IlrBRLTextDocumentListener) obj).verifyUpdate(event);
        }
      });
    }     

    public IlrSyntaxTree.Node findNode(final IlrSyntaxTree syntaxTree, final int offset, final boolean ignoreDecorator, final boolean ignoreVocabularyElement) {
      return document.findNode(offset, ignoreDecorator, ignoreVocabularyElement);
    }

    public IlrSyntaxTree getSyntaxTree() {
      return document.getSyntaxTree();
    }

    public List<IlrBRLTemplateInfo> getTemplateInfo() {
      return document.getTemplateInfo();
    }

    public int getLength() {
      return document.getLength();
    }

    public char charAt(final int offset) {
      try {
        // A bad offset is logged and rethrown as IndexOutOfBoundsException, so callers see the
        // CharSequence-style failure.
        return document.getChar(offset);
      } catch (final BadLocationException e) {
        IntelliTextBundle.getDefault().log(e);
        throw new IndexOutOfBoundsException("offset=" + offset + ", length=" + document.getLength());
      }
    }

    public String getText(final int offset, final int length) {
      try {
        return document.get(offset, length);
      } catch (final BadLocationException e) {
        IntelliTextBundle.getDefault().log(e);
        // Unlike charAt, a bad range is not rethrown; callers must handle null.
        return null;
      }
    }
  }

  /**
   * The verify listener used to detect illegal modifications of frozen regions.
   */
  protected final VerifyListener freezeChecker= new VerifyListener() {
    public void verifyText(final VerifyEvent e) {
      // Uses the adapter of the most recent connect; it must not fire before a document is
      // connected.
      adapter.fireVerifyUpdate(e);
    }
  };

  protected final IPositionUpdater positionUpdater= new IPositionUpdater() {
    public void update(DocumentEvent event) {

      int replaceLength = event.getLength();
      String text= event.getText();

      // No new text means a pure deletion of replaceLength characters at the offset.
      if (text == null || text.length() == 0) {
        adapter.fireRemoveUpdate(event.getOffset(), replaceLength);
        return;
      }

      // A replacement is sent as a removal followed by an insertion, both at the same offset. For
      // example, replacing 3 characters with 5 gives remove(offset, 3) and then insert(offset, 5).
      if (replaceLength > 0) {
        adapter.fireRemoveUpdate(event.getOffset(), replaceLength);
        adapter.fireInsertUpdate(event.getOffset(), text.length());
      } else {
        adapter.fireInsertUpdate(event.getOffset(), text.length());
      }
    }
  };

  /**
   * Creates the template manager.
   */
  public TemplateManager() {
    freezeManager= new IlrBRLTextFreezeManager();
  }

  /**
   * Installs the manager with the specified source viewer.
   * 
   * @param viewer the source viewer
   */
  public void install(final IntelliTextSourceViewer viewer) {
    this.viewer= viewer;
  }

  /**
   * Connects the manager with the specified document.
   * 
   * @param document the document, may be <code>null</code>
   */
  public void connect(AbstractIntelliTextDocument document) {
    doConnect(document, VERIFY_TEMPLATE);
  }

  protected void doConnect(AbstractIntelliTextDocument document, boolean verify) {
    // When the template check flag is set, frozen state comes from the nodes themselves, so no
    // listeners are attached.
    if(AbstractIntelliTextDocument.CHECK_TEMPLATE) {
      return;
    }

    if (document != null) {
      // Each connect makes a new adapter, and with it a new listener list, which the freeze
      // manager is then connected to.
      adapter= new DocumentAdapter(document);
      freezeManager.connect(adapter);
      document.addBRLDocumentListener(brlDocumentListener);
      document.addPositionUpdater(positionUpdater);
      // The frozen regions are computed right after the listeners are attached, so they match the
      // current text.
      synchronize(document);
      if (verify) {
        StyledText textWidget= viewer.getTextWidget();
        textWidget.addVerifyListener(freezeChecker);
      }
    }
  }

  /**
   * Disconnects the manager from the given document.
   * 
   * @param document the document, may be <code>null</code>
   */
  public void disconnect(AbstractIntelliTextDocument document) {
    // Passes the same verify flag as connect, so the verify listener it added is removed.
    doDisconnect(document, VERIFY_TEMPLATE);
  }

  protected void doDisconnect(AbstractIntelliTextDocument document, boolean verify) {
    if(AbstractIntelliTextDocument.CHECK_TEMPLATE) {
      return;
    }

    if (document != null) {
      document.removeBRLDocumentListener(brlDocumentListener);
      document.removePositionUpdater(positionUpdater);

      freezeManager.disconnect();
      if (verify) {
        StyledText textWidget= viewer.getTextWidget();
        textWidget.removeVerifyListener(freezeChecker);
      }
    }
  }

  /**
   * Uninstalls the manager from the current source viewer.
   */
  public void uninstall() {
    viewer= null;
  }

  /**
   * Synchronizes the freeze manager.
   */
  private void synchronize(final AbstractIntelliTextDocument document) {
    freezeManager.synchronize();
  }

  /**
   * Notifies this listener about the fact that the given document has been
   * saved.
   * 
   * @param document the saved document 
   */
  private void documentSaved(AbstractIntelliTextDocument document) {
    synchronize(document);
  }

  /**
   * Is the given node frozen?
   * 
   * @param node the node
   * @return <code>true</code> if the node is frozen, <code>false</code>
   *         otherwise
   */
  public boolean isFrozen(final IlrSyntaxTree.Node node) {
    // Follows the same flag as connect: with template checking on, the node's own frozen state is
    // used.
    return AbstractIntelliTextDocument.CHECK_TEMPLATE ? node.isFrozen() : freezeManager.isFrozen(node);
  }

  /**
   * Freeze the given node.
   * 
   * @param node the node
   */
  public void freeze(final IlrSyntaxTree.Node node) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unfreeze the given node.
   * 
   * @param node the node
   */
  public void unfreeze(final IlrSyntaxTree.Node node) {
    throw new UnsupportedOperationException();
  }
}
