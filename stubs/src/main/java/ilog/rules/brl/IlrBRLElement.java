package ilog.rules.brl;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. An element of a rule project. */
public interface IlrBRLElement {
  Object getPropertyValue(String name);
}
