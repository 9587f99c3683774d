/*
 * startWifiScan registers a one-shot receiver for the scan-results broadcast and then starts a
 * scan. When the broadcast arrives, the receiver unregisters itself through resetScan, stores the
 * results for getWifiData and reports to the caller. startBeaconScan feeds parsed iBeacons from
 * the BLE scanner into a list. A main-thread Runnable swaps that list out each period and hands it
 * to the caller until stopBeaconScan. Both paths update the shared counters and push a
 * ScanSnapshot to the ScanCallback after each finished Wi-Fi scan or beacon batch.
 */
package com.talrino.android.zalsalin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;

/**
 * Wi-Fi scans through the WifiManager and iBeacon batches through the BLE scanner, encoded as
 * "KEY,RSSI" entries joined by ';'.
 */
public class WifiScanManager
{
	/**
	 * AltBeacon layout: advertisements whose bytes 2-3 are 0215 match, bytes 4-19, 20-21 and 22-23
	 * become id1, id2 and id3, and byte 24 is the measured power.
	 */
	private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
	/**
	 * Length of one iBeacon batch. getScanPeriod also returns it.
	 */
	private static final long   BEACON_PERIOD_MS = 2000;
	// Codes passed to a Wi-Fi scan's onFailure
	private static final int    WIFI_DISABLED = 1;
	private static final int    WIFI_START_FAILED = 2;

	private final Context       context;
	/**
	 * May be null; notifySnapshot then skips the update.
	 */
	private final ScanCallback  scanCallback;
	private final WifiManager   wifiManager;
	/**
	 * Bound to the main looper, so the batch Runnable, and the counters it writes, run on the main
	 * thread.
	 */
	private final Handler       mainHandler = new Handler(Looper.getMainLooper());
	private boolean             enabled = true;

	// Wi-Fi scan state; results stay until the next scan replaces them.
	private BroadcastReceiver   wifiReceiver = null;
	/**
	 * Callback of the pending Wi-Fi scan; null when none is pending.
	 */
	private ResultCallback<Void, Integer> wifiCallback = null;
	/**
	 * Null until the first scan completes; getWifiData then returns an empty string.
	 */
	private List<android.net.wifi.ScanResult> wifiResults = null;

	// iBeacon scan state
	private android.bluetooth.le.ScanCallback leCallback = null;
	private BluetoothLeScanner  leScanner = null;
	private Runnable            batchRunnable = null;
	/**
	 * Filled by the BLE callback and replaced each period. After stopBeaconScan it is null, so
	 * late scan results are dropped.
	 */
	private List<Beacon>        batch = null;

	// Counters for the ScanSnapshot
	private int  wifiCount, wifiDuration, wifiBeacons, iBeaconCount, iBeaconDuration, iBeaconBeacons;
	/**
	 * 0 means no earlier scan or batch, which makes the next duration 0.
	 */
	private long lastWifiTime, lastBatchTime;

	public interface ScanCallback
	{
		void onScanUpdate(ScanSnapshot snapshot);
	}

	/**
	 * Per kind: scans since the manager was made or enabled, ms between the last two, entries in
	 * the last.
	 */
	public static class ScanSnapshot
	{
		public final int wifiCount, wifiDuration, wifiBeacons, iBeaconCount, iBeaconDuration, iBeaconBeacons;

		ScanSnapshot(int wifiCount, int wifiDuration, int wifiBeacons, int iBeaconCount, int iBeaconDuration, int iBeaconBeacons)
		{
			this.wifiCount = wifiCount;
			this.wifiDuration = wifiDuration;
			this.wifiBeacons = wifiBeacons;
			this.iBeaconCount = iBeaconCount;
			this.iBeaconDuration = iBeaconDuration;
			this.iBeaconBeacons = iBeaconBeacons;
		}
	}

	/**
	 * Each value carries an AccuwareLocationManager code, read through getCode.
	 */
	public enum BeaconAvailability
	{
		AVAILABLE(AccuwareLocationManager.IBEACON_OK),
		NOT_AVAILABLE(AccuwareLocationManager.IBEACON_BTLE_NOT_AVAILABLE),
		DISABLED(AccuwareLocationManager.IBEACON_BT_DISABLED),
		WIFI_DISRUPTION_POSSIBLE(AccuwareLocationManager.IBEACON_BTLE_WIFI_DISRUPTION_POSSIBLE);

		private final int code;

		BeaconAvailability(int code)
		{
			this.code = code;
		}
		public int getCode()
		{
			return code;
		}
	}

	public WifiScanManager(Context context, ScanCallback scanCallback)
	{
		this.context = context;
		this.scanCallback = scanCallback;
		this.wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Disabling stops new Wi-Fi scans; enabling restarts the counts.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (enabled)
		{
			// Zeroing the times makes the first scan after enabling report count 1 and duration 0.
			// A running iBeacon scan keeps going, because only startWifiScan reads the flag.
			wifiCount = wifiDuration = wifiBeacons = iBeaconCount = iBeaconDuration = iBeaconBeacons = 0;
			lastWifiTime = lastBatchTime = 0;
		}
	}

	public void startWifiScan(ResultCallback<Void, Integer> callback)
	{
		if (!enabled)
		{
			// The failure is reported synchronously, before startWifiScan returns.
			callback.onFailure(WIFI_DISABLED);
			return;
		}
		wifiCallback = callback;
		wifiReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				// The callback is taken before resetScan clears the field, so it can still be
				// called below.
				ResultCallback<Void, Integer> done = wifiCallback;
				// Unregistering here makes the receiver fire once per startWifiScan.
				resetScan();
				wifiResults = wifiManager.getScanResults();
				long now = System.currentTimeMillis();
				// Example: a previous scan at 10000 ms and this one at 12500 ms give a
				// wifiDuration of 2500.
				wifiDuration = lastWifiTime == 0 ? 0 : (int)(now - lastWifiTime);
				lastWifiTime = now;
				wifiCount++;
				wifiBeacons = wifiResults == null ? 0 : wifiResults.size();
				// The snapshot goes out before the caller's callback, so listeners already see the
				// new counts.
				notifySnapshot();
				if (done != null)
					done.onSuccess(null);
			}
		};
		// The receiver is registered before startScan, so a fast broadcast is not missed.
		context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		if (!wifiManager.startScan())
		{
			// If the scan could not start, this drops the receiver and callback and reports code
			// 2.
			resetScan();
			callback.onFailure(WIFI_START_FAILED);
		}
	}

	/**
	 * Cancels a pending Wi-Fi scan. The results of the last one are kept.
	 */
	public void resetScan()
	{
		// The null check lets resetScan run repeatedly or with no scan pending.
		if (wifiReceiver != null)
			context.unregisterReceiver(wifiReceiver);
		wifiReceiver = null;
		wifiCallback = null;
	}

	public String getWifiData()
	{
		StringBuilder out = new StringBuilder();
		if (wifiResults != null)
		{
			for (android.net.wifi.ScanResult result : wifiResults)
			{
				if (out.length() != 0)
					out.append(';');
				// Example: BSSID aa:bb:cc:dd:ee:ff at -67 dBm becomes "AABBCCDDEEFF,-67".
				out.append(result.BSSID.replace(":", "").toUpperCase(Locale.US)).append(',').append(result.level);
			}
		}
		return out.toString();
	}

	public void disassociate()
	{
		wifiManager.disconnect();
	}

	public void reassociate()
	{
		wifiManager.reconnect();
	}

	public BeaconAvailability getAvailability()
	{
		// Checks run in this order: BLE feature, adapter, adapter on, then API level 18.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return BeaconAvailability.NOT_AVAILABLE;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return BeaconAvailability.NOT_AVAILABLE;
		if (!adapter.isEnabled())
			return BeaconAvailability.DISABLED;
		// On Android 4.3 BLE scans could disrupt Wi-Fi.
		if (Build.VERSION.SDK_INT == 18)
			return BeaconAvailability.WIFI_DISRUPTION_POSSIBLE;
		return BeaconAvailability.AVAILABLE;
	}

	public long getScanPeriod()
	{
		return BEACON_PERIOD_MS;
	}

	/**
	 * Runs a BLE scan and hands the iBeacons heard to the callback, one new list per scan period.
	 * Returns false when iBeacons are not available.
	 */
	public boolean startBeaconScan(final ResultCallback<Collection<Beacon>, Integer> callback)
	{
		// Only AVAILABLE starts a scan. The other three states, including a possible Wi-Fi
		// disruption, return false.
		if (getAvailability() != BeaconAvailability.AVAILABLE)
			return false;
		final BeaconParser parser = new BeaconParser().setBeaconLayout(IBEACON_LAYOUT);
		batch = new ArrayList<Beacon>();
		leCallback = new android.bluetooth.le.ScanCallback()
		{
			@Override
			public void onScanResult(int callbackType, ScanResult result)
			{
				// null for advertisements that are not iBeacons
				Beacon beacon = parser.fromScanData(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
				if (beacon != null && batch != null)
					batch.add(beacon);
			}
		};
		batchRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The caller keeps the finished list, and new results go into a fresh one.
				List<Beacon> done = batch;
				batch = new ArrayList<Beacon>();
				long now = System.currentTimeMillis();
				iBeaconDuration = lastBatchTime == 0 ? 0 : (int)(now - lastBatchTime);
				lastBatchTime = now;
				iBeaconCount++;
				iBeaconBeacons = done.size();
				notifySnapshot();
				// Posting again before the callback means a callback that calls stopBeaconScan
				// removes this new post.
				mainHandler.postDelayed(this, BEACON_PERIOD_MS);
				callback.onSuccess(done);
			}
		};
		// getAvailability returned AVAILABLE above, so the default adapter is not null here.
		leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		leScanner.startScan(leCallback);
		// The first batch is handed out 2000 ms after the scan starts.
		mainHandler.postDelayed(batchRunnable, BEACON_PERIOD_MS);
		return true;
	}

	public void stopBeaconScan()
	{
		// The null check lets stopBeaconScan run when no scan was started.
		if (leScanner != null)
			leScanner.stopScan(leCallback);
		mainHandler.removeCallbacks(batchRunnable);
		leScanner = null;
		leCallback = null;
		batchRunnable = null;
		batch = null;
	}

	/**
	 * "I" and the first 11 upper-case hex digits of the MD5 of "uuid:major:minor".
	 */
	public String hashBeacon(Beacon beacon) throws NoSuchAlgorithmException
	{
		String ids = beacon.getId1() + ":" + beacon.getId2() + ":" + beacon.getId3();
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// %032x pads the digest to 32 hex digits, so leading zeros survive the substring. The
		// result is "I" plus 11 characters, 12 in all.
		String hex = String.format("%032x", new BigInteger(1, md5.digest(ids.getBytes())));
		return "I" + hex.substring(0, 11).toUpperCase(Locale.US);
	}

	public String encodeBeacons(Collection<Beacon> beacons)
	{
		StringBuilder out = new StringBuilder();
		try
		{
			for (Beacon beacon : beacons)
			{
				if (out.length() != 0)
					out.append(';');
				// Each entry is the hashed key, a comma and the RSSI, for example
				// "I0A1B2C3D4E5,-72".
				out.append(hashBeacon(beacon)).append(',').append(beacon.getRssi());
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform has MD5.
			return "";
		}
		return out.toString();
	}

	private void notifySnapshot()
	{
		if (scanCallback != null)
			scanCallback.onScanUpdate(new ScanSnapshot(wifiCount, wifiDuration, wifiBeacons, iBeaconCount, iBeaconDuration, iBeaconBeacons));
	}
}
