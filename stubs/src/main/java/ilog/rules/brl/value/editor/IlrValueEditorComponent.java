package ilog.rules.brl.value.editor;

import ilog.rules.brl.IlrBRLRuleEditingContext;

/** Stand-in for the rule framework, which cannot be had; written from the project's call sites. A value editor with a component of its own. */
public interface IlrValueEditorComponent {
  Object getEditorComponent(IlrBRLRuleEditingContext context);
}
