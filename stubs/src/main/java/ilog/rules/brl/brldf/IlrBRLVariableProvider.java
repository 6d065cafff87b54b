package ilog.rules.brl.brldf;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Gives the variables a rule may use. */
public interface IlrBRLVariableProvider {
}
