package ilog.rules.shared.event;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A list of listeners, each registered under a type. */
public class IlrEventListenerList {
  public interface Visitor {
    void visit(EventListener listener);
  }

  private final List<Object[]> entries = new ArrayList<Object[]>();

  public <T extends EventListener> void add(Class<T> type, T listener) {
    entries.add(new Object[] { type, listener });
  }

  public <T extends EventListener> void remove(Class<T> type, T listener) {
    for (int i = entries.size() - 1; i >= 0; i--)
      if (entries.get(i)[0] == type && entries.get(i)[1] == listener) {
        entries.remove(i);
        return;
      }
  }

  public <T extends EventListener> void visit(Class<T> type, Visitor visitor) {
    for (Object[] entry : new ArrayList<Object[]>(entries))
      if (entry[0] == type)
        visitor.visit((EventListener) entry[1]);
  }
}
