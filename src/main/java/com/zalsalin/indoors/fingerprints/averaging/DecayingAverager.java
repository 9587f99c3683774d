package com.zalsalin.indoors.fingerprints.averaging;

import com.zalsalin.indoors.candidates.CandidateBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class DecayingAverager
{

    /** Log tag. */
    public static final String TAG = "nvz_indoors/" + DecayingAverager.class.getSimpleName();

    /** Container for a scan, weight and timestamp. */
    private static class Sample
    {
        public final CandidateBuffer scan;
        public final double weight;
        public final long timestamp;

        public Sample(CandidateBuffer sc, double w, long t)
        {
            scan = sc;
            weight = w;
            timestamp = t;
        }

        @Override
        public String toString()
        {
            return scan.toString();
        }
    }

    private final int maxSamples;
    private final long maxAgeMillis;

    private final Queue<Sample> samples;

    /** Most recently added sample; cleared once it is older than the maximum age. */
    private volatile Sample latest;

    /** When set, samples are not aged out and all weigh the same. */
    private volatile boolean paused;
    /** Decay of weights in milliseconds. */
    private volatile double decayMillis;

    /**
     * Creates a new averager that combines multiple samples and weights them
     * based on their age. The newest samples have the highest weight.
     *
     * @param maxAgeSeconds Age in seconds at which samples will be dropped.
     * @param maxSamplesIn Defines the maximum samples maintained at any time.
     * @param decaySeconds Decay in seconds defines the weight functions decay,
     *		  in other words how quickly an older sample will lose weight.
     *        Set to -1 to always weight samples equally.
     */
    public DecayingAverager(double maxAgeSeconds, int maxSamplesIn, double decaySeconds)
    {
        // Fractional seconds are kept: 2.5 gives 2500 ms.
        maxAgeMillis = (long) (maxAgeSeconds * 1000);
        maxSamples = maxSamplesIn;
        samples = new LinkedList<DecayingAverager.Sample>();
        paused = false;
        // A negative value such as -1 s becomes -1000 ms, which weight() treats as equal
        // weighting.
        decayMillis = decaySeconds * 1000;
    }

    /** Averages the scores of all samples per name and loads the result into {@code out}. */
    public CandidateBuffer average(CandidateBuffer out)
    {
        Map<String, List<Double>> scoreMap = new HashMap<String, List<Double>>();
        Map<String, List<Long>> timeMap = new HashMap<String, List<Long>>();
        Map<String, Long> latestMap = new HashMap<String, Long>();

        for (Sample s : samples)
        {
            for (int i = 0, len = s.scan.count; i < len; i++)
            {
                String n = s.scan.names[i];
                double v = s.scan.scores[i];

                if (scoreMap.containsKey(n))
                {
                    scoreMap.get(n).add(v);
                    timeMap.get(n).add(s.timestamp);

                    // Timestamps passed to addScan need not increase, so the newest time per name is
                    // tracked rather than taken from the last sample.
                    if (s.timestamp > latestMap.get(n))
                    {
                        latestMap.put(n, s.timestamp);
                    }
                }
                else
                {
                    List<Double> sl = new ArrayList<Double>();
                    sl.add(v);
                    scoreMap.put(n, sl);
                    List<Long> tl = new ArrayList<Long>();
                    tl.add(s.timestamp);
                    timeMap.put(n, tl);
                    latestMap.put(n, s.timestamp);
                }
            }
        }

        List<String> matchedNames = new ArrayList<String>();
        List<Integer> averagedScores = new ArrayList<Integer>();

        // HashMap iteration order is unspecified, so names land in out in no fixed order. With no
        // samples, out is loaded with zero entries.
        for (String k : scoreMap.keySet())
        {
            List<Double> scores = scoreMap.get(k);
            List<Long> timestamps = timeMap.get(k);
            Long newest = latestMap.get(k);

            double sum = 0;
            double nSum = 0;

            for (int ii = 0; ii < scores.size(); ii++)
            {
                // Weights are relative to the newest sample of this name, not to now. With a 10 s
                // decay, a score 10 s older weighs about 0.37.
                double w = weight(newest, timestamps.get(ii));
                sum += scores.get(ii) * w;
                nSum += w;
            }

            if (nSum > 0)
            {
                matchedNames.add(k);
                averagedScores.add((int) Math.round(sum / nSum));
            }
        }

        out.load(matchedNames, averagedScores, matchedNames.size());
        return out;
    }

    /** Adds a candidate buffer for averaging using the current time. */
    public void addScan(CandidateBuffer scan)
    {
        addScan(scan, System.currentTimeMillis());
    }

    /** Adds a candidate buffer for averaging using the given timestamp. */
    public void addScan(CandidateBuffer scan, long t)
    {
        // Every sample starts at weight 1. Trimming is measured from this sample's timestamp, not
        // from the clock.
        Sample s = new Sample(scan, 1d, t);
        samples.add(s);
        latest = s;
        trim(s.timestamp);
    }

    private void trim(long now)
    {
        // The sample cap applies even while paused, and the oldest entries go first.
        while (samples.size() > maxSamples)
        {
            samples.remove();
        }

        if (paused)
        {
            return;
        }

        Sample s;

        // Only the head is examined, so an expired sample behind a younger one stays until it
        // reaches the head.
        while ((s = samples.peek()) != null && now - s.timestamp > maxAgeMillis)
        {
            samples.remove();
        }

        if (latest != null && now - latest.timestamp > maxAgeMillis)
        {
            latest = null;
        }
    }

    /** Exponentially decaying weight of a sample taken at {@code sampleTime} relative to the newest time {@code newest}. */
    private double weight(long newest, long sampleTime)
    {
        long diff;

        if (paused || decayMillis < 0 || (diff = (newest - sampleTime)) < 0)
        {
            return 1.0d;
        }

        // diff is long and decayMillis is double, so this is floating-point division. diff 5000
        // with a 5000 ms decay gives e^-1, about 0.37.
        return Math.exp(-diff / decayMillis);
    }
}
