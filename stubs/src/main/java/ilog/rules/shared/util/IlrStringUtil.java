package ilog.rules.shared.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. String helpers. */
public class IlrStringUtil {
  /** Escapes the characters that XML and HTML give a meaning to. */
  public static String escape(String s) {
    if (s == null)
      return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Whether the whole subject matches a pattern where '*' stands for any text. */
  public static boolean match(String subject, String pattern) {
    return match(subject, pattern, true);
  }

  public static boolean match(String subject, String pattern, boolean caseSensitive) {
    String[] parts = pattern.split("\\*", -1);
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < parts.length; i++)
      regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
    int flags = Pattern.DOTALL | (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    return Pattern.compile(regex.toString(), flags).matcher(subject).matches();
  }

  public static Comparator getComparator(Locale locale) {
    return Collator.getInstance(locale);
  }
}
