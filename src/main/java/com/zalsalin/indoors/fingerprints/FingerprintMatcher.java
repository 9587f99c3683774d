package com.zalsalin.indoors.fingerprints;

import com.zalsalin.indoors.candidates.CandidateBuffer;
import com.zalsalin.indoors.candidates.GeoPoint;
import com.zalsalin.indoors.candidates.GeoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Scores the likelihood of a given location based on
 * the RSSI expected from known reference points.
 */
public class FingerprintMatcher {

	/** Log tag. */
	private static final String TAG = "nvz_indoors/" + FingerprintMatcher.class.getSimpleName();

	private Map<String, Double> referenceRssi = new HashMap<String, Double>();
	private Map<String, GeoPoint> referencePoints = new HashMap<String, GeoPoint>();

	/**
	 * Compute and return the likelihood that a given scan was taken at {@code location}.
	 * Pass the scan to {@link #countKnown(CandidateBuffer)} to check for known identifiers first.
	 *
	 * @return the product of the Gaussian densities of all scanned values
	 *      whose expected RSSI is known.
	 */
	public double likelihood(CandidateBuffer scan, GeoPoint location) {
		// Identifiers without a reference point add no factor, so a scan with none known yields 1.
		// Products are only comparable across locations for the same scan.
		double pdfProduct = 1;

		for (int i = 0, len = scan.count; i < len; i++) {
			double actualRssi = scan.scores[i];
			double expectedRssi = expectedRssi(scan.names[i], location);

			if (!Double.isNaN(expectedRssi)) {
				pdfProduct *= GeoUtils.gaussianPdf(actualRssi, expectedRssi, 4);
			}
		}

		return pdfProduct;
	}

	/** Counts the identifiers of a given scan that have a reference RSSI. */
	public int countKnown(CandidateBuffer scan) {
		int num = 0;

		for (String name: scan.names) {
			if (referenceRssi.get(name) != null) {
				num++;
			}
		}

		return num;
	}

	private double expectedRssi(String bssid, GeoPoint location) {
		GeoPoint referencePos;

		// NaN marks an identifier without a reference point, and likelihood skips it.
		if ((referencePos = referencePoints.get(bssid)) == null) {
			return Double.NaN;
		}

		double d = GeoUtils.distanceBetween(referencePos, location);

		// The log-distance model gives -45 at 1 m, -70 at 10 m and -95 at 100 m.
		return -45 + -25 * Math.log10(d);
	}
}
