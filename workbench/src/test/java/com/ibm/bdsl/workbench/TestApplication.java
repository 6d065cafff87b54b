/*
 * Runs the workbench until runTests closes it. runTests runs on the UI thread and stores the
 * failure count in a field that start reads once createAndRunWorkbench returns.
 */
package com.ibm.bdsl.workbench;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the workbench and, once it has started, runs the workbench tests on its UI thread; prints
 * "N passed, N failed" and exits with 1 on a failure.
 */
public class TestApplication implements IApplication {
	/**
	 * Starts at 1, so a workbench that closes before runTests runs still gives exit code 1.
	 */
	private int failed = 1;

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
				}

				@Override
				public void postStartup() {
					// asyncExec queues the run on the event loop, so the tests run only after
					// postStartup returns.
					display.asyncExec(TestApplication.this::runTests);
				}
			});
		} finally {
			display.dispose();
		}
		// Any nonzero failure count, or an unset one, maps to 1.
		return failed == 0 ? EXIT_OK : Integer.valueOf(1);
	}

	private void runTests() {
		Result result = new JUnitCore().run(EditorJobsTest.class);
		for (Failure failure : result.getFailures())
			System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
		failed = result.getFailureCount();
		System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
		// Closing the workbench is what ends createAndRunWorkbench in start.
		PlatformUI.getWorkbench().close();
	}

	public void stop() {
	}
}
