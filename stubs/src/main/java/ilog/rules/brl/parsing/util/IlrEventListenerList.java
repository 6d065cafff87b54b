package ilog.rules.brl.parsing.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A list of listeners kept as [type, listener] pairs. */
public class IlrEventListenerList {
  private final List<Object> pairs = new ArrayList<Object>();

  public <T extends EventListener> void add(Class<T> type, T listener) {
    pairs.add(type);
    pairs.add(listener);
  }

  public <T extends EventListener> void remove(Class<T> type, T listener) {
    for (int i = pairs.size() - 2; i >= 0; i -= 2)
      if (pairs.get(i) == type && pairs.get(i + 1) == listener) {
        pairs.remove(i + 1);
        pairs.remove(i);
        return;
      }
  }

  public <T extends EventListener> boolean contains(Class<T> type, T listener) {
    for (int i = 0; i < pairs.size(); i += 2)
      if (pairs.get(i) == type && pairs.get(i + 1) == listener)
        return true;
    return false;
  }

  public EventListener[] getListeners(Class<?> type) {
    List<EventListener> res = new ArrayList<EventListener>();
    for (int i = 0; i < pairs.size(); i += 2)
      if (pairs.get(i) == type)
        res.add((EventListener) pairs.get(i + 1));
    return res.toArray(new EventListener[res.size()]);
  }

  /** The flat [type, listener, type, listener...] array. */
  public Object[] getListenerList() {
    return pairs.toArray();
  }
}
