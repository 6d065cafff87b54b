/*
 * Wraps a rule-language marker so the viewer can read its offset, length, severity, message and
 * error context and print it as text. Two static switches map severity codes to labels taken from
 * the bundle and to colour names. Equality and hashing follow the identity of the wrapped marker,
 * so two Problems for the same marker are equal.
 */
package com.ibm.bdsl.viewer.problem;

import com.ibm.bdsl.viewer.IntelliTextBundle;

import ilog.rules.brl.IlrBRLMarker;
import ilog.rules.brl.IlrBRLMarkerDescriptor;

public class Problem 
{
	private final IlrBRLMarker marker;

	private static final String PREFIX = "Problem.";

	/**
	 * Each label is read once when the class loads and ends with a space, so that text appended
	 * after it stays separated.
	 */
	public static final String INFO_STRING = IntelliTextBundle.getDefault().getString(PREFIX + "Info") + " ";	//$NON-NLS-1$
	public static final String WARNING_STRING = IntelliTextBundle.getDefault().getString(PREFIX + "Warning") + " ";	//$NON-NLS-1$
	public static final String ERROR_STRING = IntelliTextBundle.getDefault().getString(PREFIX + "Error") + " ";	//$NON-NLS-1$

	public Problem(IlrBRLMarker marker) {
		super();
		this.marker = marker;
	}
	
	public IlrBRLMarker getMarker() {
		return marker;		
	}
        
        public IlrBRLMarkerDescriptor getDescriptor() {
            return marker.getDescriptor();
        }
	
	public int getLength() {		
		return marker.getLength();
	}

	public String getMessage() {		
		return marker.getMessage();
	}

        public boolean isFixable() {
		return marker.isFixable();
	}
        
	public boolean hasErrorContext() {		
		return marker.hasErrorContext();
	}

	/**
	 * Returns the message of the marker's error context, or null when the marker has none.
	 */
	public String getContextualInformation() {
		String contextualInfo = null;
		IlrBRLMarker errorContext = marker.getErrorContext();
		if(errorContext != null) {
			contextualInfo = errorContext.getMessage();	
		}
		return contextualInfo;
	}
        
	public int getOffset() {
		return marker.getOffset();
	}
	
	public int getSeverity() {
		return marker.getSeverity();
	}
	
	public int getKind() {
		return marker.getKind();
	}

	public boolean equals(Object rhs) { 
		// The instanceof check also makes a null argument return false before the typed overload
		// is reached.
		if(rhs instanceof Problem && equals((Problem)rhs))
			return true;
		return false;
	}
	
	public boolean equals(Problem rhs) {
		// Markers are compared by reference; a null argument throws here, unlike with
		// equals(Object).
		if(marker == rhs.marker)
			return true;
		return false;
	}

	public int hashCode() {
		// Consistent with equals: Problems for the same marker share its hash.
		return marker.hashCode();
	}
	
	public StringBuffer toString(StringBuffer buf) {
		// Writes the severity label, then offset and length in parentheses, then " : " and the
		// message; for offset 12 and length 4 the middle reads (12, 4) : .
		buf.append(getSeverityMessage(getSeverity()))
		.append('(')
		.append(getOffset())
		.append(", ")
		.append(getLength())
		.append(") : ");
		buf.append(getMessage());
		return buf;
	}	
	
	public static String getSeverityColor(int severity) {
		// Codes 0 to 3 map to colour names; any other code returns null.
		switch(severity) {
		case 2: return "red";
		case 1: return "yellow";
		case 0: return "blue";
		case 3: return "green";
		default:
			;
		}
		return null;
	}
	
	public static String getSeverityMessage(int severity) {
		switch(severity) {
		case 2: return ERROR_STRING;
		// Severity 3 gets the same label as 2, though its colour differs.
		case 3:	 return ERROR_STRING;
		case 1: return WARNING_STRING;
		case 0: return INFO_STRING;
		default:
			;
		}
		// An unknown severity returns null, which StringBuffer.append writes as the text null.
		return null;
	}

	public String toString() {
		return toString(new StringBuffer()).toString();
	}
	
}
