package com.zalsalin.indoors;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zalsalin.indoors.candidates.CandidateBuffer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Survey samples and scans made for the tests, in the JSON format of the README. */
public final class Surveys {
  public static final double LAT = 47.3769;
  public static final double LNG = 8.5417;
  /** About 10 m of longitude at LAT. */
  public static final double ROOM_STEP = 0.00013;
  /** A two-level survey: the keys of each level and the RSS of its two rooms. */
  public static final String[] LEVEL1 = {"A1B2C3D4E5F6", "0F1E2D3C4B5A", "99887766AA55"};
  public static final int[][] ROOMS1 = {{-40, -78, -60}, {-80, -42, -62}};
  public static final String[] LEVEL2 = {"5A5A0C0C3E3E", "C3C3A9A9F0F0", "7E7E1D1D8B8B"};
  public static final int[][] ROOMS2 = {{-41, -77, -66}, {-79, -45, -58}};

  /**
   * Samples of rooms along a corridor: room r is centred at (LAT, LNG + r * ROOM_STEP) and hears
   * keys[k] at rss[r][k] (0: not heard); three samples per room, about a meter apart.
   */
  public static JSONArray rooms(String[] keys, int[][] rss) throws Exception {
    JSONArray out = new JSONArray();
    for (int r = 0; r < rss.length; r++) {
      for (int s = -1; s <= 1; s++) {
        JSONObject heard = new JSONObject();
        for (int k = 0; k < keys.length; k++) {
          if (rss[r][k] != 0) heard.put(keys[k], rss[r][k] + 2 * s);
        }
        out.put(new JSONObject().put("lat", LAT + s * 0.00001).put("lng", roomLng(r) + s * 0.00001)
            .put("rss", heard));
      }
    }
    return out;
  }

  public static double roomLng(int room) {
    return LNG + room * ROOM_STEP;
  }

  /** The scan of room r: the keys it hears, strongest first. */
  public static CandidateBuffer scan(String[] keys, int[] rss) {
    List<String> names = new ArrayList<>();
    List<Integer> scores = new ArrayList<>();
    for (int k = 0; k < keys.length; k++) {
      if (rss[k] == 0) continue;
      int at = 0;
      while (at < scores.size() && scores.get(at) >= rss[k]) at++;
      names.add(at, keys[k]);
      scores.add(at, rss[k]);
    }
    CandidateBuffer out = new CandidateBuffer();
    out.load(names, scores, names.size());
    return out;
  }

  /**
   * The engine keeps the WifiManager of the first context it ran with, an earlier test's
   * application here; the device's results are set on that one.
   */
  static WifiManager engineWifi() throws Exception {
    Field device = IndoorsEngine.class.getDeclaredField("wifiManager");
    device.setAccessible(true);
    return (WifiManager) device.get(IndoorsEngine.getInstance());
  }

  /** Hands Wi-Fi results (keys as BSSIDs) to the engine's device and announces them. */
  public static void engineScan(Context context, String[] keys, int[] rss) throws Exception {
    List<ScanResult> results = new ArrayList<>();
    for (int k = 0; k < keys.length; k++) {
      ScanResult result = new ScanResult();
      result.BSSID = keys[k].replaceAll("(..)(?!$)", "$1:").toLowerCase();
      result.SSID = "survey";
      result.level = rss[k];
      results.add(result);
    }
    shadowOf(engineWifi()).setScanResults(results);
    context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
  }

  /** Leaves no results on the engine's device for the next test. */
  public static void clearEngineScans() throws Exception {
    if (engineWifi() != null) shadowOf(engineWifi()).setScanResults(new ArrayList<>());
  }
}
