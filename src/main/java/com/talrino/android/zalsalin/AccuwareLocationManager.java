/*
 * Delivers indoor positions to an Android LocationListener through one of two providers, tracking
 * or navigation. Under tracking, a LocationTracker repeats a cycle: it scans Wi-Fi and/or beacons
 * through the shared WifiScanManager, sends the joined fingerprint to a remote resolver through
 * the API client, and can refine the result with a camera tracking request. It then posts a
 * Location or a status bundle through a weakly referenced Handler and schedules the next scan.
 * Under navigation, it configures the IndoorsEngine singleton with a beacon source and a built
 * PositioningConfig, and relays the engine's locations and state changes. init must run before
 * requestLocationUpdates. Counters and last-position fields live on the outer singleton, are
 * written by the tracker, and are reported to an optional add-on.
 */
package com.talrino.android.zalsalin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.zalsalin.indoors.IndoorsEngine;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.candidates.SiteIdentifier;
import com.zalsalin.indoors.filter.PosFilter;
import com.zalsalin.indoors.fingerprints.BeaconScanner;
import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton that holds the settings, the shared scanner, the API client and the
 * statistics, and at most one active LocationTracker at a time.
 */
@SuppressWarnings("unused")
public class AccuwareLocationManager
{
	// Private variables
	private Context                context             = null;
	/**
	 * The active tracker, or null when no updates are requested; requestLocationUpdates stops any
	 * previous one before creating a new one.
	 */
	private LocationTracker        tracker             = null;
	/**
	 * Created in init and kept disabled until startTracking enables it; it serves tracking scans
	 * and also backs navFingerprintProvider.
	 */
	private WifiScanManager        wifiScanner         = null;
	/**
	 * The beacon source handed to the engine in navigation mode; it forwards to wifiScanner's
	 * beacon scan.
	 */
	private IndoorsFingerprintSource navFingerprintProvider     = null;

	// Used for scheduling location updates
	private Runnable               pendingRunnable     = null;
	/**
	 * Holds the pending delayed scan. dispatchUpdate removes pendingRunnable from it and replaces
	 * it with a Handler bound to the calling thread's Looper, and stopScanning sets it to null. At
	 * most one scheduled scan is therefore outstanding.
	 */
	private Handler                handler             = new Handler();

	/**
	 * Used both to resolve fingerprints and, through TrackingRequester, for camera requests.
	 */
	private ZalsalinApiClient  apiClient           = null;

	// Debug log start time and scan scheduling
	private long                   startTime           = 0;
	/**
	 * Wall-clock start of the latest scan cycle; 0 tells dispatchUpdate that no scan has run since
	 * startTracking.
	 */
	private long                   lastScanStartTime   = 0;
	/**
	 * Scan period in milliseconds, derived in startTracking from the settings' period in seconds.
	 */
	private long                   updatePeriodMs      = 0;

	// Parsed values
	private List<Integer>          levelIds            = null;
	/**
	 * The last resolved tracking position, its source and its time. requestUpdate re-sends them in
	 * tracking mode without a new scan.
	 */
	private IndoorsEngine.IndoorsLocation lastPosition        = null;
	private String                 lastSource	        = null;
	private long                   lastPositionTime    = 0;

	// Other
	private String       			deviceId            = null;
	/**
	 * Guards scannedBeacons, which the beacon callback fills while fetchAndReportPosition drains
	 * it and stopScanning discards it.
	 */
	private Object                 beaconsLock         = new Object();
	/**
	 * Built once per navigation start and reused by resume and by the engine's READY state.
	 */
	private PositioningConfig      indoorsParams       = null;

	/**
	 * Statistics reported through notifyDebugStats; resetCounters zeroes all of them at every
	 * start.
	 */
	private int                    wifiScanDuration    ;
	private int                    wifiScanCount       ;
	private int                    wifiScanBeacons     ;
	private int                    iBeaconScanDuration ;
	private int                    iBeaconScanCount    ;
	private int                    iBeaconScanBeacons  ;
	private int                    locationUpdateDuration;
	private int                    locationUpdateCount;
	private int                    locationUpdateFailCount;
	private long                   lastScanDuration;
	private long                   lastFixDuration;
	private long                   smoothedUpdateDuration;

	private int                    cameraAttempts;
	private int                    cameraSuccesses;
	private int                    cameraFailures;
    /**
     * Default stride length handed to the engine when the add-on gives no strideLength tweak.
     */
    private static final double      DEVICE_STEP_LENGTH = 0.700;

	/**
	 * Provider names are compared case-insensitively everywhere, so "INDOORS_TRACKING" selects
	 * tracking too.
	 */
	public static final String     INDOORS_PROVIDER_TRACKING       = "indoors_tracking";
	public static final String     INDOORS_PROVIDER_NAVIGATION     = "indoors_navigation";

	private SiteIdentifier         indoorsRequest = null;
	private AccuwareIndoorsSettings indoorsSettings = null;

	/**
	 * Tracking error codes, sent as the errorState extra of a LOCATION_OUT_OF_SERVICE status.
	 */
	public static final int TRACKING_ERROR_SCAN                    = 100;
	public static final int TRACKING_ERROR_NETWORK                 = 101;
	public static final int TRACKING_ERROR_CANNOT_RESOLVE          = 102;
	public static final int TRACKING_ERROR_SERVER_ERROR            = 103;
	public static final int TRACKING_ERROR_LOCATION_UNAVAILABLE    = 104;

	public static final int V2_ERROR_NETWORK                       = 0;

	/**
	 * Navigation error codes, carried in the same errorState extra as the tracking codes.
	 */
	public static final int NAVIGATION_ERROR_NETWORK               = 0;
	public static final int NAVIGATION_ERROR_ACCOUNT               = 1;
	public static final int NAVIGATION_MISSING_TRAINING            = 2;
	public static final int NAVIGATION_LEVEL_NOT_FOUND             = 3;
	public static final int NAVIGATION_INVALID_REQUEST             = 4;
	public static final int NAVIGATION_INVALID_JSON_DATA           = 5;

	/**
	 * Chosen in sendPosition from the engine's state flags when no usable navigation position
	 * exists.
	 */
	public static final int NAVIGATION_LOCATION_UNAVAILABLE        = 20;
	public static final int NAVIGATION_SCANNING_TIMEOUT            = 21;
	public static final int NAVIGATION_OUTSIDE_TRAINED_AREA        = 22;
	public static final int NAVIGATION_OUTSIDE_AND_TIMEOUT         = 23;

	/**
	 * Status values passed as the status argument of onStatusChanged.
	 */
	public static final int LOCATION_OUT_OF_SERVICE                = 0;
	public static final int LOCATION_AVAILABLE                     = 2;
	public static final int LOCATION_PAUSED                        = 3;

	public static final String LOCATION_SOURCE_N3                   = "n3";
	public static final String LOCATION_SOURCE_V2                   = "v2";
	public static final String LOCATION_SOURCE_ITS                  = "its";

	/**
	 * Keys for Location extras and for status bundles, which also carry a nested extras bundle
	 * with the error state and text.
	 */
	public static final String BUNDLE_INFO_SITE_ID                  = "siteID";
	public static final String BUNDLE_INFO_LEVEL_ID                 = "levelID";
	public static final String BUNDLE_INFO_SOURCE                   = "source";
	public static final String BUNDLE_INFO_PROVIDER                 = "provider";
	public static final String BUNDLE_INFO_STATUS                   = "status";
	public static final String BUNDLE_EXTRAS                        = "extras";
	public static final String BUNDLE_EXTRAS_ERROR_STATE            = "errorState";
	public static final String BUNDLE_EXTRAS_ERROR_TEXT             = "errorText";

	/**
	 * Keys of the map that notifyDebugStats hands to the add-on.
	 */
	public static final String STAT_L_UPDATE_COUNT                  = "luc";
	public static final String STAT_L_UPDATE_DURATION               = "lud";
	public static final String STAT_L_UPDATE_FAIL                   = "luf";
	public static final String STAT_W_SCAN_COUNT                    = "wsc";
	public static final String STAT_W_SCAN_NR_BEACONS               = "wsn";
	public static final String STAT_W_SCAN_DURATION                 = "wsd";
	public static final String STAT_I_SCAN_COUNT                    = "isc";
	public static final String STAT_I_SCAN_NR_BEACONS               = "isn";
	public static final String STAT_I_SCAN_DURATION                 = "isd";
	public static final String STAT_C_ATTEMPTS                      = "csa";
	public static final String STAT_C_ATTEMPTS_OK                   = "cso";
	public static final String STAT_C_ATTEMPTS_NOT_OK               = "csn";

	/**
	 * Keys read by buildIndoorsParams. posFilterType and numParticles must hold Integer values,
	 * the penalize and autoRssBias keys Boolean, and the others Double; any other type fails with
	 * a ClassCastException at the cast.
	 */
	public static final String TWEAK_POSFILTERTYPE                  = "posFilterType";
	public static final String TWEAK_NUMPARTICLES                   = "numParticles";
	public static final String TWEAK_PENELIZEMISSINGAPSINFPS        = "penalizeMissingApsInFps";
	public static final String TWEAK_PENELIZEMISSINGAPSINSCANS      = "penalizeMissingApsInScans";
	public static final String TWEAK_SCANFILTEREXP                  = "scanFilterExp";
	public static final String TWEAK_SCANFILTERLENGTH               = "scanFilterLength";
	public static final String TWEAK_AUTORSSBIAS                    = "autoRssBias";
	public static final String TWEAK_FPSMOOTHERRADIUS               = "fpSmootherRadius";
	public static final String TWEAK_STRIDELENGTH                   = "strideLength";

	public static final int IBEACON_BTLE_WIFI_DISRUPTION_POSSIBLE  = -4;
	public static final int IBEACON_BT_DISABLED                     = -2;
	public static final int IBEACON_BTLE_NOT_AVAILABLE              = -1;
	public static final int IBEACON_OK                              = 0;

	/**
	 * Set by startTracking and cleared by the first resolved position, so LOCATION_AVAILABLE is
	 * sent once per start or resume.
	 */
	private boolean               firstFixPending    = false;
	/**
	 * Bound to the main Looper so that beacon batches for the engine are delivered on the main
	 * thread.
	 */
	private Handler               mainHandler        = null;
	/**
	 * Static, so init replaces it for every caller, and passing null removes it.
	 */
	private static AccuwareLocationManagerAddOn addOn = null;
	
	// Singleton
	private static AccuwareLocationManager instance = null;
	/**
	 * Lazily creates the singleton under the class lock, so concurrent first calls still share one
	 * instance.
	 */
	public synchronized static AccuwareLocationManager getInstance()
	{
		if (instance == null)
			instance = new AccuwareLocationManager();
		return instance;
	}

	// Data interface
	private static interface LocationCallbackSink
	{
		/**
		 * Receives one resolved position, or an empty or null one on failure, together with its
		 * source string.
		 */
		void onPositionResolved(IndoorsEngine.IndoorsLocation location, String source);
	}
	
	// Stats interface
	public static interface AccuwareLocationManagerAddOn
	{
		/**
		 * onDebugEvent gets a new map on every call, getLocalInitParams may return JSON for an
		 * offline engine start or null for a remote start, and getIndoorsParameterTweaks may
		 * return null for no overrides.
		 */
		void onDebugEvent(HashMap<String, Integer> stats);
		String getLocalInitParams();
		HashMap<String, Object> getIndoorsParameterTweaks();
	}
	
	// Private methods
	private void notifyDebugStats()
	{
		// Snapshots every counter into a new map, so the add-on may keep or change it freely.
		if (addOn != null)
		{
			HashMap<String, Integer> stats = new HashMap<String, Integer>();
			stats.put(STAT_L_UPDATE_COUNT,        locationUpdateCount);
			stats.put(STAT_L_UPDATE_DURATION,     locationUpdateDuration);
			stats.put(STAT_L_UPDATE_FAIL,         locationUpdateFailCount);
			stats.put(STAT_I_SCAN_COUNT,          iBeaconScanCount);
			stats.put(STAT_I_SCAN_DURATION,       iBeaconScanDuration);
			stats.put(STAT_I_SCAN_NR_BEACONS,     iBeaconScanBeacons);
			stats.put(STAT_W_SCAN_COUNT,          wifiScanCount);
			stats.put(STAT_W_SCAN_DURATION,       wifiScanDuration);
			stats.put(STAT_W_SCAN_NR_BEACONS,     wifiScanBeacons);
			stats.put(STAT_C_ATTEMPTS,            cameraAttempts);
			stats.put(STAT_C_ATTEMPTS_OK,         cameraSuccesses);
			stats.put(STAT_C_ATTEMPTS_NOT_OK,     cameraFailures);
			addOn.onDebugEvent(stats);
		}
	}

	/**
	 * Exponential smoothing with weight 0.2 on the newest interval. With lastMs 0 it returns 0.
	 * With avg 0 it returns the raw elapsed time. With avg 1000 and 2000 ms elapsed, it returns
	 * 1000 + 0.2 * (2000 - 1000) = 1200.
	 */
	private static long smoothDuration(long lastMs, long avg)
	{
		long out = 0, cur = 0;
		if (lastMs != 0)
		{
			cur = (System.currentTimeMillis() - lastMs);
			if (avg == 0)
				out = cur;
			else
				out = (long)(avg + 0.2 * (cur - avg));
		}
		return out;
	}

	// Public methods
	public AccuwareLocationManager init(Context param_context, AccuwareIndoorsSettings indoorsSettings)
	{
		// Same as the three-argument init with no add-on, which also clears any add-on set before.
		return init(param_context, indoorsSettings, null);
	}
	/**
	 * Must precede requestLocationUpdates, which rejects a null context. Returns this for
	 * chaining.
	 */
	public AccuwareLocationManager init(Context param_context, AccuwareIndoorsSettings indoorsSettings, AccuwareLocationManagerAddOn param_addOn)
	{
		context = param_context;
		
		// Create a new API client.
		apiClient = new ZalsalinApiClient(context);
		
		// Initialize the WiFi Scanner
		wifiScanner = new WifiScanManager(context,  new WifiScanManager.ScanCallback() {
			// Scanner statistics overwrite the iBeacon and Wi-Fi counters wholesale and are pushed
			// to the add-on immediately.
			@Override
			public void onScanUpdate(WifiScanManager.ScanSnapshot snapshot) {
				iBeaconScanCount        = snapshot.iBeaconCount;
				iBeaconScanDuration     = snapshot.iBeaconDuration;
				iBeaconScanBeacons      = snapshot.iBeaconBeacons;
				wifiScanCount           = snapshot.wifiCount;
				wifiScanDuration        = snapshot.wifiDuration;
				wifiScanBeacons         = snapshot.wifiBeacons;
				notifyDebugStats();
			}
		});
		// Kept off here; tracking turns it on in startTracking, and navigation turns it off again.
		wifiScanner.setEnabled(false);
		
		// Computed once and reused for camera requests and the engine's user agent.
		deviceId = getDeviceIdentifier(context);

		navFingerprintProvider = new IndoorsFingerprintSource(context);

		// Assigned even when null, which removes any earlier add-on from the static field.
		addOn = param_addOn;

		mainHandler = new Handler(Looper.getMainLooper());

		this.indoorsSettings = indoorsSettings;
		// A null argument is replaced by a default settings object as it stands; only supplied
		// settings get the missing fields filled in below.
		if (this.indoorsSettings == null)
		{
			this.indoorsSettings = new AccuwareIndoorsSettings();
		}
		else
		{
			if (this.indoorsSettings.indoorsServerURL == null)
				this.indoorsSettings.indoorsServerURL = "https://its.zalsalin.com";
			if (this.indoorsSettings.indoorsVPSServerURL == null)
				this.indoorsSettings.indoorsVPSServerURL = "https://cvnav.accuware.com";
			if (this.indoorsSettings.indoorsDisassociateWifi == null)
				this.indoorsSettings.indoorsDisassociateWifi = false;
			if (this.indoorsSettings.indoorsDebugLogEnabled == null)
				this.indoorsSettings.indoorsDebugLogEnabled = false;
			if (this.indoorsSettings.indoorsMovementDetectionEnabled == null)
				this.indoorsSettings.indoorsMovementDetectionEnabled = false;
			if (this.indoorsSettings.indoorsBeaconMode == null)
				this.indoorsSettings.indoorsBeaconMode = EnumSet.of(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_WIFI);
			if (this.indoorsSettings.indoorsImageStorageOptions == null)
				this.indoorsSettings.indoorsImageStorageOptions = EnumSet.noneOf(AccuwareIndoorsSettings.AccuwareIndoorsImageStorageOptions.class);
			// Values at or below 5 become 5.0, so 3 becomes 5.0 while 7.5 stays as it is; a null
			// value also becomes 5.0.
			if (this.indoorsSettings.indoorsLocationUpdatePeriod == null || this.indoorsSettings.indoorsLocationUpdatePeriod <= 5)
				this.indoorsSettings.indoorsLocationUpdatePeriod = 5.0;
		}

		// Parsed once; later edits to the level string do not change levelIds or indoorsRequest.
		levelIds = parseLevelIds(this.indoorsSettings.indoorsLevelID);
		// The engine request is fixed at init, so credentials, site or server changed afterwards
		// need another init.
		indoorsRequest = new SiteIdentifier(this.indoorsSettings.indoorsUsername, this.indoorsSettings.indoorsPassword, this.indoorsSettings.indoorsSiteID, levelIds, this.indoorsSettings.indoorsServerURL);

		// logStartupInfo also sets startTime, the origin of every later debug timestamp.
		if (this.indoorsSettings.indoorsDebugLogEnabled)
			logStartupInfo();

		return this;
	}
	/**
	 * minIntervalMs and minDisplacementM reach tracker.start but are not used there; the scan
	 * period comes from the settings. An existing tracker is stopped before the provider and
	 * credentials are validated, so a rejected call still ends earlier updates.
	 */
	public void requestLocationUpdates(String param_provider, long minIntervalMs, float minDisplacementM, LocationListener param_listener)
	{
		if (context == null)
			throw new IllegalArgumentException("context==null not allowed");
		if (param_listener == null)
			throw new IllegalArgumentException("listener==null");
		if (tracker != null)
			removeUpdates(null);
		if (!INDOORS_PROVIDER_TRACKING.equalsIgnoreCase(param_provider) && !INDOORS_PROVIDER_NAVIGATION.equalsIgnoreCase(param_provider))
			throw new IllegalArgumentException("invalid provider chosen");
		if (indoorsSettings == null || indoorsSettings.indoorsUsername == null || indoorsSettings.indoorsSiteID == null)
			throw new IllegalArgumentException("username and/or siteID must not be null");
		if (INDOORS_PROVIDER_TRACKING.equalsIgnoreCase(param_provider))
		{
			// Rear and front camera together are rejected only for tracking; navigation accepts
			// them.
			if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_CAMERA_REAR))
			{
				if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_CAMERA_FRONT))
					throw new IllegalArgumentException("Simultaneous usage of rear and front cam  for tracking not supported");
			}
		}
		// The tracker's handler binds to the calling thread's Looper, so this must be called from
		// a Looper thread such as the main thread.
		tracker = new LocationTracker(param_listener);
		tracker.start(param_provider, minIntervalMs, minDisplacementM);
		if (indoorsSettings.indoorsDebugLogEnabled)
			logDebug("START, %s", param_provider);
	}
	/**
	 * Returns false when no tracker exists or its provider has already been cleared.
	 */
	public boolean pauseLocationUpdates()
	{
		if (tracker != null)
			return tracker.pause();
		else
			return false;
	}
	/**
	 * Returns false under the same conditions as pause.
	 */
	public boolean resumeLocationUpdates()
	{
		if (tracker != null)
			return tracker.resume();
		else
			return false;
	}
	/**
	 * The listener argument is ignored; the single tracker is stopped and dropped. Before init,
	 * indoorsSettings is null and nothing happens.
	 */
	public void removeUpdates(LocationListener param_listener)
	{
		if (indoorsSettings == null)
			return;
		if (tracker != null)
			tracker.stop();
		tracker = null;
		if (indoorsSettings.indoorsDebugLogEnabled)
			logDebug("STOP");
	}
	/**
	 * Re-sends the last known position at once instead of waiting for the next cycle; it does
	 * nothing without a tracker.
	 */
	public void triggerLocationUpdate()
	{
		if (tracker == null)
			return;
		tracker.requestUpdate();
	}
	public String getVersion()
	{
		return "3.5.9";
	}
	/**
	 * Builds a throwaway scanner with no callback just to query availability, so it can be used
	 * before init.
	 */
	public static int getIBeaconAvailablility(Context param_context)
	{
		return new WifiScanManager(param_context, null).getAvailability().getCode();
	}

	/**
	 * A fresh client is built per call; the value does not depend on this singleton's state.
	 */
	public static String getDeviceIdentifier(Context param_context)
	{
		return new ZalsalinApiClient(param_context).computeUniqueId();
	}

	/**
	 * Accepts only digits, spaces and minus signs and returns a sorted, duplicate-free,
	 * unmodifiable list. Any other character, an empty string or no parsable item gives [0]. For
	 * example, "3 1 -2 1" gives [-2, 1, 3], "1,2" gives [0] because of the comma, and the empty
	 * items from double spaces are skipped.
	 */
	private List<Integer> parseLevelIds(String str)
	{
		if (str == null || str.equals(""))
			return Collections.unmodifiableList(Arrays.asList(new Integer[] {0}));
		for (char cur : str.toCharArray())
		{
			if (cur != ' ' && cur != '-' && (cur < '0' || cur > '9'))
				return Collections.unmodifiableList(Arrays.asList(new Integer[] {0}));
		}
		ArrayList<Integer> out = new ArrayList<Integer>();
		String[] items = str.split(" ");
		for (String item : items)
		{
			try
			{
				Integer val = Integer.parseInt(item);
				if (!out.contains(val))
					out.add(val);
			}
			catch (NumberFormatException e) { }
		}
		Collections.sort(out);
		if (out.size() == 0)
			return Collections.unmodifiableList(Arrays.asList(new Integer[] {0}));
		return Collections.unmodifiableList(out);
	}

	/**
	 * Sets startTime first so the following lines and all later debug lines are timed from this
	 * moment.
	 */
	private void logStartupInfo()
	{
		startTime = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		logDebug("TIME, " + df.format(new Date()));
		logDebug("SDK, " + getVersion());
		logDebug("IBEACON, avail " + wifiScanner.getAvailability().getCode());
		// getMemoryClass reports the per-app heap limit in megabytes, which fills the MB field.
		ActivityManager info = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		String msg0 = String.format(Locale.US, "DEV, %s, %s, %s, %d cores, %.3f MHz, %d MB", Build.MANUFACTURER, Build.BRAND, Build.MODEL, Runtime.getRuntime().availableProcessors(), readCpuMaxFreqMhz(), info.getMemoryClass());
		String msg1 = String.format(Locale.US, "OS, Android %s, SDK %d", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
		SensorManager smgmt = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = smgmt.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		String msg2 = "Acc, not found";
		if (acc != null)
			msg2 = String.format(Locale.US, "ACC, %s, %s, %f, %f", acc.getName(), acc.getVendor(), acc.getMaximumRange(), acc.getResolution());
		Sensor gyro = smgmt.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		String msg3 = "GYRO, not found";
		if (gyro != null)
			msg3 = String.format(Locale.US, "GYRO, %s, %s, %f, %f", gyro.getName(), gyro.getVendor(), gyro.getMaximumRange(), gyro.getResolution());
		logDebug(msg0);
		logDebug(msg1);
		logDebug(msg2);
		logDebug(msg3);
	}

	/**
	 * The cpufreq file holds kilohertz, so dividing by 1000 gives MHz. Any failure, such as a
	 * missing file, a null line or a bad number, returns NaN, which String.format prints as "NaN".
	 */
	private double readCpuMaxFreqMhz()
	{
		File mf = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		try
		{
			BufferedReader rd = new BufferedReader(new FileReader(mf));
			double out = Double.parseDouble(rd.readLine().trim());
			rd.close();
			return out / 1000;
		}
		catch (Exception e)
		{
			return Double.NaN;
		}
	}

	/**
	 * Writes to Log.d whatever the debug setting, prefixed by the seconds since startTime with
	 * three decimals; before logStartupInfo, startTime is 0 and the prefix is epoch seconds.
	 */
	private void logDebug(String format, Object... data)
	{
		Log.d("AccuwareLocationManager", String.format(Locale.US, "%.3f, %s", (System.currentTimeMillis() - startTime) / 1000., String.format(format, data)));
	}

	/*
	 * Feeds beacon scans of the shared scanner to the indoors engine.
	 */
	private class IndoorsFingerprintSource extends BeaconScanner
	{
		/**
		 * Tracks whether a beacon scan was started through this source, so stopScan only stops
		 * what it began.
		 */
		private boolean started                 = false;

		/**
		 * Starts in the not-started state; the context argument is not kept.
		 */
		public IndoorsFingerprintSource(Context param_context)
		{
			started = false;
		}
		@Override
		public boolean stopScan()
		{
			// Returns false without touching the scanner when no scan was started here.
			if (started)
				wifiScanner.stopBeaconScan();
			else
				return false;
			started = false;
			return true;
		}
		@Override
		public long getScanPeriod()
		{
			// The engine takes its scan period from the shared scanner.
			return wifiScanner.getScanPeriod();
		}
		@Override
		public boolean startScan(final ScanResultCallback<Collection<Beacon>> callback)
		{
			// Null batches are dropped, and failures are ignored. Non-null batches are posted to
			// the main Looper before reaching the engine's callback. started becomes true only if
			// the scanner accepted the request.
			if (wifiScanner.startBeaconScan(new ResultCallback<Collection<Beacon>, Integer>()
			{
				@Override
				public void onSuccess(final Collection<Beacon> beacons)
				{
					if (beacons == null)
						return;
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							callback.onResult(beacons);
						}
					});
				}
				@Override
				public void onFailure(Integer errorCode) { }
			}))
			{
				started = true;
				return true;
			}
			return false;
		}
		@Override
		public String beaconKey(Beacon beacon)
		{
			// Returns null when the hash algorithm is unavailable on the device.
			try
			{
				return wifiScanner.hashBeacon(beacon);
			}
			catch (NoSuchAlgorithmException e)
			{
				return null;
			}
		}
	}
	
	/*
	 * Forwards messages to the tracker without keeping it alive.
	 */
	private static class WeakCallbackHandler extends Handler {
		/**
		 * Messages queued for a tracker that has since been collected are dropped instead of
		 * keeping it alive.
		 */
		private final WeakReference<LocationTracker> trackerRef;
		public WeakCallbackHandler(LocationTracker tracker) {
			trackerRef = new WeakReference<LocationTracker>(tracker);
		}
		@Override
		public void handleMessage(Message msg) {
			LocationTracker tracker = trackerRef.get();
			if (tracker != null) {
				tracker.handleMessage(msg);
			}
		}
	}

	/*
	 * Coordinates navigation, tracking and sensor listeners.
	 */
	private class LocationTracker
			implements SensorEventListener, LocationListener, IndoorsEngine.FilterListener, IndoorsEngine.EngineListener
	{
		// Common
		private LocationListener       listener            = null;
		/**
		 * Cleared by stop; asynchronous callbacks compare it with null and discard late results.
		 */
		private String                 provider            = null;
		/**
		 * A WeakCallbackHandler, so status and location messages reach the listener on the Looper
		 * of the thread that built the tracker.
		 */
		private final Handler handler             ;
		/**
		 * Set by stopScanning; when true, dispatchUpdate schedules nothing, which ends the scan
		 * loop.
		 */
		private boolean                stopped             = false;

		private IndoorsEngine               engine              = null;

		/**
		 * Accelerometer state for step detection. The baseline (0, 0, -1) has magnitude 1. A
		 * stepCounter of -1 means movement detection is off.
		 */
		private SensorManager          sensorManager       = null;
		private float                  lastAccX            = 0;
		private float                  lastAccY            = 0;
		private float                  lastAccZ            = -1;
		private float                  lastAccMagnitude    = 1;
		private int                    stepCounter         = -1;
		private int                    lastStepCount       = -1;

		/**
		 * Time of the last completed update, feeding smoothDuration; 0 after resetCounters.
		 */
		private long          lastRequestTime     = 0;

		/**
		 * The beacon scan runs continuously once started; beaconScanStarted keeps scheduleScan
		 * from starting it again every cycle.
		 */
		private boolean                beaconScanStarted   = false;
		/**
		 * Set in beacon-only mode so that the next non-empty beacon batch triggers the fingerprint
		 * request.
		 */
		private boolean                waitingForBeacons   = false;
		/**
		 * Beacons gathered since the last request; null while tracking is stopped, which makes
		 * late beacon callbacks return early.
		 */
		private Collection<Beacon> scannedBeacons      = null;
		
		LocationTracker(LocationListener param_listener)
		{
			listener = param_listener;
			handler = new WeakCallbackHandler(this);
		}
		/**
		 * Smooths against the previous request time before overwriting it, then counts one more
		 * update and pushes the stats.
		 */
		private void updateStatsAndTimestamp()
		{
			smoothedUpdateDuration = smoothDuration(lastRequestTime, smoothedUpdateDuration);
			lastRequestTime = System.currentTimeMillis();
			setUpdateStats(smoothedUpdateDuration, ++locationUpdateCount, locationUpdateFailCount);
		}
		/**
		 * One tracking cycle after scanning. It joins the Wi-Fi data and the buffered beacons,
		 * asks the server to resolve them, optionally passes the result through a camera request,
		 * then reports and schedules the next scan through dispatchUpdate.
		 */
		private void fetchAndReportPosition(final String param_provider)
		{
			// Wifi data and encoded beacons are joined with ';'. The beacon buffer is read and
			// cleared under beaconsLock. Each batch is therefore sent at most once and never added
			// halfway through.
			String fingerprintData = wifiScanner.getWifiData();
			synchronized (beaconsLock)
			{
				if (scannedBeacons != null)
				{
					String beaconData = wifiScanner.encodeBeacons(scannedBeacons);
					if (beaconData != null && beaconData.length() != 0)
					{
						if (fingerprintData != null && fingerprintData.length() != 0)
							fingerprintData = fingerprintData + ";" + beaconData;
						else
							fingerprintData = beaconData;
					}
					scannedBeacons.clear();
				}
			}
			// Either camera mode sends every result, including failures, through cameraSink
			// instead of straight to the listener.
			final boolean camera = indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_CAMERA_REAR) || indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_CAMERA_FRONT);
			// Final step of every tracking result: it reports the position or an error, then
			// schedules the next cycle.
			final LocationCallbackSink plainSink = new LocationCallbackSink()
			{
				@Override
				public void onPositionResolved(IndoorsEngine.IndoorsLocation param_location, String param_locationSrc)
				{
					// startTracking sets firstFixPending. Only the first result after a start or
					// resume reports LOCATION_AVAILABLE.
					if (firstFixPending)
					{
						firstFixPending = false;
						Message msg = Message.obtain();
						// Message code 2 is a status change, which handleMessage hands to
						// onStatusChanged.
						msg.what = 2;
						Bundle msg_data = new Bundle();
						msg_data.putString(BUNDLE_INFO_PROVIDER, INDOORS_PROVIDER_TRACKING);
						msg_data.putInt(BUNDLE_INFO_STATUS, LOCATION_AVAILABLE);
						msg.obj = msg_data;
						handler.sendMessage(msg);
					}

					// Counted as an update even when the position is null; sendPosition then turns
					// a null position into an error status.
					updateStatsAndTimestamp();
					lastPosition = param_location;
					lastSource = param_locationSrc;
					// The reported fix time is the time this result arrived, not the time its scan
					// began.
					lastPositionTime = lastRequestTime;
					sendPosition(lastSource, lastPosition, lastPositionTime);
					// Schedules the next scan, so every path through plainSink keeps the tracking
					// loop going.
					dispatchUpdate(param_provider);
				}
			};
			// Sends the network position, or an empty one carrying only the site, to a camera
			// tracking request. A failed request falls back to the network position; a successful
			// one reports the camera position with source "cam".
			final LocationCallbackSink cameraSink = new LocationCallbackSink()
			{
				@Override
				public void onPositionResolved(final IndoorsEngine.IndoorsLocation param_location, final String param_locationSrc)
				{
					// Counted before the request, so attempts equal successes plus failures plus
					// requests without a result.
					++cameraAttempts;
					TrackingRequester requester = new TrackingRequester(context, apiClient);
					// The level list goes as null when no level is configured, while resolveScans
					// below gets an empty list in that case.
					requester.startTracking(param_location, indoorsSettings.indoorsUsername, indoorsSettings.indoorsPassword, indoorsSettings.indoorsVPSServerURL, deviceId, indoorsSettings.indoorsBeaconMode, indoorsSettings.indoorsImageStorageOptions, indoorsSettings.indoorsLevelID == null || indoorsSettings.indoorsLevelID.length() == 0 ? null : levelIds, getMovementStatus(), new ResultCallback<TrackingRequester.TrackingResult, Void>()
					{
						@Override
						public void onSuccess(TrackingRequester.TrackingResult value)
						{
							// Tracking was stopped while the request ran, so the result is
							// discarded.
							if (provider == null)
								return;
							if (!value.success)
							{
								++cameraFailures;
								plainSink.onPositionResolved(param_location, param_locationSrc);
							}
							else
							{
								++cameraSuccesses;
								plainSink.onPositionResolved(value.position, "cam");
							}
						}
						@Override
						public void onFailure(Void errorCode) { }
					});
				}
			};
			// Without any fingerprint data no request is made; the else branch reports failure or
			// asks the camera straight away.
			if (fingerprintData != null && fingerprintData.length() != 0)
				apiClient.resolveScans(indoorsSettings.indoorsServerURL, fingerprintData, apiClient.computeUniqueId(), indoorsSettings.indoorsUsername, indoorsSettings.indoorsPassword, indoorsSettings.indoorsSiteID, indoorsSettings.indoorsLevelID != null && indoorsSettings.indoorsLevelID.length() != 0 ? levelIds : new ArrayList<Integer>(), getMovementStatus(), new ResultCallback<String, String>()
				{
					@Override
					public void onSuccess(String value)
					{
						if (provider == null)
							return;
						try
						{
							// The response must be a JSON object whose levelId, lat, lng, prec and
							// source fields are strings that parse as numbers where needed;
							// anything else falls into the catch below.
							JSONObject object = new JSONObject(value);
							IndoorsEngine.IndoorsLocation parsedPosition = new IndoorsEngine.IndoorsLocation(indoorsSettings.indoorsSiteID, Integer.parseInt(object.getString("levelId")), Double.parseDouble(object.getString("lat")), Double.parseDouble(object.getString("lng")), Double.parseDouble(object.getString("prec")));
							String source = object.getString("source");
							if (camera)
								cameraSink.onPositionResolved(parsedPosition, source);
							else
								plainSink.onPositionResolved(parsedPosition, source);
						}
						catch (Exception e)
						{
							// In camera mode a failed decode is not an error; the camera request
							// runs with a site-only position.
							if (camera)
							{
								IndoorsEngine.IndoorsLocation parsedPosition = new IndoorsEngine.IndoorsLocation(indoorsSettings.indoorsSiteID);
								cameraSink.onPositionResolved(parsedPosition, null);
							}
							else
							{
								++locationUpdateFailCount;
								updateStatsAndTimestamp();
								// The text depends on the raw reply: null gives "Could not
								// retrieve position. Network or certificate problem", "{}" means
								// the server found no match, and any other reply is a decoding
								// problem.
								sendErrorStatus(param_provider, TRACKING_ERROR_CANNOT_RESOLVE, "Could not retrieve position." + (value == null ? " Network or certificate problem" : (value.equals("{}") ? "Server could not resolve your scans" : " Response decoding problem")));
								dispatchUpdate(param_provider);
							}
						}
					}
					@Override
					public void onFailure(String errorCode)
					{
						// Network failures follow the same split: camera mode still tries the
						// camera, plain mode reports TRACKING_ERROR_NETWORK and schedules the next
						// cycle.
						if (camera)
						{
							IndoorsEngine.IndoorsLocation parsedPosition = new IndoorsEngine.IndoorsLocation(indoorsSettings.indoorsSiteID);
							cameraSink.onPositionResolved(parsedPosition, null);
						}
						else
						{
							++locationUpdateFailCount;
							updateStatsAndTimestamp();
							sendErrorStatus(param_provider, TRACKING_ERROR_NETWORK, errorCode);
							dispatchUpdate(param_provider);
						}
					}
				});
			else
			{
				if (camera)
					cameraSink.onPositionResolved(new IndoorsEngine.IndoorsLocation(indoorsSettings.indoorsSiteID), null);
				else
				{
					// Counted as a failure before plainSink, whose null position ends in a
					// LOCATION_UNAVAILABLE error status and the next scheduled cycle.
					++locationUpdateFailCount;
					plainSink.onPositionResolved(null, null);
				}
			}
		}
		/**
		 * Starts one scan cycle and records its start time for dispatchUpdate. Wi-Fi mode resolves
		 * after each completed Wi-Fi scan, and beacon-only mode resolves when beacons arrive.
		 */
		private void scheduleScan(final String param_provider)
		{
			lastScanStartTime = System.currentTimeMillis();
			// Camera-only mode has nothing to scan, so it resolves at once using the current
			// provider field.
			if ((indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_CAMERA_REAR) || indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_CAMERA_FRONT)) && !indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_WIFI) && !indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_IBEACON))
				fetchAndReportPosition(provider);
			else
			{
				if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_WIFI))
				{
					// The scan state is reset before starting and again on either outcome, so each
					// Wi-Fi request begins fresh.
					wifiScanner.resetScan();
					wifiScanner.startWifiScan(new ResultCallback<Void, Integer>()
					{
						@Override
						public void onSuccess(Void value)
						{
							wifiScanner.resetScan();
							// Whatever beacons have arrived by now are joined with this Wi-Fi
							// result.
							fetchAndReportPosition(param_provider);
						}
						@Override
						public void onFailure(Integer errorCode)
						{
							wifiScanner.resetScan();
							// A Wi-Fi scan that cannot start still reschedules, so the loop
							// retries after the rest of the period.
							sendErrorStatus(param_provider, TRACKING_ERROR_SCAN, "Could not initiate Wifi scan");
							dispatchUpdate(param_provider);
						}
					});
				}
				if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_IBEACON))
				{
					// Started at most once per tracking session; stopScanning clears the flag so
					// the next start begins a new scan.
					if (!beaconScanStarted)
					{
						beaconScanStarted = wifiScanner.startBeaconScan(new ResultCallback<Collection<Beacon>, Integer>()
						{
							@Override
							public void onSuccess(Collection<Beacon> value)
							{
								// A batch that arrives after stopScanning found the buffer null
								// and is ignored.
								if (scannedBeacons == null)
									return;
								if (value != null && value.size() > 0)
								{
									synchronized (beaconsLock)
									{
										scannedBeacons.addAll(value);
									}
									// Only beacon-only mode sets waitingForBeacons, so with Wi-Fi
									// also enabled, beacons just wait in the buffer for the next
									// Wi-Fi result.
									if (waitingForBeacons)
									{
										waitingForBeacons = false;
										fetchAndReportPosition(param_provider);
									}
								}
							}
							@Override
							public void onFailure(Integer errorCode) { }
						});
					}
					if (!beaconScanStarted)
					{
						// In beacon-only mode with no scan running, rescheduling retries the
						// beacon start after the remaining period.
						if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_IBEACON) && !indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_WIFI))
							dispatchUpdate(param_provider);
					}
					else
					{
						// Beacon-only mode waits for the next batch; that batch's callback clears
						// the flag and resolves.
						if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_IBEACON) && !indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_WIFI))
							waitingForBeacons = true;
					}
				}
			}
		}
		/**
		 * iBeacon without Wi-Fi gives IBEACON_ONLY, iBeacon with Wi-Fi gives WIFI_AND_IBEACON, and
		 * any other mix, such as Wi-Fi or camera only, gives WIFI_ONLY.
		 */
		private PositioningConfig.SignalSource selectPositionMode()
		{
			PositioningConfig.SignalSource positionMode = PositioningConfig.SignalSource.WIFI_ONLY;
			if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_IBEACON) && !indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_WIFI))
				positionMode = PositioningConfig.SignalSource.IBEACON_ONLY;
			if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_IBEACON) && indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_WIFI))
				positionMode = PositioningConfig.SignalSource.WIFI_AND_IBEACON;
			return positionMode;
		}
		/**
		 * Modes that include Wi-Fi default to the particle filter and iBeacon-only defaults to
		 * grid Bayes. Grid Bayes then defaults to penalizing missing APs in fingerprints with a
		 * scan filter of 3 and a length of 5; particle defaults to false, 0 and 0. Particle count
		 * 200, auto RSS bias on and smoother radius 2 apply unless tweaked.
		 */
		private PositioningConfig buildIndoorsParams(AccuwareLocationManagerAddOn param_addOn)
		{
			PositioningConfig.SignalSource positionMode = selectPositionMode();
            HashMap<String, Object> tweaks = null;
            if (param_addOn != null)
				tweaks = param_addOn.getIndoorsParameterTweaks();
			if (tweaks == null)
				tweaks = new HashMap<String, Object>();

			PositioningConfig.FilterType posFilterType = (positionMode == PositioningConfig.SignalSource.WIFI_AND_IBEACON || positionMode == PositioningConfig.SignalSource.WIFI_ONLY) ? PositioningConfig.FilterType.PARTICLE : PositioningConfig.FilterType.GRID_BAYES;
			if (tweaks.containsKey(TWEAK_POSFILTERTYPE))
			{
				// Only the values 0 and 1 change the filter type; any other integer keeps the
				// default.
				if (((Integer)tweaks.get(TWEAK_POSFILTERTYPE)).intValue() == 0)
					posFilterType = PositioningConfig.FilterType.PARTICLE;
				else if (((Integer)tweaks.get(TWEAK_POSFILTERTYPE)).intValue() == 1)
					posFilterType = PositioningConfig.FilterType.GRID_BAYES;
			}

			Integer numParticles = tweaks.containsKey(TWEAK_NUMPARTICLES) ? ((Integer)tweaks.get(TWEAK_NUMPARTICLES)).intValue() : 200;
			Boolean penelizeMissingApsInFps = tweaks.containsKey(TWEAK_PENELIZEMISSINGAPSINFPS) ? ((Boolean)tweaks.get(TWEAK_PENELIZEMISSINGAPSINFPS)).booleanValue() : (posFilterType == PositioningConfig.FilterType.GRID_BAYES);
			Boolean penelizeMissingApsInScans = tweaks.containsKey(TWEAK_PENELIZEMISSINGAPSINSCANS) ? ((Boolean)tweaks.get(TWEAK_PENELIZEMISSINGAPSINSCANS)).booleanValue() : false;
			
			Double scanFilterExp = tweaks.containsKey(TWEAK_SCANFILTEREXP) ? ((Double)tweaks.get(TWEAK_SCANFILTEREXP)).doubleValue() : (posFilterType == PositioningConfig.FilterType.GRID_BAYES ? 3 : 0);
			Double scanFilterLength = tweaks.containsKey(TWEAK_SCANFILTERLENGTH) ? ((Double)tweaks.get(TWEAK_SCANFILTERLENGTH)).doubleValue() : (posFilterType == PositioningConfig.FilterType.GRID_BAYES ? 5 : 0);
			Boolean autoRssBias = tweaks.containsKey(TWEAK_AUTORSSBIAS) ? ((Boolean)tweaks.get(TWEAK_AUTORSSBIAS)).booleanValue() : true;
			
			Double fpSmootherRadius = tweaks.containsKey(TWEAK_FPSMOOTHERRADIUS) ? ((Double)tweaks.get(TWEAK_FPSMOOTHERRADIUS)).doubleValue() : 2;
			Double strideLength = tweaks.containsKey(TWEAK_STRIDELENGTH) ? ((Double)tweaks.get(TWEAK_STRIDELENGTH)).doubleValue() : AccuwareLocationManager.DEVICE_STEP_LENGTH;
			
			// Logged even when the debug log setting is off, because logDebug does not check it.
			logDebug(String.format(Locale.US, "I, TWEAK, %d, %d, %b, %b, %.1f, %.1f, %b, %.1f, %.1f\n",posFilterType.getCode(),numParticles,penelizeMissingApsInFps,
					penelizeMissingApsInScans,scanFilterExp,scanFilterLength,autoRssBias,fpSmootherRadius,strideLength));
			
			return new PositioningConfig.PositioningConfigBuilder()
					.setDisassociateWifi(indoorsSettings.indoorsDisassociateWifi.booleanValue())
					.setSignalSource(positionMode)
					.setNumParticles(numParticles.intValue())
					.setPenalizeMissingApsInFps(penelizeMissingApsInFps.booleanValue())
					.setPenalizeMissingApsInScans(penelizeMissingApsInScans.booleanValue())
					.setScanFilterExp(scanFilterExp.doubleValue())
					.setScanFilterLength(scanFilterLength.doubleValue())
					.setFilterType(posFilterType)
					.setAutoRssBias(autoRssBias)
					.setFingerprintSmootherRadius(fpSmootherRadius)
					.setStrideLength(strideLength.doubleValue())
					.build();

		}
		/**
		 * Clears the counters, then either hands control to the engine for navigation or begins
		 * the scan loop for tracking; other provider names only set the provider.
		 */
		public void start(final String param_provider, long param_interval, float param_displacement)
		{
			provider = param_provider;
			resetCounters();
			if (INDOORS_PROVIDER_NAVIGATION.equalsIgnoreCase(param_provider))
			{
				// The engine pulls beacon scans through navFingerprintProvider instead of the
				// tracking scan loop.
				wifiScanner.setEnabled(false);

				engine = IndoorsEngine.getInstance();
				engine.addLocationListener(this);
				engine.addFilterListener(this);
				engine.setBeaconScanner(navFingerprintProvider);
				PackageManager pm = context.getPackageManager();
				try
				{
					// The version code is not kept; this lookup only decides whether the user
					// agent is set, since a NameNotFoundException skips it.
					Integer.toString(pm.getPackageInfo(context.getPackageName(), 0).versionCode);
					// The engine's user agent carries the SDK version, device brand and model, OS
					// release and the device identifier.
					String userAgent = String.format("AccuwareIndoors SDK v.%s, %s %s, Android %s, Dev %s", getVersion(), Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, deviceId);
					engine.setUserAgent(userAgent);
				}
				catch (PackageManager.NameNotFoundException e) { }
				// Built before the engine starts so that resume and the READY state reuse the same
				// configuration.
				indoorsParams = buildIndoorsParams(addOn);
				if (addOn != null)
				{
					// The local JSON must hold levelIds, fingerPrints and metaData as strings that
					// themselves contain JSON arrays. Malformed data starts the engine offline
					// with three empty arrays rather than remotely.
					String localData = addOn.getLocalInitParams();
					if (localData != null)
					{
						try
						{
							JSONObject data = new JSONObject(localData);
							engine.startFromJson(indoorsRequest, indoorsParams, new JSONArray(data.getString("levelIds")), new JSONArray(data.getString("fingerPrints")), new JSONArray(data.getString("metaData")));
						}
						catch (JSONException e)
						{
							engine.startFromJson(indoorsRequest, indoorsParams, new JSONArray(), new JSONArray(), new JSONArray());
						}
					}
					else
						engine.startRemote(indoorsRequest, indoorsParams);
				}
				else
					engine.startRemote(indoorsRequest, indoorsParams);
			}
			else if (INDOORS_PROVIDER_TRACKING.equalsIgnoreCase(param_provider))
				startTracking(param_provider);
		}
		/**
		 * Navigation stops the engine, which then reports its own state. Tracking stops the scan
		 * loop and sends LOCATION_PAUSED directly.
		 */
		public boolean pause()
		{
			if (INDOORS_PROVIDER_NAVIGATION.equalsIgnoreCase(provider))
			{
				if (indoorsSettings.indoorsDebugLogEnabled)
					logDebug("PAUSE");
				engine.stop();
				return true;
			}
			else if (INDOORS_PROVIDER_TRACKING.equalsIgnoreCase(provider))
			{
				if (indoorsSettings.indoorsDebugLogEnabled)
					logDebug("PAUSE");
				stopScanning();
				Message msg = Message.obtain();
				msg.what = 2;
				Bundle msg_data = new Bundle();
				msg_data.putString(BUNDLE_INFO_PROVIDER, INDOORS_PROVIDER_TRACKING);
				msg_data.putInt(BUNDLE_INFO_STATUS, LOCATION_PAUSED);
				msg.obj = msg_data;
				handler.sendMessage(msg);
				return true;
			}
			else
				return false;
		}
		/**
		 * Navigation restarts tracking with the stored params. Tracking reruns startTracking,
		 * which also resets the counters and awaits a new first fix.
		 */
		public boolean resume()
		{
			if (INDOORS_PROVIDER_NAVIGATION.equalsIgnoreCase(provider))
			{
				if (indoorsSettings.indoorsDebugLogEnabled)
					logDebug("RESUME");
				engine.startTracking(context, indoorsParams);
				return true;
			}
			else if (INDOORS_PROVIDER_TRACKING.equalsIgnoreCase(provider))
			{
				if (indoorsSettings.indoorsDebugLogEnabled)
					logDebug("RESUME");
				startTracking(provider);
				return true;
			}
			else
				return false;
		}
		/**
		 * Performs no scan. It counts an update, counting a failure when no position is known, and
		 * re-sends the engine's current position or the last tracking result.
		 */
		public void requestUpdate()
		{
			if (INDOORS_PROVIDER_NAVIGATION.equalsIgnoreCase(provider))
			{
				IndoorsEngine.IndoorsLocation position = engine.getLocation();
				long lastLocationTime = engine.getLocationTime();

				smoothedUpdateDuration = smoothDuration(lastRequestTime, smoothedUpdateDuration);
				lastRequestTime = System.currentTimeMillis();
				setUpdateStats(smoothedUpdateDuration, ++locationUpdateCount, position == null ? ++locationUpdateFailCount : locationUpdateFailCount);
				sendPosition(LOCATION_SOURCE_V2, position, lastLocationTime);
			}
			else if (INDOORS_PROVIDER_TRACKING.equalsIgnoreCase(provider))
			{
				smoothedUpdateDuration = smoothDuration(lastRequestTime, smoothedUpdateDuration);
				lastRequestTime = System.currentTimeMillis();
				setUpdateStats(smoothedUpdateDuration, ++locationUpdateCount, lastPosition == null ? ++locationUpdateFailCount : locationUpdateFailCount);

				sendPosition(lastSource, lastPosition, lastPositionTime);
			}
		}
		private void dispatchUpdate(final String param_provider)
		{
			if (stopped)
				return;
			// A lastScanStartTime of 0 means no scan has run yet, so delta equals the period and the
			// first scan starts at once. Otherwise the wait is the rest of the period, counted
			// from the start of the last scan. With a 5000 ms period and a scan begun 1200 ms ago,
			// the next scan is posted after 3800 ms. Math.abs keeps a clock set backwards from
			// giving a negative delta.
			long delta = lastScanStartTime == 0 ? updatePeriodMs : Math.abs(System.currentTimeMillis() - lastScanStartTime);
			if (delta >= updatePeriodMs)
				scheduleScan(param_provider);
			else
			{
				// The old pending scan is cancelled before a new Handler on the caller's Looper
				// takes over, so only one delayed scan exists.
				if (AccuwareLocationManager.this.handler != null)
					AccuwareLocationManager.this.handler.removeCallbacks(pendingRunnable);
				AccuwareLocationManager.this.handler = new Handler();
				pendingRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						scheduleScan(param_provider);
					}
				};
				if (AccuwareLocationManager.this.handler != null)
					AccuwareLocationManager.this.handler.postDelayed(pendingRunnable, updatePeriodMs - delta);
			}
		}
		/**
		 * Order matters here. stopped is cleared and the period is set before dispatchUpdate, and
		 * a lastScanStartTime of 0 makes the first scan start immediately.
		 */
		private void startTracking(final String param_provider)
		{
			// Clearing stopped is what lets dispatchUpdate schedule again after a pause or stop.
			stopped = false;
			updatePeriodMs = 0;
			lastScanStartTime = 0;

			// A new empty buffer under the lock replaces the null left by stopScanning, so beacon
			// callbacks accept data again.
			beaconScanStarted = false;
			waitingForBeacons = false;
			synchronized (beaconsLock)
			{
				scannedBeacons = new ArrayList<Beacon>();
			}

			firstFixPending = true;

			resetCounters();
			wifiScanner.setEnabled(true);
			
			// Any previous accelerometer registration is dropped and the step counter is set back
			// to -1, meaning off, before it is possibly enabled again.
			if (sensorManager != null)
				sensorManager.unregisterListener(this);
			sensorManager = null;
			resetMovement();
			if (indoorsSettings.indoorsMovementDetectionEnabled)
			{
				sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

				// The baseline is set back to the unit vector (0, 0, -1), so the first sample is
				// compared against it.
				lastAccY         = 0;
				lastAccX         = 0;
				lastAccZ         = -1;
				lastAccMagnitude = 1;
				startMovement();
			}

			// With disassociation on, the device leaves its Wi-Fi network during tracking;
			// stopScanning reassociates.
			if (indoorsSettings.indoorsDisassociateWifi)
				wifiScanner.disassociate();
			// A period of 5.0 seconds gives 5000 ms and 7.5 gives 7500 ms; with lastScanStartTime
			// at 0 the first scan then starts immediately.
			updatePeriodMs = (long)(indoorsSettings.indoorsLocationUpdatePeriod * 1000);
			dispatchUpdate(param_provider);
		}
		private void stopScanning()
		{
			// Cancels the pending scan and drops the handler; stopped, set at the end, blocks any
			// callback still in flight from scheduling another.
			if (AccuwareLocationManager.this.handler != null)
			{
				AccuwareLocationManager.this.handler.removeCallbacks(pendingRunnable);
				AccuwareLocationManager.this.handler = null;
			}
			wifiScanner.resetScan();
			// The beacon scan and its buffer are torn down only when iBeacon mode is configured.
			if (indoorsSettings.indoorsBeaconMode.contains(AccuwareIndoorsSettings.AccuwareIndoorsBeaconMode.BEACONS_IBEACON))
			{
				wifiScanner.stopBeaconScan();
				synchronized (beaconsLock)
				{
					if (scannedBeacons != null)
					{
						scannedBeacons.clear();
						scannedBeacons = null;
					}
				}
				beaconScanStarted = false;
			}
			if (indoorsSettings.indoorsDisassociateWifi)
				wifiScanner.reassociate();
			if (sensorManager != null)
			{
				sensorManager.unregisterListener(this);
				resetMovement();
			}
			sensorManager = null;
			stopped = true;
		}
		/**
		 * Clearing provider afterwards makes late network, camera and engine callbacks discard
		 * their results.
		 */
		public void stop()
		{
			if (INDOORS_PROVIDER_NAVIGATION.equalsIgnoreCase(provider))
			{
				engine.stop();
				engine.clearBeaconScanner();
				engine.removeLocationListener(this);
				engine.removeFilterListener(this);
			}
			else
				stopScanning();
			provider = null;
		}
		/**
		 * lastRequestTime is zeroed too, so the first update's smoothed duration is 0.
		 */
		private void resetCounters()
		{
			wifiScanDuration = wifiScanCount = wifiScanBeacons = 0;
			iBeaconScanDuration = iBeaconScanCount = iBeaconScanBeacons = 0;
			locationUpdateDuration = locationUpdateCount = locationUpdateFailCount = 0;
			cameraAttempts = cameraSuccesses = cameraFailures = 0;
			lastScanDuration = lastFixDuration = smoothedUpdateDuration = 0;
			lastRequestTime = 0;
		}

		/**
		 * Sends LOCATION_OUT_OF_SERVICE with a nested extras bundle holding the numeric error
		 * state and its text.
		 */
		private void sendErrorStatus(String provider, int extrasStatus, String text) {
			Message msg = Message.obtain();
			msg.what = 2;
			Bundle msg_data = new Bundle();
			msg_data.putString(BUNDLE_INFO_PROVIDER, provider);
			msg_data.putInt(BUNDLE_INFO_STATUS, LOCATION_OUT_OF_SERVICE);
			Bundle extras = new Bundle();
			extras.putInt(BUNDLE_EXTRAS_ERROR_STATE, extrasStatus);
			extras.putString(BUNDLE_EXTRAS_ERROR_TEXT, text);
			msg_data.putBundle(BUNDLE_EXTRAS, extras);
			msg.obj = msg_data;
			handler.sendMessage(msg);
		}

		/**
		 * Runs on the handler's Looper. Code 1 carries a Location, 2 a status bundle, and 3 or 4 a
		 * provider name for the enabled or disabled callbacks.
		 */
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
			{
				// The listener receives a copy, not the Location built in sendPosition.
				Location loc = new Location((Location)msg.obj);
				if (indoorsSettings.indoorsDebugLogEnabled)
				{
					Bundle extras = loc.getExtras();
					logDebug("P, %s, %d, %d, %.6f, %.6f, %.2f, %s", extras.get(BUNDLE_INFO_SITE_ID), extras.getInt(BUNDLE_INFO_LEVEL_ID), loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), extras);
				}
				listener.onLocationChanged(loc);
				break;
			}
			case 2:
				Bundle data = (Bundle)msg.obj;
				String provider = data.getString(BUNDLE_INFO_PROVIDER);
				int status = data.getInt(BUNDLE_INFO_STATUS);
				if (indoorsSettings.indoorsDebugLogEnabled)
				{
					logDebug("STATUS, %s, %d, %s", provider, status, data);
				}
				listener.onStatusChanged(provider, status, data);
				break;
			case 3:
				if (indoorsSettings.indoorsDebugLogEnabled)
					logDebug("ENABLED");
				listener.onProviderEnabled((String)msg.obj);
				break;
			case 4:
				if (indoorsSettings.indoorsDebugLogEnabled)
					logDebug("DISABLED");
				listener.onProviderDisabled((String)msg.obj);
				break;
			}
		}

		/**
		 * A missing source, position, coordinate or accuracy becomes an error status instead of a
		 * Location. xCoord becomes the latitude and yCoord the longitude.
		 */
		private void sendPosition(String source, IndoorsEngine.IndoorsLocation newPosition, long when)
		{
			if (source == null || newPosition == null || newPosition.xCoord == null || newPosition.yCoord == null || newPosition.accuracy == null)
			{
				if (INDOORS_PROVIDER_TRACKING.equalsIgnoreCase(provider))
					sendErrorStatus(provider, TRACKING_ERROR_LOCATION_UNAVAILABLE, "Indoors Core error");
				else if (INDOORS_PROVIDER_NAVIGATION.equalsIgnoreCase(provider))
				{
					// Bit 2: scanning timeout, bit 1: outside the trained area
					long coreErrorFlags = engine.getStateFlags();
					int code = NAVIGATION_LOCATION_UNAVAILABLE;
					// Flags 3 give NAVIGATION_OUTSIDE_AND_TIMEOUT, 2 gives
					// NAVIGATION_SCANNING_TIMEOUT, 1 gives NAVIGATION_OUTSIDE_TRAINED_AREA, and 0
					// keeps NAVIGATION_LOCATION_UNAVAILABLE.
					if ((coreErrorFlags & 2L) != 0 && (coreErrorFlags & 1L) != 0)
						code = NAVIGATION_OUTSIDE_AND_TIMEOUT;
					else if ((coreErrorFlags & 2L) != 0)
						code = NAVIGATION_SCANNING_TIMEOUT;
					else if ((coreErrorFlags & 1L) != 0)
						code = NAVIGATION_OUTSIDE_TRAINED_AREA;
					sendErrorStatus(provider, code, "Indoors Core error");
				}
				return;
			}
				
			Location pos = new Location(provider);
			pos.setLatitude(newPosition.xCoord);
			pos.setLongitude(newPosition.yCoord);
			pos.setAccuracy((float)newPosition.accuracy.doubleValue());
			pos.setTime(when);
			Bundle extras = new Bundle();
			extras.putString(BUNDLE_INFO_SITE_ID, newPosition.levelName);
			// The level's name goes under the siteID key and the floor number under levelID.
			extras.putInt(BUNDLE_INFO_LEVEL_ID, newPosition.floor);
			extras.putString(BUNDLE_INFO_SOURCE, source);
			pos.setExtras(extras);
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = pos;
			handler.sendMessage(msg);
		}
		
		/* IndoorsEngine.EngineListener */
		@Override
		public void onLocation(final IndoorsEngine.IndoorsLocation position)
		{
			// Engine positions arriving after stop are ignored.
			if (provider == null)
				return;
			// The interval is measured from the previous engine position before lastRequestTime
			// moves on, and a null position counts as a failure.
			smoothedUpdateDuration = smoothDuration(lastRequestTime, smoothedUpdateDuration);
			setUpdateStats(smoothedUpdateDuration, ++locationUpdateCount, position == null ? ++locationUpdateFailCount : locationUpdateFailCount);
			lastRequestTime = System.currentTimeMillis();
			if (position == null && indoorsSettings.indoorsDebugLogEnabled)
				logDebug("P, null, null, null, null, null, null, null");
			sendPosition(LOCATION_SOURCE_V2, position, System.currentTimeMillis());
		}
		
		/* IndoorsEngine.EngineListener */
		@Override
		public void onStateChanged(final IndoorsEngine.EngineState state)
		{
			// READY starts tracking with the stored params. ERROR stops the engine and reports the
			// error's ordinal as errorState. PAUSED and RUNNING are turned into LOCATION_PAUSED
			// and LOCATION_AVAILABLE statuses.
			if (state == IndoorsEngine.EngineState.READY)
				engine.startTracking(context, indoorsParams);
			else if (state == IndoorsEngine.EngineState.ERROR)
			{
				IndoorsEngine.EngineError code = engine.getErrorCode();
				engine.stop();
				sendErrorStatus(provider, code.ordinal(), "Indoors Core error");
			}
			else if (state == IndoorsEngine.EngineState.PAUSED)
			{
				Message msg = Message.obtain();
				msg.what = 2;
				Bundle msg_data = new Bundle();
				msg_data.putString(BUNDLE_INFO_PROVIDER, INDOORS_PROVIDER_NAVIGATION);
				msg_data.putInt(BUNDLE_INFO_STATUS, LOCATION_PAUSED);
				msg.obj = msg_data;
				handler.sendMessage(msg);
			}
			else if (state == IndoorsEngine.EngineState.RUNNING)
			{
				Message msg = Message.obtain();
				msg.what = 2;
				Bundle msg_data = new Bundle();
				msg_data.putString(BUNDLE_INFO_PROVIDER, INDOORS_PROVIDER_NAVIGATION);
				msg_data.putInt(BUNDLE_INFO_STATUS, LOCATION_AVAILABLE);
				msg.obj = msg_data;
				handler.sendMessage(msg);
			}
		}
		
		// Unused LocationListener methods.
		@Override
		public void onLocationChanged(Location loc)
		{
		}
		@Override
		public void onProviderDisabled(String provider)
		{
		}
		@Override
		public void onProviderEnabled(String provider)
		{
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
		
		// SensorEventListener
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Counts a step when the cosine between successive acceleration vectors drops below
			// 0.987. From (0, 0, 9.8) to (0, 1.6, 9.7) the dot product is 94.06 and the magnitudes
			// are 9.8 and 9.831, so the cosine is 0.976 and a step is counted. A zero-length
			// sample gives NaN, which fails the comparison, so no step is counted.
			float accX = event.values[0];
			float accY = event.values[1];
			float accZ = event.values[2];
			float mag = (float)Math.sqrt(accX * accX + accY * accY + accZ * accZ);

			float cosine = (lastAccX * accX + lastAccY * accY + lastAccZ * accZ) / (lastAccMagnitude * mag);

			lastAccX = accX;
			lastAccY = accY;
			lastAccZ = accZ;
			lastAccMagnitude = mag;

			if (cosine < 0.987)
				countStep();
		}

		/**
		 * Returns 2 when detection is off, 0 when no steps occurred since the last call, and 1
		 * when some did; only the 1 case moves lastStepCount. With stepCounter 5 and lastStepCount
		 * 3 it returns 1, and a second call without new steps returns 0.
		 */
		private int getMovementStatus() {
			if (stepCounter == -1)
				return 2;
			int steps = Math.abs(stepCounter - lastStepCount);
			if (steps == 0)
				return 0;
			else
			{
				lastStepCount = stepCounter;
				return 1;
			}
		}
		
		private void resetMovement()
		{
			stepCounter = lastStepCount = -1;
		}
		/**
		 * Does nothing while detection is off, that is, while stepCounter is -1.
		 */
		private void countStep()
		{
			if (stepCounter != -1)
				++stepCounter;
		}
		/**
		 * Movement detection is on once both counters start at 0.
		 */
		private void startMovement()
		{
			stepCounter = lastStepCount = 0;
		}
		
		@Override
		public void onFilterMessage(String message) { }
		@Override
		public void onFilterStatus(String statusString, PosFilter filter, PosFilter.FilterStats filterStats) { }
		@Override
		public void onScanBatch(long interval, int scanCount, int beaconCount)
		{
			// Engine scan batches overwrite the Wi-Fi counters, with the interval cast to int, and
			// push the stats at once.
			wifiScanDuration = (int)interval;
			wifiScanBeacons = beaconCount;
			wifiScanCount = scanCount;
			notifyDebugStats();
		}
		@Override
		public void onExternalScanBatch(long interval, int scanCount, int beaconCount)
		{
			// External batches overwrite the iBeacon counters in the same way.
			iBeaconScanDuration = (int)interval;
			iBeaconScanBeacons = beaconCount;
			iBeaconScanCount = scanCount;
			notifyDebugStats();
		}
		/**
		 * Stores the given values in the shared counters and notifies the add-on, so callers pass
		 * already incremented counts.
		 */
		private void setUpdateStats(long param_duration, int param_count, int param_failCount)
		{
			locationUpdateDuration = (int)param_duration;
			locationUpdateCount = param_count;
			locationUpdateFailCount = param_failCount;
			notifyDebugStats();
		}
	}
}
