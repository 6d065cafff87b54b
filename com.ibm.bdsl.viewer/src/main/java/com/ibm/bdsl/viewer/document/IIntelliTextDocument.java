package com.ibm.bdsl.viewer.document;

import com.ibm.bdsl.viewer.StyleManager;
import com.ibm.bdsl.viewer.events.IntelliTextDocumentListener;
import com.ibm.bdsl.viewer.problem.ProblemManager;

import ilog.rules.brl.IlrBRLTemplateInfo;
import ilog.rules.brl.brldf.IlrBRLDefinition;
import ilog.rules.brl.parsing.IlrBRLPredictions;
import ilog.rules.brl.syntaxtree.IlrSyntaxTree;

import java.util.List;

import org.eclipse.jface.text.IDocument;

/**
 * A document holding business rule text, with parsing and prediction support.
 */
public interface IIntelliTextDocument extends IDocument {

    /**
     * get the node at the given offset, based on the previous parse state
     * @param offset the offset of the node
     * @return the node found
     */
    public IlrSyntaxTree.Node findNode(int offset);

    /**
     * get the node at the given range
     * @param offset the start of the range
     * @param left includes the left
     * @param right includes the right
     * @return the node found
     */
    public IlrSyntaxTree.Node findNode(int offset, boolean left, boolean right);

    /**
     * Parse this document
     * @return a syntax tree
     */
    public IlrSyntaxTree parse();

    /**
     * get the current state of syntax tree
     * @return the current syntax tree
     */
    public IlrSyntaxTree getSyntaxTree();

    /**
     * get the style manager for this document, used to fetch different styles
     * @return the style manager of this document.
     */
    public StyleManager getStyleManager();

    /**
     * Get the templates information
     * @return the template information
     */
    public List<IlrBRLTemplateInfo> getTemplateInfo();

    /**
     * add a listener for syntax tree changes
     * @param listener the listener to add
     */
    public void addBRLDocumentListener(IntelliTextDocumentListener listener);

    /**
     * remove a listener for syntax tree changes
     * @param listener the listener to remove
     */
    public void removeBRLDocumentListener(IntelliTextDocumentListener listener);

    /**
     * Get the current definition of this model
     * @return the current definition
     */
    public IlrBRLDefinition getDefinition();

    /**
     * Update the syntax tree of the model
     */
    public void refreshSyntaxTree();

    /**
     * Get the problem manager for this model
     * @return the problem manager of this model
     */
    public ProblemManager getProblemManager();


    /**
     * Prepare the predictor on the given segment
     * @param start the segment start
     * @param includeStart includes the start
     * @param includeEnd includes the end
     */
    public void preparePrediction(IlrSyntaxTree.Node start, boolean includeStart, boolean includeEnd);

    /**
     * Get the current state of the prediction prepare (see {@link #preparePrediction(IlrSyntaxTree.Node, boolean, boolean)}
     * @return is the prediction run for this document
     */
    public boolean isPredictionPrepared();


    /**
     * clear the prediction-preparation state
     */
    public void disposePrediction();

    /**
     * Get the placeholder at the given offset, based on the previous predict state.
     * @param offset the placeholder offset
     * @return a previous placeholder
     */
    public IlrSyntaxTree.Node getPlaceHolder(int offset);

    /**
     * Get the prediction for the given document offset, and place it into the given predictions object. See {@link #preparePrediction(IlrSyntaxTree.Node, boolean, boolean)}.
     * @param offset the prediction offset
     * @param predictions the prediction accumulator
     */
    public void predict(int offset, IlrBRLPredictions predictions);

    /**
     * Get the suggested parsing delay
     * @return the delay for this document
     */
    public int getParsingDelay();

    /**
     * Format the given string (text or fragment of the complete textual representation) at the given offset.
     * @param text the string to format
     * @param offset the offset of the string
     * @return the formatted string
     */
    public String format(String text, int offset);
}
