package com.zalsalin.indoors.candidates;

import java.util.List;

/**
 * Reusable fixed-size buffer of scan candidates. Instead of allocating new lists, the arrays are filled in place and
 * `count` tells how many entries are valid.
 */
public class CandidateBuffer
{
	private static final String		TAG					= "nvz_indoors/" + CandidateBuffer.class.getSimpleName();

	/**
	 * Max candidates we store per scan.
	 */
	public static int				MAX_CANDIDATES		= 200;

	/**
	 * Margin by which a score of the first buffer must beat the second's to be taken first during merges.
	 */
	public static int				MERGE_TOLERANCE		= 25;

	/** Number of valid candidates in this buffer. */
	public volatile int				count;

	/**
	 * Candidate names.
	 */
	public String[]					names				= new String[MAX_CANDIDATES];

	/**
	 * Candidate scores.
	 */
	public int[]					scores				= new int[MAX_CANDIDATES];

	/**
	 * Candidate ids, or -1 when unknown.
	 */
	public int[]					ids					= new int[MAX_CANDIDATES];

	public CandidateBuffer()
	{
		this.count = 0;
	}

	/**
	 * Load up to limit candidate names and scores; ids are set to -1.
	 */
	public void load(List<String> names, List<Integer> scores, int limit)
	{
		// n is capped at MAX_CANDIDATES, so a limit of 250 loads 200. Both lists need at least n
		// entries. Slots past n keep old values, but count hides them.
		final int n = Math.min(MAX_CANDIDATES, limit);
		for(int i = 0; i < n; i++) {
			this.names[i] = names.get(i);
			this.scores[i] = scores.get(i);
			this.ids[i] = -1;
		}
		// count is written after the arrays, so a reader that sees the new volatile count also
		// sees the filled slots.
		this.count = n;
	}

	/**
	 * Copies another buffer into this one.
	 */
	public void copyFrom(CandidateBuffer other)
	{
		for(int i = 0; i < other.count; i++) {
			this.names[i] = other.names[i];
			this.scores[i] = other.scores[i];
			this.ids[i] = other.ids[i];
		}
		this.count = other.count;
	}

	/**
	 * Merge two candidate buffers. Allocation-free (uses out buffer).
	 */
	public static void merge(CandidateBuffer a, CandidateBuffer b, CandidateBuffer out, int max)
	{
		// This is reset first so that the early return leaves out empty. out must not be a or b:
		// this write would zero that input's count.
		out.count = 0;
		int ia = 0, ib = 0;
		// A null buffer counts as empty.
		final int ca = a != null ? a.count : 0;
		final int cb = b != null ? b.count : 0;

		if(ca == 0 && cb == 0) {
			return;
		}

		int n = 0;
		// n < MAX_CANDIDATES keeps writes within out's arrays.
		while(n < max && n < MAX_CANDIDATES && (ia < ca || ib < cb)) {
			final int sa = ia < ca ? a.scores[ia] : Integer.MIN_VALUE;
			final int sb = ib < cb ? b.scores[ib] : Integer.MIN_VALUE;

			// a wins only by more than MERGE_TOLERANCE, otherwise b goes first. For example, a=80
			// and b=60 takes b, while a=90 and b=60 takes a.
			if(sa > sb + MERGE_TOLERANCE) {
				out.names[n] = a.names[ia];
				out.scores[n] = a.scores[ia];
				out.ids[n] = a.ids[ia];
				ia++;
			}
			else {
				out.names[n] = b.names[ib];
				out.scores[n] = b.scores[ib];
				out.ids[n] = b.ids[ib];
				ib++;
			}
			n++;
		}
		out.count = n;
	}

	/**
	 * Clear buffer for reuse.
	 */
	public void clear()
	{
		// Only count is reset. The array slots keep their old entries until they are overwritten.
		this.count = 0;
	}

	/**
	 * Convenience accessor.
	 */
	public int getCount()
	{
		return this.count;
	}
}
