package ilog.rules.brl.value.info;

import java.util.Locale;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The values of a hierarchical domain. */
public interface IlrValueProvider {
  Object getParent(Object value);

  boolean hasChildren(Object value);

  String getDisplayText(Object value, Locale locale);
}
