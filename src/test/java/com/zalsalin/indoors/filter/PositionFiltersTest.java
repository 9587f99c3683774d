/*
 * Builds a three-room corridor over four keys and checks that the particle filter and the
 * grid-Bayes filter settle within 4 m of the room they are scanned in. It also checks that the
 * grid filter recovers after a scan whose likelihood is zero everywhere, and that a FilterRunnable
 * keeps its own scan.
 */
package com.zalsalin.indoors.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalsalin.indoors.Surveys;
import com.zalsalin.indoors.candidates.CandidateBuffer;
import com.zalsalin.indoors.candidates.GeoPoint;
import com.zalsalin.indoors.candidates.GeoUtils;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.fingerprints.RadioMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionFiltersTest {
  static final String[] KEYS = {"A1B2C3D4E5F6", "0F1E2D3C4B5A", "99887766AA55", "5A5A0C0C3E3E"};
  static final int[][] ROOMS = {{-40, -78, -60, -85}, {-80, -42, -62, -70}, {-85, -70, -75, -41}};

  static void assertInRoom(GeoPoint estimate, int room) {
    assertNotNull(estimate);
    double here = GeoUtils.haversineDistance(estimate.lat, estimate.lng, Surveys.LAT, Surveys.roomLng(room));
    // Rooms are about 10 m apart, so 4 m singles out one room.
    assertTrue("estimate " + estimate + " is " + here + " m from room " + room, here < 4);
  }

  @Test
  public void particleFilterSettlesInTheScannedRoom() throws Exception {
    PositioningConfig config = new PositioningConfig();
    RadioMap map = new RadioMap(Surveys.rooms(KEYS, ROOMS), null, config);
    ParticleFilter2 filter = new ParticleFilter2("regular", config, map, null);
    for (int i = 0; i < 4; i++) {
      CandidateBuffer scan = Surveys.scan(KEYS, ROOMS[1]);
      // This fills the scan's ids with the map's key indices before each particle update.
      map.mapApIndices(scan);
      filter.update(scan, 0, 0, 0);
    }
    assertTrue(filter.isInitialized());
    assertInRoom(filter.getEstimate(), 1);
    assertTrue(((ParticleFilterDiagnostic) filter.getStats()).scanCount == 4);
  }

  @Test
  public void gridFilterSettlesInTheScannedRoom() throws Exception {
    PositioningConfig config = new PositioningConfig.PositioningConfigBuilder()
        .setFilterType(PositioningConfig.FilterType.GRID_BAYES).build();
    RadioMap map = new RadioMap(Surveys.rooms(KEYS, ROOMS), null, config);
    ParticleFilter filter = new ParticleFilter(config, map);
    for (int i = 0; i < 3; i++) {
      filter.update(Surveys.scan(KEYS, ROOMS[2]), 1, 0, 0);
      // The pauses give successive updates distinct times.
      Thread.sleep(20);
    }
    assertInRoom(filter.getBestEstimate(), 2);
  }

  @Test
  public void gridFilterOutlivesAScanThatRulesOutEveryCell() throws Exception {
    // 90 keys heard far off their survey level: each scores the 1e-4 floor, and the product is 0.
    String[] keys = new String[90];
    int[][] rooms = new int[2][90];
    int[] far = new int[90];
    for (int k = 0; k < 90; k++) {
      // Twelve hex digits per key, from 000000000001 to 00000000005A, so all 90 keys are distinct.
      keys[k] = String.format("%012X", k + 1);
      rooms[0][k] = -30;
      rooms[1][k] = -60;
      far[k] = -99;
    }
    PositioningConfig config = new PositioningConfig();
    RadioMap map = new RadioMap(Surveys.rooms(keys, rooms), null, config);
    ParticleFilter filter = new ParticleFilter(config, map);
    // 1e-4 to the 90th power is 1e-360, below the smallest positive double of about 4.9e-324, so
    // each cell's product becomes 0. The next, normal scan must still place the filter in room 1.
    filter.update(Surveys.scan(keys, far), 0, 0, 0);
    filter.update(Surveys.scan(keys, rooms[1]), 0, 0, 0);
    assertInRoom(filter.getBestEstimate(), 1);
  }

  @Test
  public void filterRunnableKeepsTheScanItWasBuiltWith() {
    int[] seen = new int[1];
    // The lambda records how many keys the scan it receives holds.
    PosFilter filter = (scan, steps, abs, rel) -> seen[0] = scan.getCount();
    FilterRunnable first = new FilterRunnable(filter, null, Surveys.scan(KEYS, ROOMS[0]), 0, 0, 0,
        new PosFilter.FilterListener());
    // This second runnable, with an empty buffer, is never run. The first must still hand over its
    // own four keys.
    new FilterRunnable(filter, null, new CandidateBuffer(), 0, 0, 0, new PosFilter.FilterListener());
    first.run();
    assertEquals(4, seen[0]);
  }
}
