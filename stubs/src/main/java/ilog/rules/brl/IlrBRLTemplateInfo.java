package ilog.rules.brl;

import ilog.rules.brl.semantic.IlrBRLSemanticContext;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A frozen (read-only) region of a rule template. */
public class IlrBRLTemplateInfo extends IlrBRLSemanticContext.Position {
  public IlrBRLTemplateInfo(int offset, int length) {
    super(offset, length);
  }
}
