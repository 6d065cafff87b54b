package ilog.rules.brl.parsing.scanner;

import ilog.rules.brl.semantic.IlrBRLSemanticContext;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A comment in the rule text. */
public class IlrComment extends IlrBRLSemanticContext.Position {
  public IlrComment(int offset, int length) {
    super(offset, length);
  }
}
