package com.ibm.bdsl.editor.problem;

import com.ibm.bdsl.viewer.problem.Problem;

import ilog.rules.brl.IlrBRLMarker;

import org.eclipse.core.resources.IResource;

/**
 * Resource problem. A resource problem is a problem wrapper which keeps track of the resource on which this problem has been detected.
 */
public class ResourceProblem extends Problem {

	/**
	 * Null when the problem was created outside a startReportingErrors/stopReportingErrors window.
	 */
	private final IResource resource;

	/**
	 * Constructor.
	 *
	 * @param resource
	 *            The resource on which this problem occurred.
	 * @param marker
	 *            The BRL marker.
	 */
	public ResourceProblem(final IResource resource, final IlrBRLMarker marker) {
		super(marker);
		this.resource = resource;
	}

	/**
	 * Getter for resource.
	 *
	 * @return Returns the resource.
	 */
	public final IResource getResource() {
		return this.resource;
	}
}
