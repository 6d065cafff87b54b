package ilog.rules.brl;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Decides which markers the parser reports. */
public interface IlrBRLMarkerFilter {
  boolean accept(IlrBRLMarker marker);
}
