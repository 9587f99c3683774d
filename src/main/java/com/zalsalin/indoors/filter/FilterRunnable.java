/*
 * Runs one update of a main and an optional recovery position filter as a task, then hands both
 * filters to a listener. The constructor copies the scan into this task's own buffer and keeps the
 * step count and both headings as given. run() updates the recovery filter before the main one,
 * times the two updates together and reports on the thread that ran the task.
 */
package com.zalsalin.indoors.filter;

import com.zalsalin.indoors.candidates.CandidateBuffer;

public class FilterRunnable
        implements Runnable  {

  /**
   * This instance's own copy of the scan, taken by the constructor.
   */
  private final CandidateBuffer scratchScan = new CandidateBuffer();

  private final PosFilter filter;
  private final PosFilter recoveryFilter;
  private final int stepCount;
  private final double absHeading;
  private final double relHeading;

  /**
   * Written by run() and read by toString(), possibly from another thread; elapsedMs reads 0 until
   * run() has timed the updates.
   */
  private volatile long startTime, elapsedMs;

  private final PosFilter.FilterListener listener;

  public FilterRunnable(PosFilter filter, PosFilter recoveryFilter,
                        CandidateBuffer wifiScan, int stepCount, double absHeading,
                        double relHeading, PosFilter.FilterListener listener) {
    this.filter = filter;
    this.recoveryFilter = recoveryFilter;
    scratchScan.copyFrom(wifiScan);
    this.stepCount = stepCount;
    this.absHeading = absHeading;
    this.relHeading = relHeading;
    this.listener = listener;
  }

  @Override
  public void run() {
    startTime = System.currentTimeMillis();

    // The recovery filter runs first. Both filters receive the same scan and motion input.
    if (recoveryFilter != null)
      recoveryFilter.update(scratchScan, stepCount, absHeading, relHeading);

    if (filter != null)
      filter.update(scratchScan, stepCount, absHeading, relHeading);

    elapsedMs = System.currentTimeMillis() - startTime;


    // Called even when both filters are null; listener must be non-null or run() throws before
    // reporting.
    listener.onFinished(filter, recoveryFilter);

  }

  @Override
  public String toString() {
    return String
        .format(
            "FilterRunnable, filter: %s, rec filter %s, %d scans, %d"
                + " steps, %.1f abs deg, %.1f rel deg, %d msec",
            filter != null ? "yes" : "no", recoveryFilter != null ? "yes" : "no",
            scratchScan.getCount(), stepCount, absHeading, relHeading,
            elapsedMs);
  }



}
