package com.zalsalin.indoors.candidates;

import com.zalsalin.indoors.fingerprints.GeoProjection;

import java.util.List;

/**
 * Geographic and numeric helpers shared by the filters and the radio maps.
 */
public class GeoUtils
{
	/** Mean earth radius in meters, as used by GeoProjection. */
	private static final double	EARTH_RADIUS	= 6371000;

	/** Density of the normal distribution N(mean, sigma²) at x. */
	public static double gaussianPdf(double x, double mean, double sigma)
	{
		final double d = (x - mean) / sigma;
		return Math.exp(-0.5 * d * d) / (sigma * Math.sqrt(2 * Math.PI));
	}

	/** Distance in meters between two coordinates. */
	public static double haversineDistance(double lat1, double lng1, double lat2, double lng2)
	{
		return GeoProjection.haversineMeters(lat1, lng1, lat2, lng2);
	}

	/** Distance in meters between two points. */
	public static double distanceBetween(GeoPoint a, GeoPoint b)
	{
		return haversineDistance(a.lat, a.lng, b.lat, b.lng);
	}

	/** The point {@code meters} away from {@code start} along {@code bearing} (radians, clockwise from north). */
	public static GeoPoint offsetPosition(GeoPoint start, double bearing, double meters)
	{
		final double[] out = new double[2];
		computeDestination(start.lat, start.lng, bearing, meters, out);
		return new GeoPoint(out[0], out[1]);
	}

	/**
	 * Writes {lat, lng} of the point {@code meters} away from (lat, lng) along {@code bearing}
	 * (radians, clockwise from north) into {@code out}.
	 */
	public static void computeDestination(double lat, double lng, double bearing, double meters, double[] out)
	{
		final double delta = meters / EARTH_RADIUS;
		final double phi1 = Math.toRadians(lat);
		final double lambda1 = Math.toRadians(lng);
		final double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta)
				+ Math.cos(phi1) * Math.sin(delta) * Math.cos(bearing));
		final double lambda2 = lambda1 + Math.atan2(Math.sin(bearing) * Math.sin(delta) * Math.cos(phi1),
				Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
		out[0] = Math.toDegrees(phi2);
		out[1] = Math.toDegrees(lambda2);
	}

	/** The angle from b to a in degrees, wrapped to [-180, 180). */
	public static double angleDifference(double a, double b)
	{
		double d = (a - b) % 360.0;
		if(d < -180.0) {
			d += 360.0;
		}
		else if(d >= 180.0) {
			d -= 360.0;
		}
		return d;
	}

	/** The items' strings joined by {@code separator}. */
	public static String join(List<?> items, String separator)
	{
		final StringBuilder out = new StringBuilder();
		for(Object item : items) {
			if(out.length() > 0) {
				out.append(separator);
			}
			out.append(item);
		}
		return out.toString();
	}
}
