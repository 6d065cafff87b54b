/*
 * Contract for an editor that edits one rule syntax tree node: install binds a context, structure
 * editor and node, uninstall releases them, and registered listeners hear when editing stops or is
 * canceled.
 */
package com.ibm.bdsl.viewer.structure;

import com.ibm.bdsl.viewer.IEditor;

import ilog.rules.brl.IlrBRLRuleEditingContext;
import ilog.rules.brl.structure.editor.IlrStructureEditor;
import ilog.rules.brl.structure.editor.IlrStructureEditorListener;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

public interface IStructureEditor extends IEditor {

  void addStructureEditorListener(IlrStructureEditorListener l);

  void removeStructureEditorListener(IlrStructureEditorListener l);

  void install(IlrBRLRuleEditingContext context, IlrStructureEditor structureEditor, IlrSyntaxTree.Node node);

  void uninstall();

}
