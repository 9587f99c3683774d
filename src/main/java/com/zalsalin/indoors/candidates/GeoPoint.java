/*
 * A latitude-longitude pair fixed at construction. toString prints both with six decimals, e.g.
 * (47.376900, 8.541700).
 */
package com.zalsalin.indoors.candidates;

/**
 * Immutable geographic coordinate in degrees.
 */
public class GeoPoint
{
	public final double	lat;
	public final double	lng;

	public GeoPoint(double lat, double lng)
	{
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public String toString()
	{
		return String.format("(%.6f, %.6f)", this.lat, this.lng);
	}
}
