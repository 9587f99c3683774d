package com.zalsalin.indoors.candidates;

import com.zalsalin.indoors.fingerprints.averaging.DecayingAverager;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * The recent scans of one source (Wi-Fi or iBeacon), and which of them the filters have used.
 * Scans are combined with the scan filter: its length (max age) and exponent (decay) are
 * config.scanFilterLength and config.scanFilterExp, in seconds.
 */
public class ScanTracker
{
	private static class Entry
	{
		final CandidateBuffer	scan;
		final long				time;
		boolean					used;

		Entry(CandidateBuffer scan, long time)
		{
			this.scan = scan;
			this.time = time;
		}
	}

	private final PositioningConfig	config;
	private final int				capacity;
	private final Deque<Entry>		entries			= new ArrayDeque<Entry>();
	private final CandidateBuffer	usable			= new CandidateBuffer();
	private final CandidateBuffer	current			= new CandidateBuffer();

	public ScanTracker(PositioningConfig config, int capacity)
	{
		this.config = config;
		this.capacity = capacity;
	}

	/** Records the scan vector {@code buff} built from {@code results}. */
	public void onScanResult(Collection<Object> results, CandidateBuffer buff)
	{
		this.entries.addLast(new Entry(buff, System.currentTimeMillis()));
		while(this.entries.size() > this.capacity) {
			this.entries.removeFirst();
		}
	}

	/** A scan arrived that the filters have not used. */
	public boolean hasValidScans()
	{
		for(Entry entry : this.entries) {
			if(!entry.used) {
				return true;
			}
		}
		return false;
	}

	/** The unused scans combined, strongest first. */
	public CandidateBuffer getUsableScans()
	{
		return combine(true, this.usable);
	}

	public void markScansUsed()
	{
		for(Entry entry : this.entries) {
			entry.used = true;
		}
	}

	/** The recent scans combined, used or not, strongest first. */
	public CandidateBuffer getCurrentScans()
	{
		return combine(false, this.current);
	}

	/** Time of the last scan, 0 before any. */
	public long getLastScanTime()
	{
		return this.entries.isEmpty() ? 0L : this.entries.getLast().time;
	}

	private CandidateBuffer combine(boolean unusedOnly, CandidateBuffer out)
	{
		// A decay of 0 or less weighs all scans within the length equally.
		final DecayingAverager averager = new DecayingAverager(this.config.scanFilterLength, this.capacity,
				this.config.scanFilterExp > 0 ? this.config.scanFilterExp : -1);
		for(Entry entry : this.entries) {
			if(!unusedOnly || !entry.used) {
				averager.addScan(entry.scan, entry.time);
			}
		}
		averager.average(out);
		// Insertion sort by decreasing score.
		for(int i = 1; i < out.count; i++) {
			final String name = out.names[i];
			final int score = out.scores[i];
			final int id = out.ids[i];
			int j = i - 1;
			for(; j >= 0 && out.scores[j] < score; j--) {
				out.names[j + 1] = out.names[j];
				out.scores[j + 1] = out.scores[j];
				out.ids[j + 1] = out.ids[j];
			}
			out.names[j + 1] = name;
			out.scores[j + 1] = score;
			out.ids[j + 1] = id;
		}
		return out;
	}
}
