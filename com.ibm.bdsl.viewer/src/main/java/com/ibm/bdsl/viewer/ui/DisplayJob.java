package com.ibm.bdsl.viewer.ui;

import org.eclipse.swt.widgets.Display;

/**
 * Defines an asynchronous job on an SWT display.
 *
 */
public abstract class DisplayJob implements Runnable {
  /**
   * The job is both the Runnable handed to the display and the scheduler of itself, so run()
   * executes on the display's UI thread.
   */
  final private Display display;
  /**
   * Create a job on <code>display</code>.
   *
   * @param display the display on which tasks ar scheduled.
   */
  public DisplayJob(Display display) {
    this.display = display;
  }

  public abstract void run();

  /**
   * Schedule the execution of this job.
   *
   */
  public void schedule() {
    display.asyncExec(this);
  }

  /**
   * Schedule the execution of this job.
   *
   * @param milliseconds the delay after which the execution is started.
   */
  public void schedule(int milliseconds) {
    // Unlike schedule(), the delay is counted from this call; timerExec runs the job once, on the
    // UI thread.
    display.timerExec(milliseconds, this);
  }
}
