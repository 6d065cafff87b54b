package com.ibm.bdsl.editor.problem;

import com.ibm.bdsl.viewer.problem.ProblemManager;

import ilog.rules.brl.IlrBRLMarker;

import org.eclipse.core.resources.IResource;

/**
 * Problem manager for resources.
 */
public class ResourceProblemManager extends ProblemManager {
	
	// The current resource.
	private IResource resource;
	
	/**
	 * Getter for resource.
	 * @return resource Value
	 */
	public IResource getResource() {
		return  this.resource;
	} 
	
	@Override
	protected ResourceProblem createProblem(final IlrBRLMarker err) {
		return new ResourceProblem( this.resource, err );
	}
	
	/**
	 * Starts reporting errors of the given resource.
	 * 
	 * @param resource
	 *            The resource the errors are reported.
	 * @param hasProblems
	 *            passed on to the inherited <code>startReportingErrors</code>
	 */
	public void startReportingErrors( final IResource resource, final boolean hasProblems ) {
		// Set before the inherited call so problems created while it runs already carry this
		// resource.
		this.resource = resource;
		super.startReportingErrors( hasProblems );
	}
	
	@Override
	public void stopReportingErrors(final boolean hasProblems) {
		super.stopReportingErrors( hasProblems );
		// Cleared only after the inherited call so problems created while stopping still get the
		// resource.
		this.resource = null;
	}
}
