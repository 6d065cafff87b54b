package ilog.rules.brl.brldf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A store of variables that tells its listeners of changes. */
public class BRLVariableManager implements IlrBRLVariableProvider {
  public interface VariablesListener {
    void variablesChanged(ChangeEvent event);
  }

  public static class ChangeEvent extends EventObject {
    public ChangeEvent(BRLVariableManager source) {
      super(source);
    }
  }

  private final List<VariablesListener> listeners = new ArrayList<VariablesListener>();

  public void addChangeListener(VariablesListener l) {
    listeners.add(l);
  }

  public void removeChangeListener(VariablesListener l) {
    listeners.remove(l);
  }
}
