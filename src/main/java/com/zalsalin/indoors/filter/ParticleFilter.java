package com.zalsalin.indoors.filter;

import android.util.SparseIntArray;

import com.zalsalin.indoors.candidates.CandidateBuffer;
import com.zalsalin.indoors.candidates.GeoPoint;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.fingerprints.GridPosition;
import com.zalsalin.indoors.fingerprints.RadioMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Particle filter over the trained grid positions of a radio map.
 *
 */
public class ParticleFilter implements PosFilter
{
	private final String						TAG					= "nvz_indoors/" + ParticleFilter.class.getSimpleName();

	private static final double					TOLERANCE			= Math.pow(10.0d, -6);

	private final boolean						logEnabled			= false;

	/**
	 * Reference to the positioning configuration loaded for use here.
	 */
	private PositioningConfig					config;

	private final Random						random				= new Random();

	/**
	 * Current number of particles.
	 */
	public int									particleCount;

	/**
	 * Particle fingerprints
	 */
	public GridPosition[]						fingerprints;

	/**
	 * Particle probabilites.
	 */
	public double[]								weights;

	private double[]							newWeights;

	private int[]								order;

	private boolean								sorted				= false;

	private int									bestIndex;

	/**
	 * Position of each particle.
	 */
	public GeoPoint[]							estimates;

	/**
	 * Extremes of the weighting distribution.
	 */
	public double								maxWeight;
	public double								minWeight;
	public SparseIntArray						indexById;

	private RadioMap							radioMap;
	private RadioMap.LikelihoodResult			result;
	private int[]								workIndices;

	private long								lastTimeMillis		= 0L;

	private int									updateCount			= 0;

	/**
	 * Best estimate
	 */
	private volatile GeoPoint					bestEstimate;

	/**
	 * Spread
	 */
	private volatile double						spread;

	/**
	 * Diagnostics of the last update.
	 */
	private final PosFilter.FilterStats			diagnostics;

	/**
	 * Create a particle filter from a configuration and a radio map.
	 *
	 */
	public ParticleFilter(PositioningConfig config, RadioMap radioMap)
	{
		this.config = config;
		this.radioMap = radioMap;
		this.workIndices = radioMap.newScratchIds();
		this.result = new RadioMap.LikelihoodResult();
		// initFingerprints needs radioMap, and resetWeights needs the arrays that
		// initFingerprints sizes.
		this.initFingerprints();
		this.resetWeights();
		this.diagnostics = new PosFilter.FilterStats();
	}

	/**
	 * Update filter with scan/odometry data (required by PosFilter interface).
	 *
	 */
	@Override
	public void update(CandidateBuffer scan, int stepsTaken, double absHeading, double relHeading)
	{
		// One timestamp serves both the propagation interval and elapsedMs.
		final long now = System.currentTimeMillis();
		boolean hasScan = false;
		double duration = 0.0;

		if(scan != null && scan.count > 0) {
			hasScan = true;
			// The first scan has no earlier time, so nothing is propagated. applyScan then uses
			// the uniform newWeights set by resetWeights, e.g. 0.0025 each for 400 cells.
			if(this.lastTimeMillis > 0) {
				final long interval = now - this.lastTimeMillis;
				// Milliseconds become seconds, so 2500 ms gives 2.5 s.
				duration = interval / 1000.0;
				this.updateWeights(stepsTaken, relHeading, duration);
			}
			// Calls without a scan leave this unchanged, so the next interval spans them too.
			this.lastTimeMillis = now;
		}

		if(hasScan) {
			this.applyScan(scan);
			this.normalize();
			this.updateCount++;

			this.updateEstimate();
		}

		this.diagnostics.elapsedMs = System.currentTimeMillis() - now;
		// This is steps × 0.7 when steps were taken, else seconds × 0.6. For example, 4 steps
		// gives 2.8, and 0 steps over 2 s gives 1.2.
		this.diagnostics.distance = stepsTaken > 0 ? stepsTaken * 0.7 : duration * 0.6;
		// -1 marks a call without a scan.
		this.diagnostics.scanCount = hasScan ? scan.getCount() : -1;
		this.diagnostics.stepCount = stepsTaken;
		// This keeps the caller's buffer itself, so later refills of it show here.
		this.diagnostics.lastScan = scan;
		this.diagnostics.absHeading = absHeading;
		this.diagnostics.relHeading = relHeading;
	}

	/**
	 * Get current diagnostics.
	 *
	 * @return Diagnostics of the last update
	 */
	public PosFilter.FilterStats getDiagnostics()
	{
		return this.diagnostics;
	}

	/**
	 * Get best position estimate.
	 *
	 * @return Estimated geographic coordinate
	 */
	public GeoPoint getBestEstimate()
	{
		return this.bestEstimate;
	}

	/**
	 * Get spread/uncertainty.
	 *
	 * @return Position uncertainty
	 */
	public double getSpread()
	{
		return this.spread;
	}

	/**
	 * Get filter name.
	 *
	 * @return "ParticleFilter"
	 */
	public String getName()
	{
		return ParticleFilter.class.getSimpleName();
	}

	private void initFingerprints()
	{

		this.indexById = new SparseIntArray();
		this.particleCount = this.radioMap.trainedCellCount();
		this.weights = new double[this.particleCount];
		this.newWeights = new double[this.particleCount];
		this.fingerprints = new GridPosition[this.particleCount];
		this.estimates = new GeoPoint[this.particleCount];
		this.order = new int[this.particleCount];
		this.sorted = false;

		for(int i = 0; i < this.particleCount; ++i) {
			this.fingerprints[i] = this.radioMap.trainedCellAt(i);
			this.estimates[i] = this.fingerprints[i].toLatLng();
			// Maps a cell's index to its particle slot.
			this.indexById.put(this.fingerprints[i].index, i);
			this.order[i] = i;
		}
	}

	private void resetWeights()
	{
		double prob = 1.0 / this.particleCount;
		for(int i = 0; i < this.particleCount; i++) {
			this.weights[i] = prob;
			this.newWeights[i] = prob;
			this.order[i] = i;
		}
		// NaN marks "not normalized since the last reset", which updateEstimate checks before using
		// bestIndex.
		this.maxWeight = Double.NaN;
		this.minWeight = Double.NaN;
		this.sorted = false;
	}

	/**
	 * Spreads the weights of the (top) particles to the positions within reach of them.
	 */
	private void updateWeights(final int stepsTaken, final double relHeading, final double seconds)
	{

		double maxDistance = 3.0;

		for(int i = 0; i < this.particleCount; i++) {
			this.newWeights[i] = 0.0;
		}

		int topN = 0;
		// After a sort, only the config.numParticles heaviest particles spread weight. With 50
		// and 400 particles, that is 50 sources. Before the first sort, every particle is a
		// source.
		if(this.sorted && this.config.numParticles > 0) {
			topN = Math.min(this.config.numParticles, this.particleCount);
		}
		else {
			topN = this.particleCount;
		}

		for(int i = 0; i < topN; ++i) {
			int ii = this.order[i];
			for(int j = 0; j < this.particleCount; ++j) {
				if(this.fingerprints[j].distanceTo(this.fingerprints[ii]) <= maxDistance) {
					// A target gains a source's weight only within both 3.0 units and 1.5 units
					// per second. So 1 s reaches 1.5 and 4 s reaches 3.0.
					this.newWeights[j] += this.likelihood(this.fingerprints[j].distanceTo(this.fingerprints[ii]),
							stepsTaken, relHeading, seconds) * this.weights[ii];
				}
			}
		}

	}

	/**
	 * Allows moves of up to 1.5 distance units per elapsed second.
	 */
	private double likelihood(double distance, int steps, double heading, double seconds)
	{
		final double maxDistance = seconds * 1.5;
		return distance <= maxDistance ? 1.0 : 0.0;
	}

	/**
	 * Apply scan similarity to current weights.
	 */
	private void applyScan(CandidateBuffer scan)
	{

		this.radioMap.mapApIndices(scan);

		for(int i = 0; i < this.particleCount; i++) {

			final int ii = this.order[i];

			// Skip 0 probabilities since they aren't needed
			if(this.newWeights[ii] > 0) {
				// Particles with no predicted weight stay at zero and are not scored.
				this.radioMap.computeLikelihood(scan, (byte) 0, this.fingerprints[ii], this.result,
						this.workIndices);
				final double score = this.result.score;
				// The new weight is the scan score times the predicted weight.
				this.weights[ii] = score * this.newWeights[ii];
			}
			else {
				this.weights[ii] = 0.0;
			}

		}
	}

	/**
	 * Normalize weights to sum to 1.0.
	 */
	private void normalize()
	{

		double sum = 0;
		for(int i = 0; i < this.particleCount; i++) {
			sum += this.weights[i];
		}
		// A scan that rules out every particle leaves nothing to normalize, so the filter starts
		// over from uniform weights.
		if(sum == 0.0) {
			this.resetWeights();
			return;
		}
		this.bestIndex = -1;
		this.maxWeight = Double.NEGATIVE_INFINITY;
		this.minWeight = Double.POSITIVE_INFINITY;
		for(int i = 0; i < this.particleCount; i++) {
			this.weights[i] /= sum;
			// A strict > keeps the lowest index among equal maxima.
			if(this.weights[i] > this.maxWeight) {
				this.maxWeight = this.weights[i];
				this.bestIndex = i;
			}
			if(this.weights[i] < this.minWeight) {
				this.minWeight = this.weights[i];
			}
		}

		// Take time to sort
		this.sortIndices(this.weights);

		// Sorted no matter what
		this.sorted = true;

	}

	private void sortIndices(double[] data)
	{
		final IndexComparator indexComparator = new IndexComparator(data);
		final Integer[] order = indexComparator.createIndices();
		// The reversed comparator sorts weights in descending order, so order[0] is the heaviest.
		// The object sort is stable, so ties keep ascending index.
		Arrays.sort(order, Collections.reverseOrder(indexComparator));
		for(int i = 0; i < order.length; i++) {
			this.order[i] = order[i];
		}
		this.sorted = true;
	}

	private void updateEstimate()
	{
		// If no weights have been set since the last reset, then the extremes will be Not a
		// Number (NaN)
		if(Double.isNaN(this.maxWeight)) {
			return;
		}

		this.bestEstimate = this.estimates[this.bestIndex];

		// When all weights are equal, no particle stands out and a fixed spread of 50 is used.
		if(!this.sorted || this.maxWeight <= this.minWeight) {
			this.spread = 50;
			return;
		}

		double distance = 0.0;
		// This starts at 1 to skip the heaviest particle. Because order is descending, the first
		// weight under 10% of the maximum ends the scan (max 0.2 gives a threshold of 0.02).
		for(int i = 1; i < this.particleCount; ++i) {
			final int recordIndex = this.order[i];
			if(this.weights[recordIndex] < this.maxWeight * 0.1) {
				break;
			}
			final double measured = this.fingerprints[this.bestIndex].distanceTo(this.fingerprints[recordIndex]);
			if(measured > distance) {
				distance = measured;
			}
		}

		// The spread is the farthest qualifying particle from the best, but never below 1.0.
		this.spread = Math.max(1.0, distance);
	}

}
