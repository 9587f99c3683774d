/*
 * Builds radio maps for both survey levels and checks that PositionEstimator, fed by the Wi-Fi
 * tracker while the beacon tracker stays empty, picks the level a scan belongs to. It also checks
 * that estimate returns 1 only when the chosen level changes and 0 otherwise.
 */
package com.zalsalin.indoors.candidates;

import static org.junit.Assert.assertEquals;

import com.zalsalin.indoors.Surveys;
import com.zalsalin.indoors.fingerprints.RadioMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelSelectionTest {
  @Test
  public void selectsTheScannedLevelAndReportsOnlyChanges() throws Exception {
    PositioningConfig config = new PositioningConfig();
    Map<Integer, RadioMap> levels = new HashMap<>();
    levels.put(1, new RadioMap(Surveys.rooms(Surveys.LEVEL1, Surveys.ROOMS1), null, config));
    levels.put(2, new RadioMap(Surveys.rooms(Surveys.LEVEL2, Surveys.ROOMS2), null, config));
    PositionEstimator selector = new PositionEstimator(config, levels);
    ScanTracker wifi = new ScanTracker(config, 100);
    ScanTracker beacons = new ScanTracker(config, 100);
    // With no scans nothing changes and no level is chosen, which getBestId reports as
    // Integer.MIN_VALUE.
    assertEquals(0, selector.estimate(0, wifi, beacons));
    assertEquals(Integer.MIN_VALUE, selector.getBestId());

    // Level 2's room, with a weak key of level 1 heard through the floor.
    wifi.onScanResult(Collections.emptyList(), Surveys.scan(
        new String[] {"C3C3A9A9F0F0", "7E7E1D1D8B8B", "A1B2C3D4E5F6"}, new int[] {-45, -58, -80}));
    assertEquals(1, selector.estimate(0, wifi, beacons));
    assertEquals(2, selector.getBestId());
    // The same scan again changes nothing.
    assertEquals(0, selector.estimate(0, wifi, beacons));

    // The pause keeps the new scan's time apart from the previous one.
    Thread.sleep(5);
    wifi.onScanResult(Collections.emptyList(), Surveys.scan(Surveys.LEVEL1, Surveys.ROOMS1[0]));
    assertEquals(1, selector.estimate(0, wifi, beacons));
    assertEquals(1, selector.getBestId());

    Thread.sleep(5);
    wifi.onScanResult(Collections.emptyList(), Surveys.scan(new String[] {"FFFFFFFFFFFF"}, new int[] {-50}));
    assertEquals(1, selector.estimate(0, wifi, beacons));
    // A scan of a key known to neither map still counts as a change, to no level at all.
    assertEquals(Integer.MIN_VALUE, selector.getBestId());
  }
}
