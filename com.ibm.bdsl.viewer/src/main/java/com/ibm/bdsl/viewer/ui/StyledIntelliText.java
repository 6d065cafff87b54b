/*
 * Paint listener registration is rerouted so that all Paint listeners are held in a private list,
 * and the widget gets one internal Paint listener that calls doPaint. doPaint notifies that list
 * first and then a separate list of glass paint listeners, so glass listeners always draw after
 * the ordinary ones. Removal looks in the private lists first and otherwise passes the request to
 * the superclass. Double-click notifications are swallowed on the cocoa platform.
 */
package com.ibm.bdsl.viewer.ui;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;

public class StyledIntelliText extends StyledText {
  public StyledIntelliText(Composite parent, int style) {
    super(parent, style);
  }

  public void addListener(int eventType, Listener listener) {

    switch (eventType) {
    case SWT.Paint:
      // The relay listener is registered with the superclass only once, for the first Paint
      // listener; later ones only join the list, and list order is notification order.
      if (paintListeners == null) {
        paintListeners = new ArrayList();
        super.addListener(SWT.Paint, new Listener() {
          public void handleEvent(Event event) {
            switch (event.type) {
            case SWT.Paint:
              doPaint(event);
              break;
            }
          }
        });
      }
      paintListeners.add(listener);
      break;
    default:
      super.addListener(eventType, listener);
    }
  }

  public void removeListener(int eventType, Listener listener) {
    switch (eventType) {
    case SWT.Paint:
      // A listener that is not in the private list, or any listener when the list was never
      // created, is passed on to the superclass removal.
      if (paintListeners == null || !paintListeners.remove(listener)) {
        super.removeListener(SWT.Paint, listener);
      }
      break;
    default:
      super.removeListener(eventType, listener);
    }
  }

  /**
   * Matching compares the wrapped PaintListener by identity, and removeIf drops every matching
   * entry, so a listener added twice is fully removed by one call.
   */
  public void removePaintListener(PaintListener listener) {
    // addPaintListener hands addListener the listener wrapped in a TypedListener.
    if (paintListeners == null || !paintListeners.removeIf(l -> l instanceof TypedListener && ((TypedListener) l).getEventListener() == listener)) {
      super.removePaintListener(listener);
    }
  }

  /**
   * A null listener raises an SWT error; each registration is wrapped and kept apart from the
   * ordinary list so doPaint can notify it last.
   */
  public void addGlassPaintListener(PaintListener listener) {
    checkWidget();
    if (listener == null) {
      SWT.error(SWT.ERROR_NULL_ARGUMENT);
    }
    if (glassPaintListeners == null) {
      glassPaintListeners = new ArrayList();
    }
    glassPaintListeners.add(new TypedListener(listener));
  }

  public void removeGlassPaintListener(PaintListener listener) {
    checkWidget();
    if (listener == null) {
      SWT.error(SWT.ERROR_NULL_ARGUMENT);
    }
    if (glassPaintListeners != null) {
      // glass listeners are stored wrapped in a TypedListener
      for (Iterator p = glassPaintListeners.iterator(); p.hasNext(); ) {
        // Only the first matching wrapper is removed, so a listener added twice needs two calls.
        if (((TypedListener) p.next()).getEventListener() == listener) {
          p.remove();
          break;
        }
      }
    }
  }

  private ArrayList paintListeners;
  private ArrayList glassPaintListeners;

  /**
   * Called from the relay listener for each Paint event; the same Event object is passed to every
   * listener in turn.
   */
  protected void doPaint(Event event) {
    // Take care of "protected" paint listeners: these are always notified
    if (paintListeners != null) {
      for (Iterator p = paintListeners.iterator(); p.hasNext(); ) {
        ((Listener) p.next()).handleEvent(event);
      }
    }
    if (glassPaintListeners != null) {
      for (Iterator p = glassPaintListeners.iterator(); p.hasNext(); ) {
        ((Listener) p.next()).handleEvent(event);
      }
    }
  }

  // Double-click notifications are dropped on the cocoa platform
  public void notifyListeners(int eventType, Event event) {
    if (eventType == SWT.MouseDoubleClick && "cocoa".equals(SWT.getPlatform())) {
      return;
    }
    // Every other event, and double clicks on other platforms, reach the superclass unchanged.
    super.notifyListeners(eventType, event);
  }
}
