package ilog.rules.brl.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A map of named properties. */
public class IlrPropertyManager {
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
