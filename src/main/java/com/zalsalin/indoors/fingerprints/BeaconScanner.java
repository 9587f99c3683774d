package com.zalsalin.indoors.fingerprints;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

/**
 * Abstract beacon scanner.
 */
public abstract class BeaconScanner {
    /** Callback interface for asynchronous operations. */
    public interface ScanResultCallback<Result> {
        /** Called when an asynchronous operation results a value. */
        public void onResult(Result res);
    }

    /** Return the period between scans. */
    public abstract long getScanPeriod();

    /** Stop the scan this scanner started; return true if one was running. */
    public abstract boolean stopScan();

    /** Return the key used to identify the given beacon. */
    public abstract String beaconKey(Beacon beacon);

    /**
     * Start a new scan and report all results to {@code cb}.
     */
    public abstract boolean startScan(ScanResultCallback<Collection<Beacon>> cb);
}
