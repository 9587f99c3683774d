package com.zalsalin.indoors.filters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A map filter read from a level's meta data.
 */
public abstract class Filter
{
	/**
	 * Reads {@code {"mode": "include" | "exclude", "points": [[lat, lng], ...]}} into a GeoFilter;
	 * null for anything else.
	 */
	public static Filter parse(JSONObject json)
	{
		if(json == null) {
			return null;
		}
		final GeoFilter.Mode mode;
		final String name = json.optString("mode");
		if("include".equals(name)) {
			mode = GeoFilter.Mode.INCLUDE;
		}
		else if("exclude".equals(name)) {
			mode = GeoFilter.Mode.EXCLUDE;
		}
		else {
			return null;
		}
		final JSONArray points = json.optJSONArray("points");
		if(points == null || points.length() < 3) {
			return null;
		}
		final double[] lats = new double[points.length()];
		final double[] lngs = new double[points.length()];
		for(int i = 0; i < points.length(); i++) {
			final JSONArray point = points.optJSONArray(i);
			if(point == null || point.length() != 2) {
				return null;
			}
			lats[i] = point.optDouble(0);
			lngs[i] = point.optDouble(1);
			if(Double.isNaN(lats[i]) || Double.isNaN(lngs[i])) {
				return null;
			}
		}
		return new GeoFilter(mode, lats, lngs);
	}
}
