package com.zalsalin.indoors.filters;

/**
 * A polygon that includes or excludes the places inside it.
 */
public class GeoFilter extends Filter
{
	public enum Mode
	{
		INCLUDE, EXCLUDE
	}

	public final Mode		mode;
	private final double[]	lats;
	private final double[]	lngs;

	GeoFilter(Mode mode, double[] lats, double[] lngs)
	{
		this.mode = mode;
		this.lats = lats;
		this.lngs = lngs;
	}

	/** Whether (lat, lng) lies inside the polygon (even-odd rule). */
	public boolean contains(double lat, double lng)
	{
		boolean inside = false;
		for(int i = 0, j = this.lats.length - 1; i < this.lats.length; j = i++) {
			if((this.lngs[i] > lng) != (this.lngs[j] > lng)
					&& lat < this.lats[i] + (lng - this.lngs[i]) * (this.lats[j] - this.lats[i]) / (this.lngs[j] - this.lngs[i])) {
				inside = !inside;
			}
		}
		return inside;
	}
}
