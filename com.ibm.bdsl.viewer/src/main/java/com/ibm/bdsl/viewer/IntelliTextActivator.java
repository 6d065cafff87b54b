package com.ibm.bdsl.viewer;

import java.util.Locale;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class for Eclipse.
 */
public class IntelliTextActivator implements BundleActivator {
	
	/** The activator singleton. */
	private static IntelliTextActivator singleton;

	/** The activator behaviour. */
	private IntelliTextBundle bundle;	
	
	/**
	 * Returns the activator singleton.
	 *
	 * @return the singleton.
	 */
	public static IntelliTextActivator getDefault() {
		return singleton;
	}

	/**
	 * Called when this plug-in is started.
	 *
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		bundle = new IntelliTextBundle();
		bundle.start(Locale.getDefault());
		// Published only after bundle.start() returns, so getDefault() is null while starting and
		// also if start throws.
		singleton = this;
	}

	/**
	 * Called when this plug-in is stopped.
	 *
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// Cleared first so callers see null rather than a stopping bundle.
		singleton = null;
		bundle.stop();
		bundle = null;
	}
	
}
