package com.zalsalin.indoors;

import com.zalsalin.indoors.candidates.CandidateBuffer;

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
}
