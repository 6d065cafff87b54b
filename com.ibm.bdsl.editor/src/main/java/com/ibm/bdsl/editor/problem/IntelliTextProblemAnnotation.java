package com.ibm.bdsl.editor.problem;

import com.ibm.bdsl.editor.marker.IMarkerModel;
import com.ibm.bdsl.editor.marker.IntelliTextMarkerAnnotation;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * A class that creates a marker and an associated annotation on the fly to display problems that happen while the
 * document is being modified.
 */
public class IntelliTextProblemAnnotation extends IntelliTextMarkerAnnotation {
	/** The marker model used to map problem severities to marker types and severities. */
	private final IMarkerModel markerModel;

	/** The ResourceProblem this annotation is based on. */
	private final ResourceProblem problem;

	/**
	 * Creates a new marker annotation from the given {@link ResourceProblem}.
	 * @param markerModel this marker model will be used during the creation of a problem marker for the underlying
	 *            ResourceProblem
	 * @param problem the problem from which to create a marker annotation
	 */
	public IntelliTextProblemAnnotation(IMarkerModel markerModel, ResourceProblem problem) {
		// The marker is built from the same model and problem, so its attributes match what this
		// annotation reports.
		super(new FakeMarker(markerModel, problem));
		this.markerModel = markerModel;
		this.problem = problem;
	}

	/*
	 * @see org.eclipse.jface.text.quickassist.IQuickFixableAnnotation / temporary annotations are not persisted
	 */
	@Override
	public boolean isTemporary() {
		// Marks the annotation as transient: it exists only while the document is being edited.
		return true;
	}

	@Override
	public boolean isProblem() {
		return true;
	}

	@Override
	public boolean isFixable() {
		return this.problem.isFixable();
	}

	@Override
	public String getMessage() {
		return this.problem.getMessage();
	}

	@Override
	public String getSeverityMessage() {
		// The problem severity is mapped through the marker model before its message is looked up.
		return ResourceProblem.getSeverityMessage(getMarkerSeverity(this.markerModel, this.problem.getSeverity()));
	}
	
	@Override
	public String getContextualInformation() {
		return this.problem.getContextualInformation();
	}
	
	/**
	 * Returns the type of the marker that should be created for a problem with the given severity.
	 * @param severity the severity of the problem the marker will reflect
	 * @return the String marker type
	 */
	public static String getMarkerType(IMarkerModel markerModel, int severity) {
		return markerModel.getMarkerType(severity);
	}

	/**
	 * Returns the severity for a marker that reflects a problem with the given severity.
	 * @param severity the severity of the problem the marker will reflect
	 * @return the int marker severity
	 */
	public static int getMarkerSeverity(IMarkerModel markerModel, int severity) {
		return markerModel.getMarkerSeverity(severity);
	}

	/**
	 * A {@link PlatformObject} that acts as a marker.
	 */
	private static final class FakeMarker extends PlatformObject implements IMarker {
		/** The marker model used to map problem severities to marker types and severities. */
		private final IMarkerModel markerModel;

		/** The corresponding problem. */
		private final ResourceProblem problem;

		/**
		 * Creates a new fake marker.
		 * @param problem the corresponding problem
		 */
		public FakeMarker(IMarkerModel markerModel, ResourceProblem problem) {
			super();
			this.markerModel = markerModel;
			this.problem = problem;
		}

		// marker implementation
		public void delete() throws CoreException {
			// Cannot be deleted externally.
		}

		public boolean exists() {
			return true;
		}

		public Object getAttribute(String attributeName) throws CoreException {
			if (SEVERITY.equals(attributeName)) {
				// Only severity is served by the untyped getter; every other attribute reads as
				// null.
				return new Integer(getMarkerSeverity(this.markerModel, this.problem.getSeverity()));
			}

			return null;
		}

		public int getAttribute(String attributeName, int defaultValue) {
			if (SEVERITY.equals(attributeName)) {
				// Severity is mapped through the marker model, while "brlSeverity" below returns
				// the problem's own value unmapped.
				return getMarkerSeverity(this.markerModel, this.problem.getSeverity());
			}
			else if (CHAR_START.equals(attributeName)) {
				return this.problem.getOffset();
			}
			else if (CHAR_END.equals(attributeName)) {
				// Inclusive end, e.g. offset 10 and length 5 give charEnd 14.
				return this.problem.getOffset() + this.problem.getLength() - 1;
			}
			else if ("brlSeverity".equals(attributeName)) { //$NON-NLS-1$
				return this.problem.getSeverity();
			}

			// Any attribute not listed gives back the caller's default.
			return defaultValue;
		}

		public String getAttribute(String attributeName, String defaultValue) {
			if (MESSAGE.equals(attributeName)) {
				return this.problem.getMessage();
			}
			else if ("contextualInformation".equals(attributeName)) { //$NON-NLS-1$
				return this.problem.getContextualInformation();
			}

			return defaultValue;
		}

		public boolean getAttribute(String attributeName, boolean defaultValue) {
			if ("fixable".equals(attributeName)) { //$NON-NLS-1$
				return this.problem.isFixable();
			}

			return defaultValue;
		}

		@SuppressWarnings("rawtypes")
		public Map getAttributes() throws CoreException {
			// No attribute map is kept; every attribute is derived from the problem on request.
			return null;
		}

		public Object[] getAttributes(String[] attributeNames) throws CoreException {
			return null;
		}

		public long getCreationTime() throws CoreException {
			return 0;
		}

		/**
		 * -1 and the zero creation time above stand for a marker that was never created in the
		 * workspace.
		 */
		public long getId() {
			return -1;
		}

		public IResource getResource() {
			// The resource comes from the problem itself, not from a workspace marker.
			return this.problem.getResource();
		}

		public String getType() throws CoreException {
			// The type depends on the problem severity, so it can differ between problems.
			return getMarkerType(this.markerModel, this.problem.getSeverity());
		}

		public boolean isSubtypeOf(String superType) throws CoreException {
			// Supertypes are resolved from the severity-dependent type; an unknown type with no
			// supertypes gives false.
			final String[] superTypes = MarkerUtilities.getSuperTypes(getType());
			if (superTypes != null) {
				for (int i = 0; i < superTypes.length; i++) {
					if (superType.equals(superTypes[i])) {
						return true;
					}
				}
				return false;
			}
			else {
				return false;
			}
		}

		/**
		 * Setters ignore their input because every attribute is derived from the problem.
		 */
		public void setAttribute(String attributeName, int value) throws CoreException {
		}

		public void setAttribute(String attributeName, Object value) throws CoreException {
		}

		public void setAttribute(String attributeName, boolean value) throws CoreException {
		}

		public void setAttributes(String[] attributeNames, Object[] values) throws CoreException {
		}

		@SuppressWarnings("rawtypes")
		public void setAttributes(Map values) throws CoreException {
		}
	}
}
