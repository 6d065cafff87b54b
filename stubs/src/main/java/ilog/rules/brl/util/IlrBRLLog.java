package ilog.rules.brl.util;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. The log, which writes to the standard error stream. */
public class IlrBRLLog {
  public static class Logger {
    public void addError(String message) {
      System.err.println("ERROR: " + message);
    }

    public void addError(String message, Throwable t) {
      addError(message);
      t.printStackTrace();
    }

    public void addError(Throwable t) {
      addError(String.valueOf(t.getMessage()), t);
    }
  }

  private static final Logger DEFAULT = new Logger();

  public static Logger getDefaultLogger() {
    return DEFAULT;
  }

  public static void addError(Object context, Throwable t) {
    DEFAULT.addError(t);
  }

  public static void addError(Object context, String message, Throwable t) {
    DEFAULT.addError(message, t);
  }
}
