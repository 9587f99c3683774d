/*
 * Builds RadioMaps from Surveys samples, from samples with polygon filters, and from a protobuf
 * IndoorsBundle round-tripped through Wire. Each map must score a room's scan far higher at that
 * room's cell. Further tests cover key-to-index mapping, cell validity, config replacement,
 * fractional age limits and a matcher with no reference points.
 */
package com.zalsalin.indoors.fingerprints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.squareup.wire.Wire;
import com.zalsalin.indoors.Surveys;
import com.zalsalin.indoors.candidates.CandidateBuffer;
import com.zalsalin.indoors.candidates.GeoPoint;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.fingerprints.averaging.DecayingAverager;

import java.util.Arrays;

import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioMapTest {
  static final String[] KEYS = {"A1B2C3D4E5F6", "0F1E2D3C4B5A", "99887766AA55"};
  static final int[][] ROOMS = {{-40, -78, -60}, {-80, -42, -62}};

  static RadioMap twoRooms(JSONArray filters) throws Exception {
    return new RadioMap(Surveys.rooms(KEYS, ROOMS), filters, new PositioningConfig());
  }

  /**
   * Each call takes a new result and new scratch ids, so scores do not depend on earlier calls;
   * callers map the scan's keys first.
   */
  static double score(RadioMap map, CandidateBuffer scan, GridPosition cell) {
    RadioMap.LikelihoodResult result = new RadioMap.LikelihoodResult();
    map.computeLikelihood(scan, (byte) 0, cell, result, map.newScratchIds());
    return result.score;
  }

  /**
   * Each room's scan must score over ten times higher at its own cell than at the other room's
   * cell.
   */
  static void assertScoresRoomsApart(RadioMap map, GridPosition roomA, GridPosition roomB) {
    CandidateBuffer scanA = Surveys.scan(KEYS, ROOMS[0]);
    assertEquals(3, map.mapApIndices(scanA));
    assertTrue(score(map, scanA, roomA) > 10 * score(map, scanA, roomB));
    CandidateBuffer scanB = Surveys.scan(KEYS, ROOMS[1]);
    map.mapApIndices(scanB);
    assertTrue(score(map, scanB, roomB) > 10 * score(map, scanB, roomA));
  }

  @Test
  public void mapFromSamplesScoresEachRoomAtItsCell() throws Exception {
    RadioMap map = twoRooms(null);
    CandidateBuffer scan = Surveys.scan(new String[] {"A1B2C3D4E5F6", "FFFFFFFFFFFF"}, new int[] {-40, -50});
    // Only the surveyed key is counted and indexed; the unknown one gets -1.
    assertEquals(1, map.mapApIndices(scan));
    assertTrue(scan.ids[0] >= 0);
    assertEquals(-1, scan.ids[1]);
    assertScoresRoomsApart(map, map.cellAt(Surveys.LAT, Surveys.roomLng(0)),
        map.cellAt(Surveys.LAT, Surveys.roomLng(1)));
  }

  @Test
  public void excludePolygonRefusesCellsInside() throws Exception {
    // 0.00003 degrees is about 3.3 m of latitude and 2.3 m of longitude at 47.38°, so the square
    // surrounds room 1's centre and leaves room 0, about 10 m west, outside.
    double d = 0.00003;
    double lng = Surveys.roomLng(1);
    JSONArray square = new JSONArray("[[" + (Surveys.LAT - d) + "," + (lng - d) + "],[" + (Surveys.LAT - d) + ","
        + (lng + d) + "],[" + (Surveys.LAT + d) + "," + (lng + d) + "],[" + (Surveys.LAT + d) + "," + (lng - d) + "]]");
    JSONArray filters = new JSONArray().put(new JSONObject().put("mode", "exclude").put("points", square))
        .put(new JSONObject().put("mode", "sideways").put("points", square));
    RadioMap map = twoRooms(filters);
    assertFalse(map.isInsideFilters(Surveys.LAT, lng));
    assertFalse(map.isValidCell(map.cellAt(Surveys.LAT, lng)));
    assertTrue(map.isInsideFilters(Surveys.LAT, Surveys.roomLng(0)));
    assertTrue(map.isValidCell(map.cellAt(Surveys.LAT, Surveys.roomLng(0))));
  }

  /** Two rooms 6 m apart in macro cell (1, 1) of a 40 x 40 m level, trained as the bundle server does. */
  static IndoorsBundle.LevelBundle bundleLevel() {
    IndoorsBundle.GridSystem base = new IndoorsBundle.GridSystem.Builder().lat0(Surveys.LAT).lng0(Surveys.LNG)
        .cols(40).rows(40).size(1.0).build();
    IndoorsBundle.GridSystem macro = new IndoorsBundle.GridSystem.Builder().lat0(Surveys.LAT).lng0(Surveys.LNG)
        .cols(4).rows(4).size(10.0).build();
    IndoorsBundle.ApData[] aps = new IndoorsBundle.ApData[KEYS.length];
    for (int k = 0; k < KEYS.length; k++) {
      int a = ROOMS[0][k], b = ROOMS[1][k];
      // With cell = row * 40 + column, 612 is row 15, column 12 and 618 is row 15, column 18,
      // which is 6 m apart. Both fall in macro row 1, column 1, so the macro index is 1 * 4 + 1 =
      // 5.
      IndoorsBundle.ApMacroCellInfo info = new IndoorsBundle.ApMacroCellInfo.Builder().ind(5)
          .cells(Arrays.asList(612, 618)).rssAvg(Arrays.asList(a, b)).rssCnt(Arrays.asList(3, 3))
          .globalRssAvg((a + b) / 2).globalRssStd(Math.max(3.0, Math.abs(a - b) / 2.0)).build();
      aps[k] = new IndoorsBundle.ApData.Builder().index(k).mac(KEYS[k]).mCells(Arrays.asList(info)).build();
    }
    // One bit per base cell, lowest bit first: 612 sets bit 4 of byte 76 and 618 sets bit 2 of
    // byte 77, in 201 bytes.
    byte[] valid = new byte[1 + 1600 / 8];
    valid[612 / 8] |= 1 << (612 % 8);
    valid[618 / 8] |= 1 << (618 % 8);
    return new IndoorsBundle.LevelBundle.Builder().levelId(1).baseGrid(base).macroGrid(macro)
        .trainedCells(Arrays.asList(612, 618)).trainedMCells(Arrays.asList(5)).data(Arrays.asList(aps))
        .validCells(ByteString.of(valid)).build();
  }

  @Test
  public void mapFromParsedBundleScoresTheSameWay() throws Exception {
    byte[] bytes = new IndoorsBundle.Builder().levelBundle(Arrays.asList(bundleLevel())).build().toByteArray();
    // Parsing the encoded bytes makes the map load from a decoded message, not from the builder's
    // objects.
    IndoorsBundle parsed = new Wire().parseFrom(bytes, IndoorsBundle.class);
    RadioMap map = new RadioMap(parsed.levelBundle.get(0), new PositioningConfig());
    assertEquals(2, map.trainedCellCount());
    GridPosition roomA = map.createEmptyCell();
    roomA.setIndex(612);
    GridPosition roomB = map.createEmptyCell();
    roomB.setIndex(618);
    assertScoresRoomsApart(map, roomA, roomB);
    assertTrue(map.isValidCell(roomA));
    // Cell 613 has no bit in validCells, so it is invalid.
    roomA.setIndex(613);
    assertFalse(map.isValidCell(roomA));
    // A level bundle without its grids cannot be loaded.
    assertThrows(IllegalArgumentException.class,
        () -> new RadioMap(new IndoorsBundle.LevelBundle.Builder().levelId(1).build(), new PositioningConfig()));
  }

  @Test
  public void gridHintSkipsMappedApWithoutNearbyData() throws Exception {
    PositioningConfig config = new PositioningConfig();
    config.filterType = PositioningConfig.FilterType.GRID_BAYES;
    // Key 2 was not heard in room 0 but was heard in room 1. Scanning it at -70 must leave room
    // 0's grid score unchanged to 1e-12.
    RadioMap map = new RadioMap(Surveys.rooms(KEYS, new int[][] {{-40, -60, 0}, {-75, -50, -70}}), null, config);
    GridPosition roomA = map.cellAt(Surveys.LAT, Surveys.roomLng(0));
    CandidateBuffer twoAps = Surveys.scan(KEYS, new int[] {-48, -68, 0});
    CandidateBuffer threeAps = Surveys.scan(KEYS, new int[] {-48, -68, -70});
    assertEquals(2, map.mapApIndices(twoAps));
    assertEquals(3, map.mapApIndices(threeAps));
    assertEquals(score(map, twoAps, roomA), score(map, threeAps, roomA), 1e-12);
  }

  @Test
  public void updatedConfigScoresLikeAFreshMap() throws Exception {
    RadioMap map = twoRooms(null);
    GridPosition[] cells = {map.cellAt(Surveys.LAT, Surveys.roomLng(0)),
        map.cellAt(Surveys.LAT + 0.00003, Surveys.roomLng(0))};
    CandidateBuffer scan = Surveys.scan(KEYS, new int[] {-44, -75, -63});
    map.mapApIndices(scan);
    for (GridPosition cell : cells) {
      // Scoring under the old config first means the comparison below also covers whatever these
      // calls left in the map.
      score(map, scan, cell);
    }
    PositioningConfig config = new PositioningConfig();
    config.fingerprintSmootherRadius = 0.01;
    config.defaultRssStd = 3;
    map.updateConfig(config);
    // The second cell is about 3.3 m north of room 0.
    RadioMap fresh = new RadioMap(Surveys.rooms(KEYS, ROOMS), null, config);
    for (GridPosition cell : cells) {
      assertEquals(score(fresh, scan, cell), score(map, scan, cell), 1e-12);
    }
  }

  @Test
  public void averagerKeepsFractionalMaximumAge() {
    CandidateBuffer first = Surveys.scan(new String[] {KEYS[0]}, new int[] {-40});
    CandidateBuffer second = Surveys.scan(new String[] {KEYS[1]}, new int[] {-50});
    // The scans are 0.3 s apart under a 0.5 s limit and 2.4 s apart under a 2.5 s limit, so both
    // keys stay. Limits truncated to 0 s and 2 s would drop the first scan.
    DecayingAverager halfSecond = new DecayingAverager(0.5, 10, -1);
    halfSecond.addScan(first, 1000);
    halfSecond.addScan(second, 1300);
    assertEquals(2, halfSecond.average(new CandidateBuffer()).count);
    DecayingAverager longer = new DecayingAverager(2.5, 10, -1);
    longer.addScan(first, 1000);
    longer.addScan(second, 3400);
    assertEquals(2, longer.average(new CandidateBuffer()).count);
  }

  @Test
  public void matcherWithoutReferencePointsKnowsNoIdentifier() {
    CandidateBuffer scan = Surveys.scan(KEYS, ROOMS[0]);
    FingerprintMatcher matcher = new FingerprintMatcher();
    assertEquals(0, matcher.countKnown(scan));
    // Knowing no reference points, the matcher counts none of the keys and returns exactly 1.0.
    assertEquals(1.0, matcher.likelihood(scan, new GeoPoint(Surveys.LAT, Surveys.LNG)), 0);
  }
}
