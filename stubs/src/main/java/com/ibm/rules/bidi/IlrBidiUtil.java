package com.ibm.rules.bidi;

import java.util.Arrays;
import java.util.Locale;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Bidirectional-text helper. */
public class IlrBidiUtil {
  /** True when the default locale writes from right to left. */
  public static boolean isBidiLocale() {
    return Arrays.asList("ar", "he", "iw", "fa", "ur").contains(Locale.getDefault().getLanguage());
  }
}
