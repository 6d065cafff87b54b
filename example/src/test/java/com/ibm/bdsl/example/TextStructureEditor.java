/*
 * A structure editor made of one bordered text field. It opens holding the text of its node,
 * converted back from the syntax tree with the vocabulary and definition of the inherited context,
 * and on apply replaces that node with a new one that holds the field's text.
 */
package com.ibm.bdsl.example;

import ilog.rules.brl.converter.IlrBRLConverter;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.ibm.bdsl.viewer.structure.editor.SWTStructureEditor;

/**
 * A language author's structure editor, as structured.lang names it: one text field holding the
 * node's text, written back on apply.
 */
public class TextStructureEditor extends SWTStructureEditor {
	private final String nodeType;
	private Text text;

	public TextStructureEditor(String nodeType) {
		super(nodeType);
		this.nodeType = nodeType;
	}

	protected void createContent(Composite parent, Locale locale) {
		text = new Text(parent, SWT.BORDER);
		// With no node yet, the field starts empty.
		text.setText(getNode() != null ? new IlrBRLConverter(context.getVocabulary(), context.getDefinition()).convert(getNode()) : "");
	}

	protected void apply() {
		// apply builds a fresh tree whose root is a single node spanning the whole text, from 0 to
		// its length; a 39-character text gives the span 0 to 39. That node is handed back through
		// setNode.
		IlrSyntaxTree tree = new IlrSyntaxTree(context.getDefinition(), context.getVocabulary());
		IlrSyntaxTree.Node node = tree.createNode(nodeType, nodeType, text.getText());
		IlrSyntaxTree.setSpan(node, 0, text.getText().length());
		tree.setRoot(node, text.getText());
		setNode(node);
	}

	/**
	 * Nothing to undo on cancel: the node only changes in apply.
	 */
	protected void cancel() {
	}

	public Dimension getPreferredSize() {
		return new Dimension(400, 30);
	}

	public void setFocus() {
		text.setFocus();
	}
}
