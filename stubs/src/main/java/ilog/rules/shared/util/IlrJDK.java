package ilog.rules.shared.util;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Java version checks. */
public class IlrJDK {
  public static boolean isGreaterOrEqualsThan16() {
    return Runtime.version().feature() >= 6;
  }
}
