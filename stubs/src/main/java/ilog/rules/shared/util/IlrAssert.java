package ilog.rules.shared.util;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Assertions. */
public class IlrAssert {
  public static void isTrue(boolean condition) {
    if (!condition)
      throw new IllegalStateException("Assertion failed");
  }

  public static void isNotNull(Object value) {
    if (value == null)
      throw new IllegalStateException("Unexpected null value");
  }
}
