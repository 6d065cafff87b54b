package com.ibm.bdsl.viewer;

import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

/**
 * An interface that can return the syntaxtree.
 */
public interface ISyntaxTreeProvider {

    /**
     * Returns the syntaxtree kept by the provider.
     * @return value can be null.
     */
    IlrSyntaxTree getSyntaxTree();

}
