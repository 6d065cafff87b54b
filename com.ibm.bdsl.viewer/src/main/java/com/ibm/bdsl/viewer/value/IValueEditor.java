/*
 * Declares the value-editor contract that the popup drives: registration of listeners for stop and
 * cancel events, install with the editing context, value editor and syntax-tree node, and an
 * uninstall that undoes it.
 */
package com.ibm.bdsl.viewer.value;

import com.ibm.bdsl.viewer.IEditor;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;
import ilog.rules.brl.value.editor.IlrValueEditor;
import ilog.rules.brl.value.editor.IlrValueEditorListener;

public interface IValueEditor extends IEditor {
   public void addValueEditorListener(IlrValueEditorListener l);

   public void removeValueEditorListener(IlrValueEditorListener l);

   public void install(IlrBRLRuleEditingContext context, IlrValueEditor valueEditor, IlrSyntaxTree.Node node);

   public void uninstall();
}
