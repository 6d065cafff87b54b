package com.ibm.bdsl.viewer;

import com.ibm.bdsl.viewer.source.SemanticHighlighter;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.ITextViewerExtension2;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * An abstract navigator which highlights a region under the mouse while the modifier key is held
 * and navigates to it on click.
 * 
 * The highlight is drawn by a pluggable border renderer.
 */
public abstract class AbstractNavigator 
  implements KeyListener, FocusListener, PaintListener, IDocumentListener, ITextInputListener, SemanticHighlighter.MouseInteractor {

	/**
	 * Lifecycle: install once, activate when a region is highlighted, paint on every repaint while
	 * it stays active, deactivate when it is repaired, uninstall once.
	 */
	public static interface SensitiveHandler {
	  public void install(StyledText textWidget);
	  /**
	   * activate
	   * 
	   * What happens after the hotspot is targeted, but before navigate is called.  
	   * i.e., if it's a hovering popup, it goes here.
	   */
	  public void activate(IRegion region);

    /**
     * Offset and length are widget offsets. The context is whatever canNavigate returned.
     */
    public void paint(GC gc, int offset, int length, Object context);

	  /**
	   * deactivate
	   * 
	   * What happens when the active region's representation is repaired.
	   */
	  public void deactivate();
	  public void uninstall();
	}

  /**
   * A configurable underline style handler which draws an underline with a configurable
   * color beneath the text for the hyperlink region.
   */
	public static class Underline implements SensitiveHandler {
    private StyledText text;
    private Color color;
    
	  public Underline(Color color) {
	    this.color = color;
	  }
	  
	  public void install(StyledText textWidget) {
	    text = textWidget;
	  }
	  
	  public void activate(IRegion region) {
	  }
	  
    @Override
    public void paint(GC gc, int offset, int length, Object context) {
      int lineHeight = text.getLineHeight();
      int lineOffset = offset;
      int line = text.getLineAtOffset(lineOffset);
      while (length > 0) {
        // Clipped to the remaining length so the last row stops at the region end rather than the
        // line end.
        int lineLength = Math.min(getLineLength(text, line, lineOffset), length);
        Point minLocation = AbstractNavigator.getMinimumLocation(text, lineOffset, lineLength);
        Point maxLocation = AbstractNavigator.getMaximumLocation(text, lineOffset, lineLength);
     
        int x1 = minLocation.x;
        // This reduces to maxLocation.x - 1, so the line stops one pixel short of the position
        // after the last character; for example, min.x 10 and max.x 50 give x1 10 and x2 49.
        int x2 = minLocation.x + maxLocation.x - minLocation.x - 1;
        int y = minLocation.y + lineHeight - 1;
     
        if (color != null && !color.isDisposed())
          gc.setForeground(color);
     
        gc.drawLine(x1, y, x2, y);
     
        // Advances past this line's painted characters plus one more; with offset 20, length 15
        // and 8 painted characters, the next row starts at 29 with 6 left.
        lineOffset += lineLength + 1;
        length -= lineLength + 1;
        line++;
      }	    
    }
    
    @Override
    public void deactivate() {
    }
    
    @Override
    public void uninstall() {
      text = null;
    }
	}

	/**
	 * A configurable bounding box which draws a border around the given mouseover region.
	 */
  public static class Rectangle implements SensitiveHandler {
    private StyledText text;
    private Color color;
    
    public Rectangle(Color color) {
      this.color = color;
    }
    
    @Override
    public void install(StyledText textWidget) {
      this.text = textWidget;
    }
    
    @Override
    public void activate(IRegion region) {
    }
    
    @Override
    public void paint(GC gc, int offset, int length, Object context) {
      if (color != null && !color.isDisposed()) {
        gc.setBackground(color);
        gc.setForeground(color);
      }
      
      int firstLine = text.getLineAtOffset(offset);
      // Looked up at offset + length, the position just after the region.
      int lastLine = text.getLineAtOffset(offset+length);
      
      if (firstLine < lastLine) {
        int lineOffset = offset;
        // The first row runs from the region start to the next line's start, less one character.
        int lineLength = text.getOffsetAtLine(firstLine+1) - lineOffset - 1;
        Point minLocation = AbstractNavigator.getMinimumLocation(text, lineOffset, lineLength);
        Point maxLocation = AbstractNavigator.getMaximumLocation(text, lineOffset, lineLength);
        
        int x1 = minLocation.x;
        int y1 = Math.max(minLocation.y, 0);
        int x2 = minLocation.x + maxLocation.x - minLocation.x - 1;
        int y2 = maxLocation.y + text.getLineHeight() - 1;

        // The translucent fill goes down before the opaque border so the border is drawn over it.
        gc.setAlpha(25);
        gc.fillRectangle(x1, y1, x2 - x1, y2 - y1 + 1);
        
        gc.setAlpha(255);
        gc.drawLine(x1, y1, x1, y2);
        // The top edge is drawn only on the first row; later rows add just their sides and step
        // edges.
        gc.drawLine(x1, y1, x2, y1);
        gc.drawLine(x2, y1, x2, y2);
        
        int x1_old = x1;
        int x2_old = x2;
        for (int line = firstLine+1; line < lastLine; line++) {
          lineOffset = text.getOffsetAtLine(line);
          lineLength = text.getOffsetAtLine(line+1) - lineOffset - 1;
          minLocation = AbstractNavigator.getMinimumLocation(text, lineOffset, lineLength);
          maxLocation = AbstractNavigator.getMaximumLocation(text, lineOffset, lineLength);

          x1 = minLocation.x;
          y1 = Math.max(minLocation.y, 0);
          x2 = minLocation.x + maxLocation.x - minLocation.x - 1;
          y2 = maxLocation.y + text.getLineHeight() - 1;
          
          gc.setAlpha(25);
          // The first continuation row is filled from its own top; later rows start one pixel
          // higher with one extra pixel of height.
          if (line == firstLine + 1) {
            gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
          } else {
            gc.fillRectangle(x1, y1 - 1, x2 - x1, y2 - y1 + 1);
          }
          gc.setAlpha(255);
          
          gc.drawLine(x1, y1, x1, y2);
          gc.drawLine(x2, y1, x2, y2);
          // Where adjacent rows differ in width, a horizontal step joins the old and new edge.
          if (x2 != x2_old) {
            gc.drawLine(x2, y1, x2_old, y1);
          }
          
          if (x1 != x1_old) {
            gc.drawLine(x1, y1, x1_old, y1);
          }
          
          x1_old = x1;
          x2_old = x2;
        }
        
        lineOffset = text.getOffsetAtLine(lastLine);
        // The last row ends at the region end, not at the line end.
        lineLength = offset + length - lineOffset;
        minLocation = AbstractNavigator.getMinimumLocation(text, lineOffset, lineLength);
        maxLocation = AbstractNavigator.getMaximumLocation(text, lineOffset, lineLength);
   
        x1 = minLocation.x;
        y1 = Math.max(minLocation.y, 0);
        x2 = minLocation.x + maxLocation.x - minLocation.x - 1;
        y2 = maxLocation.y + text.getLineHeight() - 1;

        gc.setAlpha(25);
        if (lastLine == firstLine + 1) {
          gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
        } else {
          gc.fillRectangle(x1, y1 - 1, x2 - x1, y2 - y1 + 1);
        }
        gc.setAlpha(255);
        
        gc.drawLine(x1, y1, x1, y2);
        gc.drawLine(x2, y1, x2, y2);
        // The bottom edge is drawn only on the last row.
        gc.drawLine(x1, y2, x2, y2);
        
        if (x2 != x2_old) {
          gc.drawLine(x2, y1, x2_old, y1);
        }
        
        if (x1 != x1_old) {
          gc.drawLine(x1, y1, x1_old, y1);
        }
      } else {
        Point minLocation = AbstractNavigator.getMinimumLocation(text, offset, length);
        Point maxLocation = AbstractNavigator.getMaximumLocation(text, offset, length);

        int x1 = minLocation.x;
        int y1 = Math.max(minLocation.y, 0);
        int x2 = minLocation.x + maxLocation.x - minLocation.x - 1;
        int y2 = maxLocation.y + text.getLineHeight() - 1;

        gc.setAlpha(25);
        gc.fillRectangle(x1, y1, x2 - x1, y2 - y1);
        gc.setAlpha(255);
        gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
      }
    }
    
    @Override
    public void deactivate() {
    }
    
    @Override
    public void uninstall() {
      text = null;
    }
  }
  
	/** Is this hyperlink detector active? */
	private boolean fActive;
	/** The currently active region */
	private IRegion fActiveRegion;
	/** The hyperlink's context */
	private Object fContext;
	/** The key modifier mask */
	private int fKeyModifierMask;
	/** The hand cursor */
	private Cursor fCursor;
	/** The link color */
  private Color fColor;
	/** The mouse listener */
	private MouseListener mouseListener;
	/** The mouse motion listener */
	private MouseMoveListener mouseMoveListener;
	/** The remembered position of the active region */
	private Position fRememberedPosition;

	protected ITextViewer textViewer;
  private SensitiveHandler sensitiveHandler;

  protected AbstractNavigator() {
  }
	
	/**
	 * Returns <code>true</code> if this detector is already active.
	 *
	 * @return <code>true</code> if this detector is already active
	 */
	public final boolean isActive() {
		// fActive alone only means the modifier is held; a region must also be highlighted.
		return fActive && fActiveRegion != null;
	}
	
	/**
	 * Returns the currently active region.
	 * 
	 * @return the currently active region or <code>null</code>
	 */
	public final IRegion getActiveRegion() {
		return fActiveRegion;
	}
	
  /**
   * Hide any active hyperlinks and their renderer.
   *
   */
	public void deactivate() {
	  deactivate(false);
	}
  /**
   * Hide any active hyperlinks and their renderer.
   *
   * @param force if <code>true</code> the whole text presentation is invalidated.
   */
	public void deactivate(boolean force) {
		// A no-op unless the modifier state is active. Callers that must clear a highlight
		// regardless use repairRepresentation.
		if (!fActive)
			return;
		
		repairRepresentation(force);
		fActive= false;
	}

	/**
	 * Installs this hyperlink detector for the given text viewer.
	 *
	 */
  public void install(ITextViewer textViewer) {
    install(textViewer, true);
  }
	/**
	 * Installs this hyperlink detector for the given text viewer.
	 *
	 */
	public void install(ITextViewer textViewer, boolean mouseInteraction) {
				
		if (textViewer == null)
			return;
		
		// Stored before the widget check, so uninstall can still detach the input listener if the
		// widget is missing.
		this.textViewer= textViewer;
		StyledText text= textViewer.getTextWidget();
		if (text == null || text.isDisposed())
			return;
		
		fKeyModifierMask= createKeyModifierMask();
		// The color is created before the handler because the handler receives it.
		fColor= createColor();
		this.sensitiveHandler = createBorder(fColor);
		if (this.sensitiveHandler != null)
			this.sensitiveHandler.install(text);

		// The input listener moves the document listener whenever the viewer's document is
		// replaced.
		this.textViewer.addTextInputListener(this);
		
		IDocument document= this.textViewer.getDocument();
		if (document != null)
			document.addDocumentListener(this);
		
		text.addKeyListener(this);
    // Without mouse interaction both listener fields stay null, and uninstall skips removing them.
    if (mouseInteraction) {
  		text.addMouseListener(mouseListener= new MouseListener() {
  			public void mouseDoubleClick(MouseEvent e) {
  				AbstractNavigator.this.mouseDoubleClick(e);
  			}
  			public void mouseDown(MouseEvent e) {
  			  AbstractNavigator.this.mouseDown(e);
  			}
  			public void mouseUp(MouseEvent e) {
  			  AbstractNavigator.this.mouseUp(e);
  			}
  		});
  		
  		text.addMouseMoveListener(mouseMoveListener= new MouseMoveListener() {
  			public void mouseMove(MouseEvent e) {
  		    AbstractNavigator.this.mouseMove(e);
  			}
  		});
  	}
		text.addFocusListener(this);
		text.addPaintListener(this);
	}
	
	/**
	 * Returns the key code for the key which is used for modification.
	 * <p>
	 * Default is the CONTROL key.
	 * 
	 * @return the key code
	 */
	protected int createKeyModifierMask() {
		return SWT.CTRL;
	}

	/**
	 * Uninstalls this hyperlink detector.
	 *
	 */
	public void uninstall() {
	  
	  if (this.sensitiveHandler != null) {
	    this.sensitiveHandler.uninstall();
	    this.sensitiveHandler = null;
	  }

	  if (fColor != null) {
		  // Only the reference is dropped; the color comes from IntelliTextBundle and is not
		  // disposed here.
		  fColor= null;
	  }

		if (fCursor != null) {
			// The hand cursor is owned by this object and must be disposed.
			fCursor.dispose();
			fCursor= null;
		}

		if (textViewer == null)
			return;
		
		textViewer.removeTextInputListener(this);
		
		IDocument document= textViewer.getDocument();
		if (document != null)
			document.removeDocumentListener(this);
		
		StyledText text= textViewer.getTextWidget();
		if (text == null || text.isDisposed())
			return;
		
		text.removeKeyListener(this);
		
		if (mouseListener != null) {
			text.removeMouseListener(mouseListener);
		}
		
		if (mouseMoveListener != null) {
			text.removeMouseMoveListener(mouseMoveListener);
		}
		
		text.removeFocusListener(this);
		text.removePaintListener(this);
	}

	/**
	 * Returns the color in which the hyperlink should be rendered.
	 * 
	 * @return the hyperlink color 
	 */
	protected Color createColor() {
   return IntelliTextBundle.getDefault().getColor("blue");
	}

	/**
	 * Creates the handler which renders the active region.
	 * 
	 * @param color the hyperlink color
	 */
  protected SensitiveHandler createBorder(Color color) {
    return new Underline(color);
  }

  private void repairRepresentation() {
    repairRepresentation(false);
  }
	/**
	 * Hide any active hyperlinks and their renderer.
	 * 
	 */
	private void repairRepresentation(boolean force) {
		
		if (fActiveRegion == null)
			return;
		
    if (textViewer != null) {
			
      resetCursor(textViewer);
			
      int offset= fActiveRegion.getOffset();
			int length= fActiveRegion.getLength();
			
			// Clipped to the document end; for example, offset 95 and length 10 in a 100-character
			// document give 5.
			length = Math.min(length, textViewer.getDocument().getLength() - offset);
			
			if (fColor != null) {
				// A forced repair, or a viewer without ITextViewerExtension2, invalidates the
				// whole presentation; otherwise only the region is invalidated.
				if (force || !(textViewer instanceof ITextViewerExtension2))
					textViewer.invalidateTextPresentation();
				else
					((ITextViewerExtension2)textViewer).invalidateTextPresentation(offset, length);
			}
			
      if (this.sensitiveHandler != null) {
        this.sensitiveHandler.deactivate();
  			
  			// Model offsets must become widget offsets before redrawing.
  			if (textViewer instanceof ITextViewerExtension5) {
  				ITextViewerExtension5 extension= (ITextViewerExtension5) textViewer;
  				offset= extension.modelOffset2WidgetOffset(offset);
  			} else {
  				offset -=  textViewer.getVisibleRegion().getOffset();
  			}
  				
  			try {
  				StyledText text= textViewer.getTextWidget();
  				// The extra character covers the position after the region, bounded by the
  				// widget's character count; IllegalArgumentException from an out-of-range request
  				// is ignored.
  				text.redrawRange(offset, Math.min(text.getCharCount() - offset, length + 1) /* + 1 for underline */, true);
  			} catch (IllegalArgumentException x) {
  				// ignore
  			}
      }
		}
		
		// Cleared even when no viewer is set.
		fActiveRegion= null;
	}

	/**
	 * {@link #getCurrentTextRegion(IDocument, int)} of the viewer's document.
	 */
  private IRegion getCurrentTextRegion(ITextViewer textViewer, int offset)
  {
    // -1 is the marker getCurrentTextOffset returns when no character is under the mouse.
    if (offset == -1)
      return null;

    IDocument document = textViewer.getDocument();
    return getCurrentTextRegion(document, offset);
  }

	/**
	 * Returns the run of letters around the given offset, or <code>null</code>
	 * if the offset is not on a letter.
	 *
	 * @return the current word region or <code>null</code>
	 */
  protected IRegion getCurrentTextRegion(IDocument doc, int offset) {
    String text = doc.get();
    int length = text.length();

    // An offset at or past the end, or on a non-letter, yields null.
    if (offset >= length || !Character.isLetter(text.charAt(offset))) {
    	return null;
    }

		// For "ab cde" at offset 4, the backward scan stops at the space (2), so min is 3; the
		// forward scan stops at 6, giving Region(3, 3).
		int min = offset-1;
		while (min >= 0 && Character.isLetter(text.charAt(min))) {
			min--;
		}
		min++;

		int max = offset+1;
		while (max < length && Character.isLetter(text.charAt(max))) {
			max++;
		}

		return new Region(min, max - min);
  }

	protected int getCurrentTextOffset(ITextViewer textViewer) {
		int widgetOffset= -1;
		try {
			StyledText text= textViewer.getTextWidget();
			if (text == null || text.isDisposed())
				return -1;

			Display display= text.getDisplay();
			Point absolutePosition= display.getCursorLocation();
			Point relativePosition= text.toControl(absolutePosition);

			// SWT throws IllegalArgumentException when the point is not over a character; it is
			// mapped to -1 below.
			widgetOffset= text.getOffsetAtLocation(relativePosition);

			if (textViewer instanceof ITextViewerExtension5) {
				ITextViewerExtension5 extension = (ITextViewerExtension5) textViewer;
				return extension.widgetOffset2ModelOffset(widgetOffset);
			} else {
				// Without ITextViewerExtension5, the widget shows the visible region starting at
				// widget offset 0.
				return widgetOffset + textViewer.getVisibleRegion().getOffset();
			}
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/**
	 * Highlights the hyperlink.
	 * 
	 * @param region the region
	 */
	private void highlightRegion(ITextViewer textViewer, IRegion region) {
		
		// The same region is already styled, so there is nothing to repair or restyle.
		if (region.equals(fActiveRegion))
			return;

    // The previous highlight is restored before the new one is styled.
    repairRepresentation();
		StyledText text= textViewer.getTextWidget();
		if (text == null || text.isDisposed())
			return;
			
		int offset= 0;
		int length= 0;
		if (textViewer instanceof ITextViewerExtension5) {
			ITextViewerExtension5 extension= (ITextViewerExtension5) textViewer;
			IRegion widgetRange= extension.modelRange2WidgetRange(region);
			// Null when the region is not shown in the widget; the highlight stays cleared.
			if (widgetRange == null)
				return;
			
			offset= widgetRange.getOffset();
			length= widgetRange.getLength();
		} else {
			offset= region.getOffset() - textViewer.getVisibleRegion().getOffset();
			length= region.getLength();
		}
		
		if (fColor != null) {
			StyleRange oldStyleRange= text.getStyleRangeAtOffset(offset);
			
			Color foregroundColor= fColor;
			// The existing background is kept so only the foreground changes.
			Color backgroundColor= (oldStyleRange == null ? text.getBackground() : oldStyleRange.background);
			
	    // Clamped to the widget text; for example, offset 90, length 20 and 100 characters give
	    // length 10.
	    offset =  Math.max(0, offset);
      length = Math.max(0, Math.min(offset + length, text.getCharCount()) - offset);

      StyleRange styleRange= new StyleRange(offset, length, foregroundColor, backgroundColor);
			text.setStyleRange(styleRange);
		}
		
		// Recorded even without a color so the handler's paint still draws it.
		fActiveRegion= region;
		if (this.sensitiveHandler != null) {
  		this.sensitiveHandler.activate(region);
			text.redrawRange(offset, Math.min(text.getCharCount() - offset, length + 1) /* + 1 for underline */, true);
		}
		
	}

	/**
	 * Activates the hand cursor.
	 * 
	 * @param textViewer the text viewer
	 */
	private void activateCursor(ITextViewer textViewer) {
		StyledText text= textViewer.getTextWidget();
		if (text == null || text.isDisposed())
			return;
			
		Display display= text.getDisplay();
		// Created lazily once and reused until resetCursor or uninstall disposes it.
		if (fCursor == null)
			fCursor= new Cursor(display, SWT.CURSOR_HAND);
		text.setCursor(fCursor);
	}
	
  /**
   * Restores the default cursor.
   * 
   * @param textViewer
   *          the text viewer
   */
	private void resetCursor(ITextViewer textViewer) {
		StyledText text= textViewer.getTextWidget();
		if (text != null && !text.isDisposed())
			text.setCursor(null);
			
		if (fCursor != null) {
			fCursor.dispose();
			fCursor= null;
		}
	}
	
	/**
	 * Returns <code>true</code> if the pressed mouse button qualifies for text viewer navigation.
	 * <p>
	 * This default implementation returns <code>true</code> if the given button is button 1.
	 * </p>
	 * 
	 * @param button the pressed button
	 * @return <code>true</code> if the given button is valid
	 */
	protected boolean handleButton(int button) {
		if (button == 1)
			return true;
		
		return false;
	}
	
	/*
	 * @see org.eclipse.swt.events.KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
	 */
	public void keyPressed(KeyEvent event) {
		// Any key pressed while active cancels.
		if (fActive) {
			deactivate();
			return;
		}
		
		// For modifier keys, SWT uses the mask constant as the key code, so a key code can be
		// compared with the mask.
		if (event.keyCode != fKeyModifierMask) {
			deactivate();
			return;
		}
		
		fActive= true;
	}

	/*
	 * @see org.eclipse.swt.events.KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
	 */
	public void keyReleased(KeyEvent event) {
		if (!fActive)
			return;
		
		deactivate();
	}

	/*
	 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
	 */
	public boolean mouseDoubleClick(MouseEvent e) {
		return false;
	}

	/*
	 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
  public boolean mouseDown(MouseEvent event) {
		if (!fActive)
			return false;

		// The state must equal the modifier exactly; extra modifiers or held buttons cancel.
		if (event.stateMask != fKeyModifierMask) {
			deactivate();
			return false;
		}

		if (!handleButton(event.button)) {
			deactivate();
			return false;
		}
		
		// true claims the press for navigation.
		return true;
	}

	/*
	 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
	 */
	@Override
  public boolean mouseUp(MouseEvent e) {
		if (!fActive)
			return false;

		if (!handleButton(e.button)) {
			deactivate();
			return false;
		}
		
		// The hand cursor exists only after mouseMove found a navigable region. It and the region
		// are read before deactivate, because repairing disposes the cursor and clears the region.
		// fContext is not cleared by deactivate.
		boolean wasActive= fCursor != null;
		IRegion activeRegion= fActiveRegion;
		deactivate();

		if (wasActive)
		  navigate(activeRegion, fContext);
		
		return wasActive;
	}
	
	/**
	 * Returns the navigation context for the given region, or <code>null</code>
	 * if the region cannot be navigated.
	 * 
	 * @param currentOffset the offset under the mouse
	 * @param region the region under the mouse
	 * @return the context or <code>null</code>
	 */
	protected abstract Object canNavigate(int currentOffset, IRegion region);

  /**
	 * Jumps to target of the given hyperlink.
	 *
	 * @param region the region to navigate from
	 * @param context the context returned by canNavigate
	 */
	protected abstract void navigate(IRegion region, Object context);

  /* (non-Javadoc)
   * @see com.ibm.bdsl.viewer.source.SemanticHighlighter.MouseInteractor#mouseMove(org.eclipse.swt.events.MouseEvent)
   */
	@Override
  public boolean mouseMove(MouseEvent event) {
		
		// Moving over an unfocused control cancels.
		if (event.widget instanceof Control && !((Control)event.widget).isFocusControl()) {
			deactivate();
			return false;
		}
		
		if (!fActive) {
			// Holding the modifier during a move activates even when keyPressed saw no key press.
			if (event.stateMask != fKeyModifierMask)
				return false;
			fActive= true;
		}

		if (textViewer == null) {
			deactivate();
			return false;
		}
		
		StyledText text= textViewer.getTextWidget();
		if (text == null || text.isDisposed()) {
			deactivate();
			return false;
		}
		
		// test for text selection that would otherwise become destroyed.
		if ((event.stateMask & SWT.BUTTON1) != 0 && text.getSelectionCount() != 0) {
			deactivate();
			return false;
		}
		
		int offset= getCurrentTextOffset(textViewer);
		
		IRegion region= getCurrentTextRegion(textViewer, offset);

		// repairRepresentation rather than deactivate keeps fActive, so moving back onto a word
		// highlights it again.
		if (region == null || region.getLength() == 0) {
			repairRepresentation();
			return false;
		}

		fContext = canNavigate(offset, region);
		// A non-navigable word clears any earlier highlight, as a position off any word does.
		if (fContext == null) {
		  repairRepresentation();
		  return false;
		}
		highlightRegion(textViewer, region);
		activateCursor(textViewer);
		return true;
	}

	/*
	 * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
	 */
	public void focusGained(FocusEvent e) {
	}

	/*
	 * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
	 */
	public void focusLost(FocusEvent event) {
		deactivate();
	}

	/*
	 * @see org.eclipse.jface.text.IDocumentListener#documentAboutToBeChanged(org.eclipse.jface.text.DocumentEvent)
	 */
	public void documentAboutToBeChanged(DocumentEvent event) {
		if (fActive && fActiveRegion != null) {
			// Registered with the document so the edit shifts it; documentChanged reads it back.
			fRememberedPosition= new Position(fActiveRegion.getOffset(), fActiveRegion.getLength());
			try {
				event.getDocument().addPosition(fRememberedPosition);
			} catch (BadLocationException e) {
				fRememberedPosition= null;
			}
		}
	}

	/*
	 * @see org.eclipse.jface.text.IDocumentListener#documentChanged(org.eclipse.jface.text.DocumentEvent)
	 */
	public void documentChanged(DocumentEvent event) {
		
		if (fRememberedPosition != null) {
			// If the edit deleted the region, it collapses to the offset of the edit.
			if (!fRememberedPosition.isDeleted()) {
				
				event.getDocument().removePosition(fRememberedPosition);
				
				fActiveRegion= new Region(fRememberedPosition.getOffset(), fRememberedPosition.getLength());
			
			} else {
				fActiveRegion= new Region(event.getOffset(), 0);
			}
			
			fRememberedPosition= null;
		}
		
		// Deactivate later on the display thread, once the document update is done.
		if (textViewer != null) {
			StyledText widget= textViewer.getTextWidget();
			if (widget != null && !widget.isDisposed()) {
				// Deferred so deactivation runs after the document update finishes.
				widget.getDisplay().asyncExec(new Runnable() {
					public void run() {
						deactivate();
					}
				});
			}
		}
	}

	/*
	 * @see org.eclipse.jface.text.ITextInputListener#inputDocumentAboutToBeChanged(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.IDocument)
	 */
	public void inputDocumentAboutToBeChanged(IDocument oldInput, IDocument newInput) {
		if (oldInput == null)
			return;
		
		deactivate();
		
		// Paired with inputDocumentChanged so only the current document is listened to.
		oldInput.removeDocumentListener(this);
	}

	/*
	 * @see org.eclipse.jface.text.ITextInputListener#inputDocumentChanged(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.IDocument)
	 */
	public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
		if (newInput == null)
			return;
		
		newInput.addDocumentListener(this);
	}

	/*
	 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
	 */
  @Override
  public void paintControl(PaintEvent event) {
    if (fActiveRegion == null)
      return;

    if (textViewer == null)
      return;

    StyledText text = textViewer.getTextWidget();
    if (text == null || text.isDisposed())
      return;

    int offset = fActiveRegion.getOffset();
    int length = fActiveRegion.getLength();

    if (textViewer instanceof ITextViewerExtension5) {
      ITextViewerExtension5 extension = (ITextViewerExtension5) textViewer;
      IRegion widgetRange = extension.modelRange2WidgetRange(new Region(offset, length));
      // Null when the region is not shown in the widget, so nothing is painted.
      if (widgetRange == null)
        return;

      offset = widgetRange.getOffset();
      length = widgetRange.getLength();
    } else {
      IRegion region = textViewer.getVisibleRegion();
      // Regions not wholly inside the visible region are not painted.
      if (!includes(region, fActiveRegion))
        return;

      offset = fActiveRegion.getOffset() - region.getOffset();
      length = fActiveRegion.getLength();
    }

    if (sensitiveHandler != null) {
      try {
        // SWTException and IllegalArgumentException from the handler are swallowed so painting
        // never fails.
        this.sensitiveHandler.paint(event.gc, offset, length, fContext);
      } catch (SWTException x) {
        // ignore
      } catch (IllegalArgumentException x) {
      	// ignore
      }
    }
  }

	private boolean includes(IRegion region, IRegion position) {
		// The end bound is inclusive; region (10, 20) includes position (25, 5), since 30 <= 30.
		return position.getOffset() >= region.getOffset()  && position.getOffset() + position.getLength() <= region.getOffset() + region.getLength();
	}

  static public Point getMinimumLocation(StyledText st, int regionOffset, int regionLength) {
    Point minimumLocation = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
    // Inclusive bound: regionLength + 1 positions are sampled, including the one just after the
    // region. A negative length samples nothing and leaves both coordinates at Integer.MAX_VALUE.
    for (int offset = 0; offset <= regionLength; offset++) {
      Point location = st.getLocationAtOffset(regionOffset + offset);
      if (location.x < minimumLocation.x)
        minimumLocation.x = location.x;
      if (location.y < minimumLocation.y)
        minimumLocation.y = location.y;
    }
  
    return minimumLocation;
  }

  static public Point getMaximumLocation(StyledText st, int regionOffset, int regionLength) {
    Point maximumLocation = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
    // Same inclusive sampling as getMinimumLocation; a negative length leaves Integer.MIN_VALUE.
    for (int offset = 0; offset <= regionLength; offset++) {
      Point location = st.getLocationAtOffset(regionOffset + offset);
      if (location.x > maximumLocation.x)
        maximumLocation.x = location.x;
      if (location.y > maximumLocation.y)
        maximumLocation.y = location.y;
    }
  
    return maximumLocation;
  }
  
	static public int getLineLength(StyledText st, int line, int regionOffset) {
		int lineLength;
		// The last line has no delimiter, so it runs to the end of the text.
		if (st.getLineCount() == line + 1)
      lineLength = st.getCharCount() - regionOffset;
		else {
			lineLength = st.getOffsetAtLine(line+1);
			lineLength -= regionOffset;
			// Other lines exclude the widget's line delimiter.
			lineLength -= st.getLineDelimiter().length();
		}
		return lineLength;
	}
}
