package com.zalsalin.indoors.fingerprints;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * One survey sample: a place and the RSS of each key heard there.
 */
public class Sample {
  public final double lat;
  public final double lng;
  public final Map<String, Double> rssByMac;

  private Sample(double lat, double lng, Map<String, Double> rssByMac) {
    this.lat = lat;
    this.lng = lng;
    this.rssByMac = rssByMac;
  }

  /**
   * Reads {@code {"lat": .., "lng": .., "rss": {"KEY": rssi, ..}}}; null when any part is missing.
   */
  public static Sample fromJson(JSONObject json) {
    if (json == null || !json.has("lat") || !json.has("lng")) {
      return null;
    }
    JSONObject rss = json.optJSONObject("rss");
    double lat = json.optDouble("lat");
    double lng = json.optDouble("lng");
    if (rss == null || Double.isNaN(lat) || Double.isNaN(lng)) {
      return null;
    }
    Map<String, Double> rssByMac = new HashMap<String, Double>();
    for (Iterator<String> keys = rss.keys(); keys.hasNext(); ) {
      String key = keys.next();
      double value = rss.optDouble(key);
      if (!Double.isNaN(value)) {
        rssByMac.put(key, value);
      }
    }
    return new Sample(lat, lng, rssByMac);
  }
}
