/*
 * Robolectric tests of the on-device navigation provider, through the manager and engine
 * singletons. Each test calls start to initialise the manager with the site server's settings,
 * optionally with local survey data and tweaks, then requests updates and waits for the first
 * status. It then feeds scans to the engine and waits for fixes. The listener collects fixes and
 * statuses, and an engine filter listener collects the names of the filters it reports. tearDown
 * removes updates, drains the main looper and clears the engine's scans, because both singletons
 * outlive each test.
 */
package com.talrino.android.zalsalin;

import static com.talrino.android.zalsalin.AccuwareLocationManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zalsalin.indoors.IndoorsEngine;
import com.zalsalin.indoors.IndoorsEngineTest;
import com.zalsalin.indoors.SiteStub;
import com.zalsalin.indoors.Surveys;
import com.zalsalin.indoors.filter.PosFilter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "indoors_navigation" provider: the on-device engine behind the manager. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AccuwareLocationManager manager = AccuwareLocationManager.getInstance();
  private final List<Location> fixes = new ArrayList<>();
  private final List<Bundle> statuses = new ArrayList<>();
  private final List<String> filters = new ArrayList<>();
  private final LocationListener listener = new LocationListener() {
    @Override public void onLocationChanged(Location loc) { fixes.add(loc); }
    @Override public void onStatusChanged(String provider, int status, Bundle data) { statuses.add(data); }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
  };

  @Before
  public void setUp() {
    // Grants the phone-state permission and gives the telephony shadow a device id, so code
    // reading the phone's id under that permission finds one.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    // Records the name of every filter the engine reports; the tests check which filter ran.
    IndoorsEngine.getInstance().addFilterListener(new IndoorsEngine.FilterListener() {
      @Override public void onFilterStatus(String name, PosFilter filter, PosFilter.FilterStats stats) { filters.add(name); }
      @Override public void onFilterMessage(String message) { }
      @Override public void onScanBatch(long interval, int scanNum, int filterSize) { }
      @Override public void onExternalScanBatch(long interval, int scanNum, int filterSize) { }
    });
  }

  @After
  public void tearDown() throws Exception {
    // Updates are removed first, then queued main-thread work runs, then the engine's scans are
    // cleared, so the next test starts without them.
    manager.removeUpdates(listener);
    shadowOf(Looper.getMainLooper()).idle();
    Surveys.clearEngineScans();
  }

  /**
   * A null localInitParams makes the manager load from the server at SiteStub.url(); null tweaks
   * leave the defaults.
   */
  private void start(String password, final String localInitParams, final HashMap<String, Object> tweaks) throws Exception {
    AccuwareIndoorsSettings settings = new AccuwareIndoorsSettings();
    settings.indoorsUsername = SiteStub.USER;
    settings.indoorsPassword = password;
    settings.indoorsSiteID = SiteStub.SITE;
    // Both levels, separated by a space.
    settings.indoorsLevelID = "1 2";
    settings.indoorsServerURL = SiteStub.url();
    manager.init(app, settings, new AccuwareLocationManagerAddOn() {
      @Override public void onDebugEvent(HashMap<String, Integer> stats) { }
      @Override public String getLocalInitParams() { return localInitParams; }
      @Override public HashMap<String, Object> getIndoorsParameterTweaks() { return tweaks; }
    });
    manager.requestLocationUpdates(INDOORS_PROVIDER_NAVIGATION, 0, 0, listener);
    // Tests read statuses.get(0) right after this, so start returns only once a status has
    // arrived.
    IndoorsEngineTest.await(() -> !statuses.isEmpty());
  }

  /** Waits for a fix on the level within 4 m of the place. */
  private void awaitFix(int level, double lat, double lng) throws InterruptedException {
    // Waits for any fix, then checks only the latest one.
    IndoorsEngineTest.await(() -> !fixes.isEmpty());
    Location fix = fixes.get(fixes.size() - 1);
    assertEquals(level, fix.getExtras().getInt(BUNDLE_INFO_LEVEL_ID));
    assertEquals(LOCATION_SOURCE_V2, fix.getExtras().getString(BUNDLE_INFO_SOURCE));
    float[] meters = new float[1];
    // The distance in metres lands in meters[0].
    Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), lat, lng, meters);
    assertTrue(fix + " is " + meters[0] + " m away", meters[0] < 4);
  }

  @Test
  public void localSurveyRunsTheGridFilterOnTweak() throws Exception {
    // Every value is itself JSON text: two survey levels, and one null meta-data entry per level.
    JSONObject local = new JSONObject().put("levelIds", "[1,2]")
        .put("fingerPrints", new JSONArray().put(Surveys.rooms(Surveys.LEVEL1, Surveys.ROOMS1))
            .put(Surveys.rooms(Surveys.LEVEL2, Surveys.ROOMS2)).toString())
        .put("metaData", "[null,null]");
    HashMap<String, Object> tweaks = new HashMap<>();
    // With this tweak set to 1, the test expects "ParticleFilter" among the reported filters.
    tweaks.put(TWEAK_POSFILTERTYPE, 1);
    start(SiteStub.PASSWORD, local.toString(), tweaks);
    assertEquals(LOCATION_AVAILABLE, statuses.get(0).getInt(BUNDLE_INFO_STATUS));
    // A scan taken in room 1 of level 2 should give a fix on level 2 at that room's longitude.
    Surveys.engineScan(app, Surveys.LEVEL2, Surveys.ROOMS2[1]);
    awaitFix(2, Surveys.LAT, Surveys.roomLng(1));
    assertTrue(filters.toString(), filters.contains("ParticleFilter"));
  }

  @Test
  public void downloadedBundleTracksAndTriggers() throws Exception {
    // Without local data or tweaks, the bundle is downloaded and the filter named "regular" is
    // expected.
    start(SiteStub.PASSWORD, null, null);
    assertEquals(LOCATION_AVAILABLE, statuses.get(0).getInt(BUNDLE_INFO_STATUS));
    // Room 102 of stubs/site.txt.
    Surveys.engineScan(app, new String[] {"A81E5B27C3F0", "D4B3816F0E92", "9B6F02E8D71A", "3FA2C4D91B07"},
        new int[] {-46, -57, -63, -74});
    awaitFix(1, 47.3769, 8.54182);
    assertTrue(filters.toString(), filters.contains("regular"));
    // A trigger must bring at least one fix beyond the count taken here.
    int seen = fixes.size();
    manager.triggerLocationUpdate();
    IndoorsEngineTest.await(() -> fixes.size() > seen);
    // Stopping takes the tracker off the shared engine's filter listeners.
    manager.removeUpdates(listener);
    // Reads the engine's private listener list by reflection to check that no LocationTracker is
    // left registered after removeUpdates.
    Field registered = IndoorsEngine.class.getDeclaredField("filterListeners");
    registered.setAccessible(true);
    for (Object each : (List<?>) registered.get(IndoorsEngine.getInstance()))
      assertFalse(each.getClass().getName().endsWith("LocationTracker"));
  }

  @Test
  public void engineErrorBecomesAStatus() throws Exception {
    // A wrong password must end in an out-of-service status, with the account error inside the
    // extras bundle.
    start("wrong", null, null);
    Bundle status = statuses.get(0);
    assertEquals(LOCATION_OUT_OF_SERVICE, status.getInt(BUNDLE_INFO_STATUS));
    assertEquals(NAVIGATION_ERROR_ACCOUNT, status.getBundle(BUNDLE_EXTRAS).getInt(BUNDLE_EXTRAS_ERROR_STATE));
  }
}
