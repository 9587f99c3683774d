/*
 * Plain JUnit checks, without Robolectric, of four steps that prepare scans: merging two scan
 * buffers, averaging scans with decay over time, collecting neighbours on a level grid, and the
 * ScanTracker's combining of scans and used/unused bookkeeping.
 */
package com.zalsalin.indoors.candidates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsalin.indoors.Surveys;
import com.zalsalin.indoors.fingerprints.GeoProjection;
import com.zalsalin.indoors.fingerprints.GridPosition;
import com.zalsalin.indoors.fingerprints.averaging.DecayingAverager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ScanRulesTest {
  @Test
  public void mergeTakesTheFirstBufferOnlyWhenItLeadsByTheTolerance() {
    CandidateBuffer a = Surveys.scan(new String[] {"A", "C"}, new int[] {-20, -70});
    CandidateBuffer b = Surveys.scan(new String[] {"B"}, new int[] {-60});
    CandidateBuffer out = new CandidateBuffer();
    // With a tolerance of 10, all three keys come out in one list, strongest first; with 2, only
    // two entries remain.
    CandidateBuffer.merge(a, b, out, 10);
    assertEquals(3, out.count);
    assertArrayEquals(new String[] {"A", "B", "C"}, Arrays.copyOf(out.names, 3));
    assertArrayEquals(new int[] {-20, -60, -70}, Arrays.copyOf(out.scores, 3));
    CandidateBuffer.merge(a, b, out, 2);
    assertEquals(2, out.count);
  }

  @Test
  public void averagerWeighsOlderScansDownBySecondsAndDropsExpiredOnes() {
    DecayingAverager averager = new DecayingAverager(100, 10, 10);
    averager.addScan(Surveys.scan(new String[] {"A"}, new int[] {-40}), 0);
    averager.addScan(Surveys.scan(new String[] {"A"}, new int[] {-80}), 10000);
    CandidateBuffer out = averager.average(new CandidateBuffer());
    // (-80 + -40 / e) / (1 + 1 / e)
    assertEquals(-69, out.scores[0]);
    averager.addScan(Surveys.scan(new String[] {"A"}, new int[] {-50}), 105000);
    // At 105 s the first scan is past the 100 s limit. The -80 scan, 95 s old, weighs about
    // e^-9.5, under 1e-4, which is too little to move the rounded average off -50.
    assertEquals(-50, averager.average(out).scores[0]);
  }

  @Test
  public void neighborsOfACornerStayOnTheGrid() {
    // Cells are numbered row by row, five per row, so (2, 2) is 12 and the corner (0, 0) has only
    // 1, 5 and 6 around it; radius 0 returns the cell itself.
    GridPosition.GridSpec spec = new GridPosition.GridSpec(new GeoProjection(Surveys.LAT, Surveys.LNG), 5, 4, 1.0);
    int[] collected = new int[24];
    GridPosition corner = new GridPosition(spec, 0, 0);
    int n = corner.collectNeighbors(1, collected);
    int[] ring = Arrays.copyOf(collected, n);
    // Sorting keeps the check independent of collection order.
    Arrays.sort(ring);
    assertArrayEquals(new int[] {1, 5, 6}, ring);
    GridPosition inner = new GridPosition(spec, 2, 2);
    assertEquals(8, inner.collectNeighbors(1, collected));
    assertEquals(1, inner.collectNeighbors(0, collected));
    assertEquals(12, collected[0]);
  }

  @Test
  public void trackerCombinesUnusedScansStrongestFirst() throws Exception {
    PositioningConfig config = new PositioningConfig.PositioningConfigBuilder().setScanFilterLength(10).build();
    ScanTracker tracker = new ScanTracker(config, 100);
    assertEquals(0L, tracker.getLastScanTime());
    tracker.onScanResult(Collections.emptyList(), Surveys.scan(new String[] {"A", "B"}, new int[] {-70, -60}));
    Thread.sleep(5);
    tracker.onScanResult(Collections.emptyList(), Surveys.scan(new String[] {"A"}, new int[] {-40}));
    assertTrue(tracker.hasValidScans());
    CandidateBuffer usable = tracker.getUsableScans();
    assertArrayEquals(new String[] {"A", "B"}, Arrays.copyOf(usable.names, usable.count));
    // A was heard at -70 and then -40, which averages to -55, and B once at -60, so A now comes
    // first.
    assertArrayEquals(new int[] {-55, -60}, Arrays.copyOf(usable.scores, usable.count));
    tracker.markScansUsed();
    assertFalse(tracker.hasValidScans());
    assertEquals(0, tracker.getUsableScans().count);
    // Marking scans used empties the usable set but leaves the current scans in place.
    assertEquals(2, tracker.getCurrentScans().count);

    ScanTracker newestOnly = new ScanTracker(new PositioningConfig(), 100);
    newestOnly.onScanResult(Collections.emptyList(), Surveys.scan(new String[] {"B"}, new int[] {-60}));
    Thread.sleep(5);
    newestOnly.onScanResult(Collections.emptyList(), Surveys.scan(new String[] {"A"}, new int[] {-40}));
    // The default config keeps only the newest scan.
    assertEquals(1, newestOnly.getCurrentScans().count);
  }
}
