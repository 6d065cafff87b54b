package ilog.rules.brl;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A problem found in a rule text; severity 0 info, 1 warning, 2 error, 3 semantic error. */
public class IlrBRLMarker {
  private final int offset;
  private final int length;
  private final String message;
  private final int severity;
  private final IlrBRLMarkerDescriptor descriptor;
  private IlrBRLMarker errorContext; // the parser gives no error context

  /** A marker whose descriptor, when not null, is its fix. */
  public IlrBRLMarker(int offset, int length, String message, int severity, IlrBRLMarkerDescriptor descriptor) {
    this.offset = offset;
    this.length = length;
    this.message = message;
    this.severity = severity;
    this.descriptor = descriptor;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  public String getMessage() {
    return message;
  }

  public int getSeverity() {
    return severity;
  }

  public int getKind() {
    return isFixable() ? 1 : 0;
  }

  public boolean isFixable() {
    return descriptor != null;
  }

  public IlrBRLMarkerDescriptor getDescriptor() {
    return descriptor;
  }

  public boolean hasErrorContext() {
    return errorContext != null;
  }

  public IlrBRLMarker getErrorContext() {
    return errorContext;
  }
}
