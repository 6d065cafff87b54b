package ilog.rules.shared.util;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Options read from the system properties, named after their owner class. */
public class IlrOptions {
  private final String prefix;

  public IlrOptions(Class<?> owner) {
    prefix = owner.getName() + ".";
  }

  public String getProperty(String name, String def) {
    return System.getProperty(prefix + name, def);
  }

  public int getIntProperty(String name, int def) {
    return Integer.getInteger(prefix + name, def);
  }
}
