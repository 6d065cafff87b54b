package com.ibm.bdsl.workbench;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

import com.ibm.bdsl.example.Example;

/**
 * Makes the workspace that the workbench starts on hold a project "sample" with the sample rule,
 * sample.rule, unless it holds it already.
 */
public class WorkspaceSetup implements IApplication {

	/**
	 * Runs as an Eclipse application: it prepares the workspace and then exits at once with
	 * EXIT_OK.
	 */
	public Object start(IApplicationContext context) throws Exception {
		createSampleProject(ResourcesPlugin.getWorkspace());
		return EXIT_OK;
	}

	/**
	 * @return the sample rule file of the project "sample", created if missing.
	 */
	public static IFile createSampleProject(IWorkspace workspace) throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		IProject project = workspace.getRoot().getProject("sample"); //$NON-NLS-1$
		if (!project.exists())
			project.create(monitor);
		// The project is opened whether it is new or already there, since a new project is created
		// closed and an existing one may be closed.
		project.open(monitor);
		IFile file = project.getFile("sample.rule"); //$NON-NLS-1$
		// An existing file is kept as it is, with any edits in it.
		if (!file.exists())
			try (InputStream in = Example.class.getClassLoader().getResourceAsStream("sample.rule")) { //$NON-NLS-1$
				// The contents come from the sample.rule resource of the example's class loader.
				file.create(in, true, monitor);
			}
		// Saves the workspace so the project is still there after a restart.
		workspace.save(true, monitor);
		return file;
	}

	public void stop() {
	}
}
