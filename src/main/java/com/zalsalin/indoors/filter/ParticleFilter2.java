/*
 * Estimates position with a particle filter whose particles carry a latitude in x, a longitude in
 * y, a heading in degrees and per-particle RSSI and compass offsets. The first non-empty scan
 * seeds particles around radio-map cells that match it; each later update moves them by steps and
 * heading, weighs them against the scan, resamples when a scan arrived and recomputes an estimate.
 * Two particle arrays swap roles at each resample. Slots past particleCount hold particles added
 * by mergeFrom or initialize until the next resample, which draws only particleCount particles
 * from all slots and then clears injectedCount. Caches keyed by grid index, cleared at each
 * weighing, spare repeated nearest-cell and likelihood lookups.
 */
package com.zalsalin.indoors.filter;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zalsalin.indoors.candidates.CandidateBuffer;
import com.zalsalin.indoors.candidates.GeoPoint;
import com.zalsalin.indoors.candidates.GeoUtils;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.fingerprints.FingerprintMatcher;
import com.zalsalin.indoors.fingerprints.GridPosition;
import com.zalsalin.indoors.fingerprints.RadioMap;

import java.util.Random;

public class ParticleFilter2 implements PosFilter {
    public static final String TAG = "nvz_indoors/" + ParticleFilter2.class.getSimpleName();
    /**
     * Source of Gaussian noise; uniform draws use Math.random().
     */
    private final Random random = new Random();

    private final String mode;

    private final RadioMap database;
    private final FingerprintMatcher model;

    /**
     * Reused result holder for computeLikelihood, so weighing does not build a new result per
     * particle.
     */
    private RadioMap.LikelihoodResult scratch;

    private final String motionName;

    private final int particleCount;

    /**
     * The live array; spareParticles receives resampled copies and the two references then swap
     * between primaryBuffer and secondaryBuffer.
     */
    private Particle[] particles;
    private Particle[] spareParticles;
    private final Particle[] primaryBuffer;
    private final Particle[] secondaryBuffer;


    /**
     * Indexed like particles. A weight of 0 marks a particle that predictAuto and the fingerprint
     * weighing skip; resampling resets each drawn slot to 1.
     */
    private final double[] weights;
    private final double[] cumulativeWeights;

    private PositioningConfig config;
    private boolean initialized;
    /**
     * weightSum over totalCount is reported as the mean particle weight in stats.residual.
     */
    private double weightSum;
    private double totalCount;

    /**
     * Steps added by predictGyro and predictAuto since seeding, compared against warmUpSteps.
     */
    private int stepsSinceStart;
    /**
     * Updates with a scan since seeding; 0 triggers heading randomization in gyro and auto modes.
     */
    private int scanCount;

    /**
     * Volatile so threads calling getEstimate or getSpread see the latest values written by
     * update.
     */
    private volatile GeoPoint estimate;
    private volatile double spread;

    private final ParticleFilterDiagnostic stats;

    /**
     * One cache per RSSI_OFFSETS entry, each mapping a nearest-cell grid index to its likelihood
     * for the current scan.
     */
    private SparseArray<Double>[] likelihoodCaches;
    /**
     * Maps a particle's grid index to the index of its nearest mapped cell; distanceCache holds
     * that distance for the same key.
     */
    private SparseIntArray indexCache = new SparseIntArray();
    private SparseArray<Float> distanceCache = new SparseArray();
    private int distanceHits;
    private int distanceMisses;
    private int likelihoodHits;
    private int likelihoodMisses;
    private int[] indexBuffer;
    /**
     * Sized to the radio map's macro cell count and filled by collectCandidates when seeding.
     */
    private int[] resultIds;
    private int[] resultCounts;
    private long lastUpdateTime = 0;
    /**
     * Number of slots after particleCount that hold extra particles; 0 after each resample.
     */
    private int injectedCount;

    public ParticleFilter2(String mode, PositioningConfig config, RadioMap database,
            FingerprintMatcher model) {
        this.mode = mode;
        this.config = config;
        this.database = database;
        this.model = model;
        this.scratch = new RadioMap.LikelihoodResult();
        this.indexBuffer = database.newScratchIds();
        this.resultIds = new int[database.macroCellCount()];
        this.resultCounts = new int[database.macroCellCount()];
        initialized = false;

        // Label copied into stats.mode.
        if (config.headingMode == PositioningConfig.HeadingSource.COMPASS)
            motionName = "Compass";
        else if (config.headingMode == PositioningConfig.HeadingSource.GYRO)
            motionName = "Gyro";
        else if (config.headingMode == PositioningConfig.HeadingSource.AUTO)
            motionName = "Auto";
        else
            motionName = "None";

        // Recovery mode has a fixed 100 slots, so recoveryParticles must not exceed 100. Other
        // modes get twice numParticles, so a merge can append up to particleCount extra
        // particles.
        if (mode.compareToIgnoreCase("recovery") == 0) {
            particleCount = config.recoveryParticles;
            primaryBuffer = new Particle[100];
            secondaryBuffer = new Particle[100];
            weights = new double[100];
            cumulativeWeights = new double[100];
        } else {
            particleCount = config.numParticles;
            primaryBuffer = new Particle[particleCount * 2];
            secondaryBuffer = new Particle[particleCount * 2];
            weights = new double[particleCount * 2];
            cumulativeWeights = new double[particleCount * 2];
        }

        // Both buffers are filled with Particle objects up front so resampling and merging
        // overwrite them in place with copyFrom.
        for (int i = 0; i < primaryBuffer.length; i++) {
            primaryBuffer[i] = new Particle();
            secondaryBuffer[i] = new Particle();
        }
        particles = primaryBuffer;
        spareParticles = secondaryBuffer;

        stats = new ParticleFilterDiagnostic();
        injectedCount = 0;

        likelihoodCaches = new SparseArray[PositioningConfig.RSSI_OFFSETS.length];
        for (int i = 0; i < PositioningConfig.RSSI_OFFSETS.length; i++)
            likelihoodCaches[i] = new SparseArray();
    }

    public String getMode() {
        return this.mode;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Seeds on the first scan with access points, then predicts and weighs on each call;
     * resampling and the one-time heading randomization happen only when a scan is present.
     */
    @Override
    public void update(CandidateBuffer scan, int stepCount, double absHeadingDeg,
            double relHeadingDeg) {

        long begin = System.currentTimeMillis();

        // A null or empty scan still lets particles move and lets the fingerprint weighing drop
        // particles beyond searchRadius.
        final boolean hasScan = scan != null && scan.count > 0;

        // Until a non-empty scan arrives, nothing moves and updateEstimate leaves the estimate
        // null.
        if (!initialized && hasScan) {
            seedParticles(scan);
            initialized = true;
        }

        if (initialized) {
            predict(stepCount, absHeadingDeg, relHeadingDeg);
            weigh(scan);


            if (hasScan) {
                // Systematic resampling is used only with the gyro, while stepsSinceStart is
                // within warmUpSteps. Other cases draw multinomially.
                resample(config.headingMode == PositioningConfig.HeadingSource.GYRO
                        && stepsSinceStart <= config.warmUpSteps);

                // Runs after resample, so it covers the freshly drawn particleCount particles; on
                // later scans headings are carried forward by gyro integration.
                if ((config.headingMode == PositioningConfig.HeadingSource.GYRO
                        || config.headingMode == PositioningConfig.HeadingSource.AUTO)
                        && scanCount == 0) {
                    randomizeHeadings();
                }

                scanCount += 1;
            }
        }

        // Also runs uninitialized, where it clears the estimate; weigh clears initialized when
        // every weight is zero, so the next scan reseeds.
        updateEstimate();


        stats.elapsedMs = System.currentTimeMillis() - begin;
        // Uses the nominal stride without the per-particle noise.
        stats.distance = stepCount * config.strideLength;
        stats.lastScan = scan;
        stats.scanCount = hasScan ? scan.getCount() : 0;
        stats.absHeading = absHeadingDeg;
        stats.relHeading = relHeadingDeg;
        // NaN before the first seeding, since both values start at 0.
        stats.residual = weightSum / totalCount;
        stats.mode = motionName;
        stats.particles = particles;
        stats.poseCount = particleCount;
    }

    /**
     * Sets injectedCount so seeding fills 100 slots, the recovery-mode array size; for example
     * recoveryParticles 40 leaves 60 injected slots.
     */
    public void initialize(CandidateBuffer scan) {
        if (scan != null && scan.count > 0) {
            injectedCount = 100 - particleCount;
            seedParticles(scan);
            initialized = true;
        }
    }

    /**
     * Covers injected slots too, each getting a uniform heading in [0, 360).
     */
    public void randomizeHeadings() {
        for (int i = 0; i < particleCount + injectedCount; i++) {
            particles[i].heading = (float) (Math.random() * 360.0);
        }
    }

    /**
     * Copies the first particles of the recovery filter's live array into free slots after
     * particleCount, capped by space: 50 own particles in a 100-slot array and 80 recovery
     * particles give 50 injected. Weight 1.0 makes them count at the next weighing.
     */
    public void mergeFrom(ParticleFilter2 recoveryFilter) {
        injectedCount =
                Math.min(particles.length - particleCount, recoveryFilter.particleCount);

        for (int i = 0; i < injectedCount; i++) {
            particles[particleCount + i].copyFrom(recoveryFilter.particles[i]);
            weights[particleCount + i] = 1.0;
        }

        initialized = true;
    }

    /**
     * Returns the one diagnostic object that update fills in place.
     */
    public PosFilter.FilterStats getStats() {
        return stats;
    }

    public GeoPoint getEstimate() {
        return estimate;
    }

    public double getSpread() {
        return spread;
    }

    /**
     * Draws each particle from a candidate cell chosen with probability proportional to its count
     * from collectCandidates, then scatters it around a sample of that cell.
     */
    private void seedParticles(CandidateBuffer scan) {
        if (scan == null || scan.count == 0) {
            initialized = false;
            return;
        }

        final long begin = System.currentTimeMillis();
        double[] xy = new double[2];
        GeoPoint center;

        // mapApIndices is applied to a copy, so the caller's buffer is not passed to it.
        CandidateBuffer scanCopy = new CandidateBuffer();
        scanCopy.copyFrom(scan);
        database.mapApIndices(scanCopy);

        int numCells = database.collectCandidates(scanCopy, resultIds, resultCounts);

        // turn per-cell counts into a cumulative distribution
        int countSum = 0;
        // Counts 3, 1, 4 become 3, 4, 8.
        for (int i = 0; i < numCells; i++) {
            countSum += resultCounts[i];
            resultCounts[i] = countSum;
        }

        // With cumulative counts 3, 4, 8, countSum 8 and num 5 step past 3 and 4 and pick cell 2,
        // so a cell is picked in proportion to its count.
        for (int i = 0; i < particleCount + injectedCount; i++) {
            int num = (int) (countSum * Math.random());
            int cellIndex = 0;
            while (num >= resultCounts[cellIndex])
                cellIndex++;


            int cellID = resultIds[cellIndex];

            center = database.randomCellSample(cellID);
            // Scatters the particle at a random bearing, up to seedRadius from a sample of the
            // chosen cell.
            GeoUtils.computeDestination(center.lat, center.lng, Math.random() * 360.0,
                    Math.random() * config.seedRadius, xy);

            particles[i].x = (float) xy[0];
            particles[i].y = (float) xy[1];
            particles[i].heading = (float) (Math.random() * 360.0);
            particles[i].compassOffset = 0;

            // Each particle keeps a random entry of RSSI_OFFSETS, or 0 when autoRssBias is off.
            // Resampling copies it unchanged, so good offsets survive.
            particles[i].rssiOffset = (byte) (config.autoRssBias ? PositioningConfig.RSSI_OFFSETS[(int) (Math
                    .random() * PositioningConfig.RSSI_OFFSETS.length)] : 0);

        // In auto mode about half the particles follow the gyro; the others get a fixed Gaussian
        // compass offset.
        if (config.headingMode == PositioningConfig.HeadingSource.AUTO) {
            particles[i].usesGyro = Math.random() > 0.5;
            if (!particles[i].usesGyro)
                particles[i].compassOffset =
                        (short) Math.round(random.nextGaussian() * config.compassSigma);
        }

        // Every seeded particle starts active with equal weight, so the mean weight below is 1.
        weights[i] = 1.0;
    }

    weightSum = particleCount + injectedCount;
    totalCount = particleCount + injectedCount;
    initialized = true;

    // Restarts the gyro warm-up and the first-scan heading randomization.
    stepsSinceStart = 0;
    scanCount = 0;

    // Clears values left from earlier updates before recording this seeding.
    stats.reset();
    stats.elapsedMs = System.currentTimeMillis() - begin;
    stats.particles = particles;
    stats.poseCount = particleCount;
    stats.mode = motionName;
}

/**
 * Only predictAuto and predictGyro advance stepsSinceStart, and only predictAuto skips zero-weight
 * particles.
 */
private void predict(int stepCount, double absHeadingDeg, double relHeadingDeg) {
    switch (config.headingMode) {
        case COMPASS:
            predictCompass(stepCount, absHeadingDeg);
            break;
        case GYRO:
            predictGyro(stepCount, absHeadingDeg, relHeadingDeg);
            break;
        case AUTO:
            predictAuto(stepCount, absHeadingDeg, relHeadingDeg);
            break;
        case NONE:
            predictNone(stepCount);
            break;
    }
}

private void predictAuto(int stepCount, double absHeadingDeg, double relHeadingDeg) {
    double[] xy = new double[2];
    double stepDist, headingDeg;

    for (int i = 0; i < particleCount + injectedCount; i++) {
        // Dropped particles stay where they are.
        if (weights[i] == 0.0)
            continue;

        // One stride noise draw per particle, scaled by the step count: stride 0.7 plus noise 0.1
        // over 3 steps moves 2.4.
        stepDist =
                stepCount * (config.strideLength + random.nextGaussian() * config.strideLengthSigma);

        if (particles[i].usesGyro) {
            headingDeg =
                    particles[i].heading + relHeadingDeg
                            + random.nextGaussian() * config.gyroSigma;

            // A gyro heading that strays more than 90 degrees from the compass is replaced by a
            // uniform draw within 90 degrees either side of it.
            if (Math.abs(GeoUtils.angleDifference(absHeadingDeg, headingDeg)) > 90.0)
                headingDeg = absHeadingDeg + 2.0 * (Math.random() - 0.5) * 90.0;
        } else {
            // The compound assignment narrows to short, truncating toward zero: an offset of 3
            // plus 2.7 becomes 5.
            particles[i].compassOffset += random.nextGaussian() * config.compassSigma;
            headingDeg = absHeadingDeg + particles[i].compassOffset;
        }
        GeoUtils.computeDestination(particles[i].x, particles[i].y, Math.toRadians(headingDeg),
                stepDist, xy);

        particles[i].x = (float) xy[0];
        particles[i].y = (float) xy[1];
        // The stored heading is what the next gyro step integrates from.
        particles[i].heading = (float) headingDeg;
    }

    stepsSinceStart += stepCount;
}

/**
 * Every particle follows the compass plus noise; its old heading is overwritten and not used.
 */
private void predictCompass(int stepCount, double absHeadingDeg) {
    double[] xy = new double[2];
    double headingDeg;

    for (int i = 0; i < particleCount + injectedCount; i++) {
        double stepDist =
                stepCount * (config.strideLength + random.nextGaussian() * config.strideLengthSigma);

        headingDeg = absHeadingDeg + random.nextGaussian() * config.compassSigma;
        GeoUtils.computeDestination(particles[i].x, particles[i].y, Math.toRadians(headingDeg),
                stepDist, xy);

        particles[i].x = (float) xy[0];
        particles[i].y = (float) xy[1];
        particles[i].heading = (float) headingDeg;
    }
}

private void predictGyro(int stepCount, double absHeadingDeg, double relHeadingDeg) {
    double[] xy = new double[2];
    double stepDist, headingDeg;

    for (int i = 0; i < particleCount + injectedCount; i++) {
        stepDist =
                stepCount * (config.strideLength + random.nextGaussian() * config.strideLengthSigma);

        // During warm-up, the first compassLedShare of the own particles is steered by the
        // compass. For example, 0.2 of 50 gives indices 0 to 9. Injected particles are never in
        // that share.
        if (stepsSinceStart <= config.warmUpSteps
                && i < (int) (config.compassLedShare * particleCount)) {
            headingDeg = absHeadingDeg + random.nextGaussian() * config.compassSigma;
        } else {
            // Integrates the relative turn from the particle's own heading.
            headingDeg =
                    particles[i].heading + relHeadingDeg
                            + random.nextGaussian() * config.gyroSigma;
        }

        GeoUtils.computeDestination(particles[i].x, particles[i].y, Math.toRadians(headingDeg),
                stepDist, xy);

        particles[i].x = (float) xy[0];
        particles[i].y = (float) xy[1];
        particles[i].heading = (float) headingDeg;
    }

    stepsSinceStart += stepCount;
}

/**
 * With no heading source each step goes in a uniform random direction.
 */
private void predictNone(int stepCount) {
    double[] xy = new double[2];
    double stepDist, headingDeg;

    for (int i = 0; i < particleCount + injectedCount; i++) {
        stepDist =
                stepCount * (config.strideLength + random.nextGaussian() * config.strideLengthSigma);

        headingDeg = Math.random() * 360.0;
        GeoUtils.computeDestination(particles[i].x, particles[i].y, Math.toRadians(headingDeg),
                stepDist, xy);

        particles[i].x = (float) xy[0];
        particles[i].y = (float) xy[1];
        particles[i].heading = (float) headingDeg;
    }
}

/**
 * Fingerprint mode multiplies each active weight by a tempered likelihood at the particle's
 * nearest mapped cell, divided by a distance penalty; the other branch overwrites every weight
 * from the model.
 */
private void weigh(CandidateBuffer scan) {
    weightSum = 0.0;

    if (config.positionMethod == PositioningConfig.LocalizationMethod.FINGERPRINTS) {
        final boolean hasScan = scan != null && scan.count > 0;
        double coefficient, denominator;

        float distance;

        // Tempers by the number of access points in the scan.
        coefficient = scaleFor(hasScan ? scan.count : 0);
        // Cached values belong to one scan, so they are cleared before each weighing.
        clearCaches();

        GridPosition src, dst;
        // Reused for every particle; dst is overwritten by each distance lookup.
        src = database.createEmptyCell();
        dst = database.createEmptyCell();

        for (int i = 0; i < particleCount + injectedCount; i++) {
            if (weights[i] == 0.0)
                continue;

            src.setFromLatLng(particles[i].x, particles[i].y);

            distance = cachedDistance(src, dst, indexBuffer);
            boolean isValidCell = database.isValidCell(src);

            // A particle with no reachable mapped cell or too far from one is dropped, with or
            // without a scan.
            if (Double.isNaN(distance) || distance > config.searchRadius)
                weights[i] = 0.0;
            else if (hasScan) {
                final double likelihood =
                        cachedLikelihood(scan, particles[i].rssiOffset, dst, scratch, indexBuffer);
                // Penalty for sitting off the nearest mapped cell. Distances up to 1 are free; a
                // distance of 3 with offMapPenaltyExponent 2 divides by 9.
                denominator = distance <= 1.0 ? 1.0 : Math.pow(distance, config.offMapPenaltyExponent);

                // After a resample weights are 1, so the product equals this update's factor;
                // merged particles also start at 1.
                weights[i] *= Math.pow(likelihood, coefficient) / denominator;

                // A particle whose own cell is not a valid map cell ends with weight zero.
                if (!isValidCell) {
                    weights[i] = 0.0 * weights[i];
                }
            }

            weightSum += weights[i];
        }

        if (weightSum == 0.0)
            initialized = false;
    } else {
        // This branch rescoring every particle, including those with weight 0, and does not
        // multiply by the earlier weight.
        double coefficient = scaleFor(model.countKnown(scan));
        for (int i = 0; i < particleCount + injectedCount; i++) {
            weights[i] =
                    Math.pow(
                            model.likelihood(scan, new GeoPoint(particles[i].x, particles[i].y)),
                            coefficient);
            weightSum += weights[i];
        }
    }

    totalCount = particleCount + injectedCount;
}

private void clearCaches() {
    for (int i = 0; i < PositioningConfig.RSSI_OFFSETS.length; i++)
        likelihoodCaches[i].clear();

    likelihoodHits = 0;
    likelihoodMisses = 0;

    indexCache.clear();
    distanceCache.clear();
    distanceHits = 0;
    distanceMisses = 0;
}

/**
 * A missing key reads as infinity, so a stored distance of infinity counts as a miss and is looked
 * up again.
 */
private float cachedDistance(GridPosition src, GridPosition dst, int[] indexBuffer) {
    float distance = distanceCache.get(src.index, Float.POSITIVE_INFINITY);
    int dstIndex = indexCache.get(src.index, -1);

    if (!Float.isInfinite(distance)) {
        distanceHits += 1;
        // On a hit, dst is pointed at the cached nearest cell without a database search.
        dst.setIndex(dstIndex);
    } else {
        distanceMisses += 1;

        distance = database.findNearestDistance(src, dst, indexBuffer);

        distanceCache.put(src.index, distance);
        indexCache.put(src.index, dst.index);
    }

    return distance;
}

/**
 * Particles that snap to the same nearest cell with the same RSSI offset share one computed
 * likelihood per scan.
 */
private double cachedLikelihood(CandidateBuffer scan, byte offset, GridPosition dst,
                                RadioMap.LikelihoodResult scratch, int[] indexBuffer) {
    // one cache per RSSI offset, offsets are 5 apart
    final int cacheIndex = (offset - PositioningConfig.RSSI_OFFSETS[0]) / 5;
    Double likelihood = likelihoodCaches[cacheIndex].get(dst.index);

    if (likelihood != null) {
        likelihoodHits++;
    } else {
        likelihoodMisses++;

        database.computeLikelihood(scan, offset, dst, scratch, indexBuffer);
        // Read at once, since scratch is overwritten by the next computation.
        likelihood = scratch.score;

        likelihoodCaches[cacheIndex].put(dst.index, likelihood);
    }

    return likelihood;
}

/**
 * Draws particleCount particles from all active slots, injected ones included, by normalized
 * weight.
 */
private void resample(boolean systematic) {
    // Shadows the field of the same name for this method.
    int totalCount = particleCount + injectedCount;

    // Weights 2, 1, 1 with sum 4 give 0.5, 0.75, 1.0.
    cumulativeWeights[0] = weights[0] / weightSum;

    for (int i = 1; i < totalCount; i++) {
        cumulativeWeights[i] = cumulativeWeights[i - 1] + weights[i] / weightSum;
    }
    // Forcing the last entry to 1.0 keeps rounding from letting a draw run past the end.
    cumulativeWeights[totalCount - 1] = 1.0;

    if (systematic)
        resampleSystematic();
    else
        resampleMultinomial();

    // About 30 percent of particles re-draw their heading source and compass offset, so the gyro
    // and compass mix keeps changing.
    if (config.headingMode == PositioningConfig.HeadingSource.AUTO) {
        for (int i = 0; i < totalCount; i++) {
            if (Math.random() > 0.7) {
                particles[i].usesGyro = Math.random() > 0.5;
                if (!particles[i].usesGyro)
                    particles[i].compassOffset =
                            (short) Math.round(random.nextGaussian() * config.compassSigma);
            }
        }
    }

    injectedCount = 0;
}

private void resampleMultinomial() {
    double num;
    int index;

    // Each draw scans from the start: num 0.6 with 0.5, 0.75, 1.0 picks index 1.
    for (int i = 0; i < particleCount; i++) {
        num = Math.random();
        index = 0;

        while (num > cumulativeWeights[index])
            index++;

        // Copies into the spare array so later draws still read the old particles.
        spareParticles[i].copyFrom(particles[index]);
        weights[i] = 1.0;
    }

    Particle[] tmp = particles;
    particles = spareParticles;
    spareParticles = tmp;
}

private void resampleSystematic() {
    // One random offset gives evenly spaced points: 4 particles and offset 0.1 give 0.1, 0.35,
    // 0.6, 0.85, which pick 0, 0, 1, 2 from 0.5, 0.75, 1.0.
    final double rand = Math.random() / particleCount;
    double num;
    int index = 0;

    // The points rise, so index continues from the previous draw instead of restarting at 0.
    for (int i = 0; i < particleCount; i++) {
        num = rand + (double) i / particleCount;
        while (num > cumulativeWeights[index])
            index++;

        spareParticles[i].copyFrom(particles[index]);
        weights[i] = 1.0;
    }

    Particle[] tmp = particles;
    particles = spareParticles;
    spareParticles = tmp;
}

/**
 * Tempering exponent for the likelihood. With temperingExponent near zero and 4 known access
 * points, the likelihood is raised to 0.25. Zero known access points leave it unchanged.
 */
private double scaleFor(int knownCount) {
    // A configured exponent of at least 0.00001 is used as given.
    return knownCount == 0 ? 1.0
            : (config.temperingExponent < 0.00001 ? 1.0 / knownCount : config.temperingExponent);
}

/**
 * Weighted mean of the weighted own particles, moved to the closest of them inside the map
 * filters; injected slots are not counted.
 */
private void updateEstimate() {
    if (initialized) {
        double sumX, sumY, sumWeight, meanX, meanY, distance, maxDistance, minDistance;
        int filledCount, bestIndex;
        bestIndex = -1;
        sumX = 0.0;
        sumY = 0.0;
        sumWeight = 0.0;

        filledCount = 0;
        for (int i = 0; i < particleCount; i++) {
            if (weights[i] > 0.0) {
                sumX += particles[i].x * weights[i];
                sumY += particles[i].y * weights[i];
                sumWeight += weights[i];
                filledCount++;
            }
        }

        // With no weighted particle, the previous estimate and spread are kept.
        if (filledCount == 0)
            return;

        meanX = sumX / sumWeight;
        meanY = sumY / sumWeight;
        estimate = new GeoPoint(meanX, meanY);

        maxDistance = 0.0;
        minDistance = Double.POSITIVE_INFINITY;

        // snap the estimate to the nearest particle that lies inside the filters
        for (int i = 0; i < particleCount; i++) {
            if (weights[i] > 0.0) {
                distance = GeoUtils.haversineDistance(estimate.lat, estimate.lng,
                        particles[i].x, particles[i].y);

                if (distance > maxDistance)
                    maxDistance = distance;

                if (distance < minDistance
                        && database.isInsideFilters(particles[i].x, particles[i].y)) {
                    minDistance = distance;
                    bestIndex = i;
                }
            }
        }
        // If no weighted particle lies inside the filters, the mean is kept.
        if (bestIndex != -1)
            estimate = new GeoPoint(particles[bestIndex].x, particles[bestIndex].y);

        // Distance from the mean to the farthest weighted particle.
        spread = maxDistance;
    } else {
        estimate = null;
        spread = Double.POSITIVE_INFINITY;
    }
}

/**
 * One hypothesis: position, heading in degrees, and the RSSI and compass offsets and heading
 * source it keeps through resampling.
 */
public static class Particle {
    public volatile float x;
    public volatile float y;

    public volatile float heading;


    public volatile byte rssiOffset;
    public volatile short compassOffset;
    public volatile boolean usesGyro;

    /**
     * Copies all six fields, so a resampled particle keeps its sensor settings.
     */
    public void copyFrom(Particle src) {
        x = src.x;
        y = src.y;
        heading = src.heading;
        rssiOffset = src.rssiOffset;
        usesGyro = src.usesGyro;
        compassOffset = src.compassOffset;
    }

    @Override
    public String toString() {
        // The heading is truncated to whole degrees for display.
        return String.format("%.6f, %.6f, %d deg", Float.valueOf(x), Float.valueOf(y),
                Integer.valueOf((int) heading));
    }
}
}
