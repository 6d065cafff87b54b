package ilog.rules.brl.brldf;

import java.util.List;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. Gives the variables a rule may use. */
public interface IlrBRLVariableProvider {
  List<IlrBRLVariable> getVariables();
}
