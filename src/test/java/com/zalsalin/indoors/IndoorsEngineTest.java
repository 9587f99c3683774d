/*
 * Drives the shared IndoorsEngine end to end under Robolectric. Each test loads two survey levels,
 * either from JSON built by Surveys or from the local site server, and starts tracking. It then
 * feeds Wi-Fi scans and accelerometer events, and waits for the states and locations that one
 * listener appends to lists. Because getInstance gives every test the same engine, the @Before and
 * @After methods attach and detach that listener, stop the engine and clear its Wi-Fi results.
 */
package com.zalsalin.indoors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.zalsalin.indoors.IndoorsEngine.EngineError;
import com.zalsalin.indoors.IndoorsEngine.EngineState;
import com.zalsalin.indoors.IndoorsEngine.IndoorsLocation;
import com.zalsalin.indoors.candidates.GeoUtils;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.candidates.SiteIdentifier;
import com.zalsalin.indoors.filter.PosFilter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class IndoorsEngineTest {

  final IndoorsEngine engine = IndoorsEngine.getInstance();
  final Context context = RuntimeEnvironment.getApplication();
  final List<EngineState> states = new ArrayList<>();
  final List<IndoorsLocation> locations = new ArrayList<>();
  final IndoorsEngine.EngineListener listener = new IndoorsEngine.EngineListener() {
    @Override public void onStateChanged(EngineState newState) { states.add(newState); }
    // Null locations are not recorded, so the last element that assertLocatedAt reads is always a
    // real fix.
    @Override public void onLocation(IndoorsLocation location) { if (location != null) locations.add(location); }
  };

  @Before
  public void listen() {
    engine.addLocationListener(listener);
  }

  @After
  public void stopEngine() throws Exception {
    // The engine is stopped first. Then its scan results are emptied and the main looper is idled
    // while the listener is still attached, so tasks this test queued run now and not during the
    // next test.
    engine.stop();
    Surveys.clearEngineScans();
    shadowOf(Looper.getMainLooper()).idle();
    engine.removeLocationListener(listener);
  }

  /** Runs the main looper, its clock and so the engine's Wi-Fi scans, until the condition holds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // The 30 s limit is wall-clock time. Each round also moves the looper's clock 200 ms ahead, so
    // the engine's timers see far more time pass than the test spends. The final assert turns a
    // timeout into a failure.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  void startFromJson(PositioningConfig config) throws Exception {
    // The three arrays match the level ids 1 and 2 of the site identifier: the levels, one sample
    // array per level from Surveys.rooms, and one JSONObject.NULL per level.
    engine.startFromJson(new SiteIdentifier("u", "p", "venue", Arrays.asList(1, 2), null), config,
        new JSONArray("[1, 2]"), new JSONArray().put(Surveys.rooms(Surveys.LEVEL1, Surveys.ROOMS1)).put(Surveys.rooms(Surveys.LEVEL2, Surveys.ROOMS2)),
        new JSONArray().put(JSONObject.NULL).put(JSONObject.NULL));
    await(() -> states.contains(EngineState.READY));
  }

  void assertLocatedAt(int floor, double lat, double lng) throws Exception {
    // Only the newest fix counts. It must be on the given floor and under 4 m from the target,
    // well below the roughly 10 m ROOM_STEP between neighbouring rooms.
    await(() -> !locations.isEmpty() && locations.get(locations.size() - 1).floor == floor
        && GeoUtils.haversineDistance(locations.get(locations.size() - 1).xCoord,
            locations.get(locations.size() - 1).yCoord, lat, lng) < 4);
  }

  @Test
  public void particleFilterTracksWifiAndSteps() throws Exception {
    SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // The accelerometer is added to the shadow sensor manager so the engine can find one and the
    // events sent below reach its listeners.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    final double[] walked = {0};
    engine.addFilterListener(new IndoorsEngine.FilterListener() {
      @Override public void onFilterStatus(String name, PosFilter filter, PosFilter.FilterStats stats) {
        if (stats != null) walked[0] += stats.distance;
      }
      @Override public void onFilterMessage(String message) { }
      @Override public void onScanBatch(long interval, int scanNum, int filterSize) { }
      @Override public void onExternalScanBatch(long interval, int scanNum, int filterSize) { }
    });
    PositioningConfig config = new PositioningConfig();
    startFromJson(config);
    engine.startTracking(context, config);
    await(() -> states.contains(EngineState.RUNNING));

    Surveys.engineScan(context, Surveys.LEVEL2, Surveys.ROOMS2[1]);
    assertLocatedAt(2, Surveys.LAT, Surveys.roomLng(1));

    // Three vertical readings swing above and below standard gravity, 9.81 m/s². The wait after
    // them passes once the reported filter distances add up to two stride lengths.
    for (float g : new float[] {12f, 8f, 12f}) {
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, g}).build());
    }
    await(() -> walked[0] >= 2 * config.strideLength);
  }

  @Test
  public void gridFilterTracksWifi() throws Exception {
    PositioningConfig config = new PositioningConfig.PositioningConfigBuilder()
        .setFilterType(PositioningConfig.FilterType.GRID_BAYES).build();
    startFromJson(config);
    // A null config keeps the one given at load.
    engine.startTracking(context, null);
    Surveys.engineScan(context, Surveys.LEVEL2, Surveys.ROOMS2[0]);
    assertLocatedAt(2, Surveys.LAT, Surveys.roomLng(0));
  }

  void startRemote(String password, Integer... levels) throws Exception {
    // Clearing the list means await sees only this load's states, and the last entry then tells
    // READY from ERROR.
    states.clear();
    engine.startRemote(new SiteIdentifier(SiteStub.USER, password, SiteStub.SITE, Arrays.asList(levels), SiteStub.url()),
        new PositioningConfig());
    await(() -> states.contains(EngineState.READY) || states.contains(EngineState.ERROR));
  }

  @Test
  public void remoteBundleTracksALevelTwoRoom() throws Exception {
    startRemote(SiteStub.PASSWORD, 1, 2);
    assertEquals(EngineState.READY, states.get(states.size() - 1));
    engine.startTracking(context, new PositioningConfig());
    // Room 202 of stubs/site.txt.
    Surveys.engineScan(context, new String[] {"2D95F6A0B8C3", "60DAB23E917C", "E07C4B19A3D5"}, new int[] {-44, -57, -75});
    assertLocatedAt(2, 47.3769, 8.54182);
  }

  @Test
  public void loadErrorsNameTheirCause() throws Exception {
    // The one engine is reloaded three times. A wrong password gets a 401 from SiteServer. Level 9
    // is rejected as an unknown level. SiteServer leaves levels without samples out of the bundle,
    // and the test expects level 3 to be reported as MISSING_TRAINING.
    startRemote("wrong", 1, 2);
    assertEquals(EngineError.INVALID_ACCOUNT, engine.getErrorCode());
    startRemote(SiteStub.PASSWORD, 1, 9);
    assertEquals(EngineError.LEVEL_NOT_FOUND, engine.getErrorCode());
    startRemote(SiteStub.PASSWORD, 1, 3);
    assertEquals(EngineError.MISSING_TRAINING, engine.getErrorCode());
    states.clear();
    // With no site identifier, two level ids and one empty sample array, the load must end in
    // INVALID_JSON_DATA.
    engine.startFromJson(null, new PositioningConfig(), new JSONArray("[1, 2]"), new JSONArray("[[]]"),
        new JSONArray("[null, null]"));
    await(() -> states.contains(EngineState.ERROR));
    assertEquals(EngineError.INVALID_JSON_DATA, engine.getErrorCode());
    states.clear();
    // Here the second level's samples are the number 5. The wait accepts any state past
    // INITIALIZING, so a load that ends READY fails the assert at once instead of waiting out the
    // timeout.
    engine.startFromJson(null, new PositioningConfig(), new JSONArray("[1, 2]"), new JSONArray("[[], 5]"),
        new JSONArray("[null, null]"));
    await(() -> !states.isEmpty() && states.get(states.size() - 1) != EngineState.INITIALIZING);
    assertEquals(EngineState.ERROR, states.get(states.size() - 1));
  }
}
