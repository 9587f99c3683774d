/*
 * Extends the per-update filter stats with a residual error, a particle array and a pose count,
 * and resets these to NaN, null and zero along with the inherited fields.
 */
package com.zalsalin.indoors.filter;

import java.util.Locale;

/**
 * Diagnostic for particle filtering.
 */
public class ParticleFilterDiagnostic extends PosFilter.FilterStats
{

	/**
	 * Residual error.
	 */
	public volatile double					residual		= Double.NaN;

	/**
	 * Particles of the filter.
	 */
	public volatile ParticleFilter2.Particle[]	particles		= null;
	/**
	 * Number of poses.
	 */
	public volatile int						poseCount		= 0;

	@Override
	public void reset()
	{
		super.reset();
		this.residual = Double.NaN;
		this.particles = null;
		this.poseCount = 0;
	}

	@Override
	public String toString()
	{
		// Only the pose count and elapsed milliseconds appear here; Locale.US keeps the number
		// format the same on any device locale.
		return String.format(Locale.US, "ParticleFilterDiagnostic, numPoses %d, duration %d",
				this.poseCount, this.elapsedMs);
	}
}
