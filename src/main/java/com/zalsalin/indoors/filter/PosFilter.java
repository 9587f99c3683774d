/*
 * Declares the update contract shared by the position filters, plus a stats holder and a
 * completion listener. Callers pass a scan, a step count and absolute and relative headings in
 * degrees. FilterStats fields are volatile so another thread can read values the updating thread
 * wrote, and FilterListener does nothing unless overridden.
 */
package com.zalsalin.indoors.filter;

import com.zalsalin.indoors.candidates.CandidateBuffer;

/** Particle filter interface and auxiliary classes. */
public interface PosFilter {

  public void update(CandidateBuffer scan, int nSteps, double absHeadingDeg, double relHeadingDeg);

  public static class FilterStats {
    public volatile long elapsedMs;
    public volatile  CandidateBuffer lastScan;
    public volatile  int scanCount;
    public volatile  int stepCount;
    public volatile  double distance;
    public volatile  double absHeading;
    public volatile  double relHeading;
    public volatile String mode;
    public void reset() {
      elapsedMs = 0;
      distance = 0.0;
      scanCount = 0;
      stepCount = 0;
      lastScan = null;
      absHeading = 0.0;
      relHeading = 0.0;
      mode = "";
    }

    @Override
    public String toString() {
      return String.format("%d scans, %d steps, %d msec", scanCount, stepCount, elapsedMs);
    }
  }

  public static class FilterListener {

    public void onFinished(PosFilter primaryFilter,
                           PosFilter recoveryFilter) {}
  }
}
