package ilog.rules.brl.value.info;

import java.util.Locale;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Describes a hierarchical value domain. */
public interface IlrValueInfo {
  IlrValueProvider getValueProvider();

  String getDisplayName(Locale locale);
}
