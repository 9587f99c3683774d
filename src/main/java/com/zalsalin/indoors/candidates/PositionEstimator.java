package com.zalsalin.indoors.candidates;

import com.zalsalin.indoors.fingerprints.RadioMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Level selector: scores each level's radio map on the current scans and decides for the best.
 */
public class PositionEstimator
{
	/** No level decided, or none knows a key of the scan. */
	private static final int			NO_LEVEL	= Integer.MIN_VALUE;
	/** The smallest per-key density of RadioMap.logScore. */
	private static final double			PDF_FLOOR	= .001;

	private final PositioningConfig		config;
	private final Map<Integer, RadioMap>	levels;
	private final Map<Integer, Double>	scores		= new HashMap<Integer, Double>();
	private final CandidateBuffer		scan		= new CandidateBuffer();
	private boolean						decided;
	private int							bestId;

	public PositionEstimator(PositioningConfig config, Map<Integer, RadioMap> levels)
	{
		this.config = config;
		this.levels = levels;
		reset();
	}

	/**
	 * Scores the levels on the current scans of both trackers. Returns 1 when this reaches a decision
	 * that differs from the last one (or is the first), else 0. No decision is made before any scan.
	 */
	public int estimate(int steps, ScanTracker internalTracker, ScanTracker externalTracker)
	{
		if(internalTracker.getLastScanTime() == 0L && externalTracker.getLastScanTime() == 0L) {
			return 0;
		}
		CandidateBuffer.merge(internalTracker.getCurrentScans(), externalTracker.getCurrentScans(), this.scan,
				this.config.minScanKeys);

		this.scores.clear();
		int best = NO_LEVEL;
		double bestScore = Double.NEGATIVE_INFINITY;
		for(Map.Entry<Integer, RadioMap> level : this.levels.entrySet()) {
			final Map<String, Integer> known = level.getValue().getApIndexView();
			final boolean[] used = new boolean[this.scan.count];
			int knownCount = 0, usedCount = 0;
			for(int k = 0; k < this.scan.count; k++) {
				final boolean knows = known.containsKey(this.scan.names[k]);
				// Keys the level lacks count against it (at -100 dBm) only when penalized.
				used[k] = knows || this.config.penalizeMissingApsInScans;
				knownCount += knows ? 1 : 0;
				usedCount += used[k] ? 1 : 0;
			}
			if(knownCount == 0) {
				continue;
			}
			// The log-likelihood against logScore's floor, so each used key adds its evidence and
			// a level is not favoured for knowing fewer keys.
			final double score = level.getValue().logScore(0, this.scan, used) - usedCount * Math.log(PDF_FLOOR);
			this.scores.put(level.getKey(), score);
			if(score > bestScore) {
				bestScore = score;
				best = level.getKey();
			}
		}

		final boolean changed = !this.decided || best != this.bestId;
		this.decided = true;
		this.bestId = best;
		return changed ? 1 : 0;
	}

	/** The decided level, or Integer.MIN_VALUE. */
	public int getBestId()
	{
		return this.bestId;
	}

	/** Level to score of the last estimate. */
	public Map<Integer, Double> getScores()
	{
		return this.scores;
	}

	public void reset()
	{
		this.decided = false;
		this.bestId = NO_LEVEL;
		this.scores.clear();
	}
}
