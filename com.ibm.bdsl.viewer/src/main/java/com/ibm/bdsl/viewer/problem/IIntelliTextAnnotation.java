package com.ibm.bdsl.viewer.problem;

/**
 * Read-only view of an editor annotation's state and texts, plus a settable quick-fixable flag.
 */
public interface IIntelliTextAnnotation 
{
	boolean isTemporary();
        
        boolean isMultiLine();

        boolean isFixable();

        boolean isQuickFixableStateSet();

        boolean isQuickFixable();

        void setQuickFixable(boolean state);

	String getSeverityMessage();

	String getMessage();

	String getContextualInformation();
}
