/*
 * Robolectric tests of the tracking provider, fed through device shadows: Wi-Fi scan results, a
 * BLE advertisement and camera pictures. Settings point both the location server and the picture
 * server at the site server, unless a test sets vpsUrl. The listener collects fixes and statuses.
 * await idles the main looper in a polling loop until enough have arrived, and settle lets a whole
 * update period pass. The tests cover placement, error statuses, iBeacon and camera positions,
 * pause, resume, trigger and remove, and the device id and iBeacon availability checks.
 */
package com.talrino.android.zalsalin;

import static com.talrino.android.zalsalin.AccuwareLocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.talrino.android.zalsalin.AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode;
import com.zalsalin.indoors.SiteStub;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The "indoors_tracking" provider against stubs/SiteServer.java, with Robolectric's devices. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AccuwareLocationManager manager = AccuwareLocationManager.getInstance();
  private final List<Location> fixes = new ArrayList<>();
  private final List<Bundle> statuses = new ArrayList<>();
  /**
   * Null except in the unreachable-server test. JUnit builds a new instance for each test, so it
   * starts null every time.
   */
  private String vpsUrl;
  private final LocationListener listener = new LocationListener() {
    @Override public void onLocationChanged(Location loc) { fixes.add(loc); }
    @Override public void onStatusChanged(String provider, int status, Bundle data) { statuses.add(data); }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
  };

  /** Delivers the bytes of a picture the stand-in knows: room 101. */
  @Implements(Camera.class)
  public static class Room101Camera extends ShadowCamera {
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
      jpeg.onPictureTaken(("\u00ff\u00d8room-101\u00ff\u00d9").getBytes(StandardCharsets.ISO_8859_1), null);
    }
  }

  @Before
  public void setUp() {
    // Grants the phone-state permission and sets a telephony device id before any manager call.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
  }

  @After
  public void tearDown() {
    // Only removes updates; each test waits on its own lists and builds its own settings.
    manager.removeUpdates(listener);
  }

  /**
   * EnumSet.copyOf on a plain list throws IllegalArgumentException when the list is empty, so
   * every caller passes at least one mode.
   */
  private AccuwareIndoorsSettings settings(String password, AccuwareIndoorsBeaconMode... modes) throws Exception {
    AccuwareIndoorsSettings s = new AccuwareIndoorsSettings();
    s.indoorsUsername = SiteStub.USER;
    s.indoorsPassword = password;
    s.indoorsSiteID = SiteStub.SITE;
    // The chained assignment gives the location server and the picture server the same URL.
    s.indoorsServerURL = s.indoorsVPSServerURL = SiteStub.url();
    s.indoorsBeaconMode = EnumSet.copyOf(Arrays.asList(modes));
    return s;
  }

  /** Sets the Wi-Fi results of the next scans: BSSID, RSSI, BSSID, RSSI, ... */
  private void wifi(Object... bssidRssi) {
    // Reads the arguments in pairs: wifi("a", -50) gives one result with BSSID "a" and level -50.
    // An odd count fails at i + 1. SSID and frequency are the same for every result. Each call
    // replaces the shadow's earlier results.
    List<ScanResult> results = new ArrayList<>();
    for (int i = 0; i < bssidRssi.length; i += 2) {
      ScanResult r = new ScanResult();
      r.BSSID = (String) bssidRssi[i];
      r.SSID = "site";
      r.level = (Integer) bssidRssi[i + 1];
      r.frequency = 2412;
      results.add(r);
    }
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
  }

  /** Idles the main looper until the listener holds n fixes and m statuses (at most 30 s). */
  private void await(int n, int m) throws InterruptedException {
    // The deadline is wall-clock time, since fixes come from work on other threads as well as from
    // the looper.
    long end = System.currentTimeMillis() + 30000;
    while ((fixes.size() < n || statuses.size() < m) && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      // The short sleep lets background requests finish and post back before the next idle.
      Thread.sleep(20);
    }
    // After a timeout, the message shows what did arrive.
    assertTrue("fixes " + fixes + " statuses " + statuses, fixes.size() >= n && statuses.size() >= m);
  }

  /** Runs the clock past one update period, then waits a little for any request it started. */
  private static void settle() throws InterruptedException {
    // Runs main-looper tasks due within the next 6 s of looper time, sleeps 500 ms so work on
    // other threads can post back, then idles again to deliver it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void assertAt(Location loc, double lat, double lng, int level, String source) {
    // A tolerance of 3e-5 degrees is about 3.3 m of latitude (3e-5 × 111 km).
    assertEquals(lat, loc.getLatitude(), 3e-5);
    assertEquals(lng, loc.getLongitude(), 3e-5);
    assertEquals(level, loc.getExtras().getInt(BUNDLE_INFO_LEVEL_ID));
    assertEquals(source, loc.getExtras().getString(BUNDLE_INFO_SOURCE));
  }

  private static int error(Bundle status) {
    // The error code sits in the nested extras bundle, not in the status bundle itself.
    return status.getBundle(BUNDLE_EXTRAS).getInt(BUNDLE_EXTRAS_ERROR_STATE);
  }

  @Test
  public void wifiScanIsPlacedAndCounted() throws Exception {
    // Filled by the add-on's debug callback; only the last snapshot is checked.
    final List<HashMap<String, Integer>> stats = new ArrayList<>();
    manager.init(app, settings(SiteStub.PASSWORD, AccuwareIndoorsBeaconMode.BEACONS_WIFI), new AccuwareLocationManagerAddOn() {
      @Override public void onDebugEvent(HashMap<String, Integer> s) { stats.add(s); }
      @Override public String getLocalInitParams() { return null; }
      @Override public HashMap<String, Object> getIndoorsParameterTweaks() { return null; }
    });
    // Near the second sample of room 201 (level 2); keys in lower case with colons.
    wifi("e0:7c:4b:19:a3:d5", -48, "2d:95:f6:a0:b8:c3", -70, "b3:41:6c:e7:5f:08", -70, "60:da:b2:3e:91:7c", -63);
    // The test expects these keys, written in lower case with colons, to be placed on level 2.
    manager.requestLocationUpdates(INDOORS_PROVIDER_TRACKING, 0, 0, listener);
    await(1, 1);
    assertAt(fixes.get(0), 47.376910, 8.541688, 2, LOCATION_SOURCE_ITS);
    assertEquals(SiteStub.SITE, fixes.get(0).getExtras().getString(BUNDLE_INFO_SITE_ID));
    assertEquals(LOCATION_AVAILABLE, statuses.get(0).getInt(BUNDLE_INFO_STATUS));
    HashMap<String, Integer> last = stats.get(stats.size() - 1);
    // Four Wi-Fi results went in, so the last snapshot must count exactly four beacons, with at
    // least one scan and one update.
    assertTrue(last.toString(), last.get(STAT_W_SCAN_COUNT) >= 1 && last.get(STAT_W_SCAN_NR_BEACONS) == 4 && last.get(STAT_L_UPDATE_COUNT) >= 1);
  }

  @Test
  public void unplaceableScanAndWrongPasswordAreReported() throws Exception {
    // The two-argument init sets no add-on.
    manager.init(app, settings(SiteStub.PASSWORD, AccuwareIndoorsBeaconMode.BEACONS_WIFI));
    // A single BSSID the site does not know must give a cannot-resolve error and no fix.
    wifi("00:11:22:33:44:55", -50);
    manager.requestLocationUpdates(INDOORS_PROVIDER_TRACKING, 0, 0, listener);
    await(0, 1);
    assertEquals(TRACKING_ERROR_CANNOT_RESOLVE, error(statuses.get(0)));
    assertEquals(LOCATION_OUT_OF_SERVICE, statuses.get(0).getInt(BUNDLE_INFO_STATUS));

    // Re-initialises the same singleton with a bad password; the second status must carry the
    // network error.
    manager.init(app, settings("wrong", AccuwareIndoorsBeaconMode.BEACONS_WIFI));
    wifi("3f:a2:c4:d9:1b:07", -45);
    manager.requestLocationUpdates(INDOORS_PROVIDER_TRACKING, 0, 0, listener);
    await(0, 2);
    assertEquals(TRACKING_ERROR_NETWORK, error(statuses.get(1)));
    assertTrue(fixes.isEmpty());
  }

  @Test
  public void iBeaconAdvertisementIsPlacedInItsRoom() throws Exception {
    // BLE support and an enabled adapter are set before init. Init and the update request come
    // before the advertisement, so scan callbacks are registered by the time it arrives.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    manager.init(app, settings(SiteStub.PASSWORD, AccuwareIndoorsBeaconMode.BEACONS_IBEACON));
    manager.requestLocationUpdates(INDOORS_PROVIDER_TRACKING, 0, 0, listener);
    shadowOf(Looper.getMainLooper()).idle();
    // iBeacon e2c56db5-dffb-48d2-b060-d0f5a71096e0, major 1, minor 102 (room 102), tx -59.
    byte[] adv = new byte[30];
    // The 9-byte head and the 16-byte UUID fill bytes 0 to 24; of the remaining five bytes, only
    // the three set below are non-zero.
    byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15};
    byte[] uuid = {(byte) 0xe2, (byte) 0xc5, 0x6d, (byte) 0xb5, (byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2,
        (byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0};
    System.arraycopy(head, 0, adv, 0, 9);
    System.arraycopy(uuid, 0, adv, 9, 16);
    adv[26] = 1;
    adv[28] = 102;
    adv[29] = (byte) -59;
    // The advertisement is reported with an RSSI of -60 and a timestamp of 0.
    android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(
        adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(adv), -60, 0);
    // Hands the result to every callback registered with the shadow scanner.
    for (android.bluetooth.le.ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
      cb.onScanResult(1, result);
    // Runs main-looper tasks due within the next 2 s before waiting for the fix.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    await(1, 1);
    assertAt(fixes.get(0), 47.376900, 8.541820, 1, LOCATION_SOURCE_ITS);
  }

  @Test
  @Config(shadows = Room101Camera.class)
  public void knownPictureGivesCameraPosition() throws Exception {
    // The Room101Camera shadow must move the fix to room 101 on level 1, with source "cam",
    // although the Wi-Fi scan alone places it on level 2.
    assertAt(cameraFix(), 47.376900, 8.541700, 1, "cam");
  }

  @Test
  public void unknownPictureKeepsScanPosition() throws Exception {
    // Without the custom shadow, the fix must stay at the Wi-Fi position on level 2.
    assertAt(cameraFix(), 47.376900, 8.541820, 2, LOCATION_SOURCE_ITS);
  }

  @Test
  public void unreachableCameraServerKeepsScanPosition() throws Exception {
    // Port 0 lets the system pick a free loopback port. Closing the socket leaves that port
    // refusing connections unless something else binds it in the meantime.
    java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    closed.close();
    vpsUrl = "http://127.0.0.1:" + closed.getLocalPort();
    assertAt(cameraFix(), 47.376900, 8.541820, 2, LOCATION_SOURCE_ITS);
  }

  /** A fix with the rear camera after a Wi-Fi scan placed in room 202 (level 2). */
  private Location cameraFix() throws Exception {
    // Registers camera 0 as back-facing, so the rear-camera mode finds a camera.
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, info);
    AccuwareIndoorsSettings s = settings(SiteStub.PASSWORD, AccuwareIndoorsBeaconMode.BEACONS_WIFI, AccuwareIndoorsBeaconMode.BEACONS_CAMERA_REAR);
    // Replaces only the picture server's URL; the location server stays reachable.
    if (vpsUrl != null)
      s.indoorsVPSServerURL = vpsUrl;
    manager.init(app, s);
    // This RSSI pattern should place the scan in room 202 on level 2.
    wifi("e0:7c:4b:19:a3:d5", -73, "2d:95:f6:a0:b8:c3", -44, "b3:41:6c:e7:5f:08", -70, "60:da:b2:3e:91:7c", -57);
    manager.requestLocationUpdates(INDOORS_PROVIDER_TRACKING, 0, 0, listener);
    await(1, 1);
    return fixes.get(0);
  }

  @Test
  public void pauseResumeTriggerAndRemove() throws Exception {
    manager.init(app, settings(SiteStub.PASSWORD, AccuwareIndoorsBeaconMode.BEACONS_WIFI));
    wifi("3f:a2:c4:d9:1b:07", -45, "a8:1e:5b:27:c3:f0", -72, "5c:09:d7:e2:a4:b6", -70);
    manager.requestLocationUpdates(INDOORS_PROVIDER_TRACKING, 0, 0, listener);
    await(1, 1);
    // Pausing must produce a second status, LOCATION_PAUSED, and no new fix during a full period.
    assertTrue(manager.pauseLocationUpdates());
    await(1, 2);
    assertEquals(LOCATION_PAUSED, statuses.get(1).getInt(BUNDLE_INFO_STATUS));
    settle(); // paused: no scan in a whole period
    assertEquals(1, fixes.size());

    // Resuming must produce a third status, LOCATION_AVAILABLE, and a fresh fix in room 101 on
    // level 1.
    assertTrue(manager.resumeLocationUpdates());
    await(2, 3);
    assertEquals(LOCATION_AVAILABLE, statuses.get(2).getInt(BUNDLE_INFO_STATUS));
    assertAt(fixes.get(1), 47.376900, 8.541700, 1, LOCATION_SOURCE_ITS);

    // The test expects the triggered fix to carry the same time as the previous one, and no new
    // status.
    manager.triggerLocationUpdate();
    await(3, 3);
    assertEquals(fixes.get(1).getTime(), fixes.get(2).getTime());
    assertAt(fixes.get(2), 47.376900, 8.541700, 1, LOCATION_SOURCE_ITS);

    // After removal, a whole period must pass without any further fix or status.
    manager.removeUpdates(listener);
    settle();
    assertEquals(3, fixes.size());
    assertEquals(3, statuses.size());
  }

  @Test
  public void deviceIdentifierAndIBeaconAvailability() {
    // The id must be 12 characters long and the same on each call.
    String id = AccuwareLocationManager.getDeviceIdentifier(app);
    assertEquals(12, id.length());
    assertEquals(id, AccuwareLocationManager.getDeviceIdentifier(app));

    // The order matters: enabled without the BLE feature gives not-available, adding the feature
    // gives OK, and disabling the adapter then gives bt-disabled.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    assertEquals(IBEACON_BTLE_NOT_AVAILABLE, AccuwareLocationManager.getIBeaconAvailablility(app));
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    assertEquals(IBEACON_OK, AccuwareLocationManager.getIBeaconAvailablility(app));
    shadowOf(adapter).setEnabled(false);
    assertEquals(IBEACON_BT_DISABLED, AccuwareLocationManager.getIBeaconAvailablility(app));
  }
}
