package com.zalsalin.indoors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalsalin.indoors.candidates.CandidateBuffer;
import com.zalsalin.indoors.candidates.GeoPoint;
import com.zalsalin.indoors.candidates.GeoUtils;
import com.zalsalin.indoors.candidates.PositionEstimator;
import com.zalsalin.indoors.candidates.PositioningConfig;
import com.zalsalin.indoors.candidates.ScanTracker;
import com.zalsalin.indoors.candidates.SiteIdentifier;
import com.zalsalin.indoors.sensors.MotionSensor;
import com.zalsalin.indoors.fingerprints.BeaconScanner;
import com.zalsalin.indoors.fingerprints.FingerprintMatcher;
import com.zalsalin.indoors.fingerprints.IndoorsBundle;
import com.zalsalin.indoors.fingerprints.RadioMap;
import com.zalsalin.indoors.filter.FilterRunnable;
import com.zalsalin.indoors.filter.ParticleFilter;
import com.zalsalin.indoors.filter.ParticleFilter2;
import com.zalsalin.indoors.filter.ParticleFilterDiagnostic;
import com.zalsalin.indoors.filter.PosFilter;
import com.zalsalin.indoors.http.HttpApiClient;
import com.zalsalin.indoors.http.ResponseHandler;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Localization engine
 */
public class IndoorsEngine {

    /**
     * Created eagerly when the class loads, so the main-looper handler and the timer exist from
     * the first use of the class.
     */
    private static final IndoorsEngine instance = new IndoorsEngine();

    /**
     * Location estimate
     */
    public static class IndoorsLocation {
        public final String levelName;
        public final Integer floor;
        public final Double xCoord, yCoord, accuracy;
        public IndoorsLocation(String levelName, int floor, double x, double y, double accuracy) {
            this.levelName = levelName;
            this.floor = floor;
            this.xCoord = x;
            this.yCoord = y;
            this.accuracy = accuracy;
        }
        /**
         * Level-only estimate: floor, coordinates and accuracy are all null.
         */
        public IndoorsLocation(String levelName) {
            this.levelName = levelName;
            this.floor = null;
            this.xCoord = null;
            this.yCoord = null;
            this.accuracy = null;
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "IndoorsLocation: %s, %s, %s, %s, %s",
                    levelName, floor, xCoord, yCoord, accuracy);
        }
    }

    /**
     * Specification of engine state.
     *
     */
    public enum EngineState {
        INSTANTIATED, INITIALIZING, READY, RUNNING, PAUSED, STOPPED, ERROR
    }

    /**
     * Specification of engine error codes.
     */
    public enum EngineError {
        NETWORK_ERROR, INVALID_ACCOUNT, MISSING_TRAINING, LEVEL_NOT_FOUND,
        INVALID_REQUEST, INVALID_JSON_DATA
    }

    private volatile EngineState state;
    private volatile EngineError errorCode;

    // Communication resources
    private HttpApiClient requestClient;
    private SiteIdentifier site;

    // Service state
    private long startTime;
    private Context context; //the application context, for starting scanners & sensors
    private Handler handler; //message handler
    private Message tickMessage; //message to send for periodic ticks
    private Timer periodicTimer; //timer for periodic checks
    private TimerTask tickTask; //the running tick, cancelled at stop

    // WiFi scanning resources and state
    private WifiManager wifiManager;
    private Runnable scanRunnable; //posted to the handler to start a wifi scan
    private BroadcastReceiver scanReceiver;
    private CandidateBuffer[] scanBuffer; //circular buffer for recent scanned scans
    private int scanBufferIndex; //index into scanBuffer, wraps at 100
    private long lastScanTime; //time of last wifi scan
    private long scanIntervalAverage; //exponential average of time between scans
    private LinkedList<String> scanBssids; //scratch space for buildScanVector()
    private LinkedList<Integer> pendingRssi;
    private LinkedList<Integer> scanRssi; //scratch space for buildScanVector()
    private ScanTracker externalScanWindow;
    private ScanTracker internalScanWindow;  //tracking info for recent wifi scan events
    private CandidateBuffer scanVector; //merged internal and external scans

    // Position estimator
    private volatile Map<Integer, RadioMap> levelFingerprints; //map level ID to fingerprints
    private volatile HashSet<String> knownBssids; //union of fingerprint BSSID's
    private FingerprintMatcher fingerprintMatcher;
    private int currentLevelId; //current or most probable level Id

    // Location filter
    private MotionSensor motionSensor; //steps and headings
    private ParticleFilter2 mainFilter;
    private ParticleFilter2 recoveryFilter;
    private ParticleFilter gridFilter;
    private PosFilter.FilterListener filterCallback;

    // Location state
    private long trackingStartTime; //time tracking was started
    private IndoorsLocation currentLocation;
    private long stateFlags; //location state flags
    private long locationTime, lastNotifyTime; //timestamps of last estimate and notification
    private boolean updateSkipped;
    private int stepsSinceEstimate, stepsSinceReset, idleUpdates;
    PositionEstimator levelSelector; //level selection
    private double lastGyroHeading;

    // Stuff for controlling recovery filter
    /**
     * Log residuals for short-term and long-term windows
     */
    protected double shortTermLog, longTermLog;

    //user configuration
    private PositioningConfig config;

    //location listeners
    private final List<EngineListener> locationListeners;
    private final List<FilterListener> filterListeners;
    private final Executor executor;

    //scan tallies
    private int internalScanCount;
    private int externalScanCount;

    //interface to external beacon source
    private BeaconScanner beaconScanner = null;

    private IndoorsEngine() {
        state = EngineState.INSTANTIATED;

        locationListeners = new ArrayList<>();
        filterListeners = new ArrayList<>();

        requestClient = new HttpApiClient();
        // One worker thread, so filter runs never overlap and execute in submission order.
        executor = Executors.newFixedThreadPool(1);
        // Bound to the main looper, so every engine message, and with it every listener callback,
        // runs on the main thread; assertMainThread enforces this.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                IndoorsEngine.this.dispatchMessage(msg);
            }
        };

        tickMessage = handler.obtainMessage(MSG_TICK);
        periodicTimer = new Timer("periodicCheckTimer");

        scanRunnable = new Runnable() {
            @Override
            public void run() { if (wifiManager.startScan()) lastScanTime = System.currentTimeMillis(); }
        };

        // The 100 slots are reused in turn. Starting the index at -1 makes the first scan land in
        // slot 0.
        scanBuffer = new CandidateBuffer[100];
        for (int i = 0; i < 100; i++)  scanBuffer[i] = new CandidateBuffer();
        scanBufferIndex = -1;
        scanVector = new CandidateBuffer();
        scanBssids = new LinkedList<>();
        pendingRssi = new LinkedList<>();
        scanRssi = new LinkedList<>();

        motionSensor = new MotionSensor();
        motionSensor.setSensorListener(new MotionSensor.SensorListener() {
            @Override
            public void onSensorDelta(int steps) { IndoorsEngine.this.onSensorDelta(steps); }
        });
        filterCallback = new PosFilter.FilterListener() {
            @Override
            public void onFinished(PosFilter filter, PosFilter recoveryFilter) {
                // Runs on the executor thread. Posting to the handler moves the result to the main
                // thread, and the filter object itself picks the update path in dispatchMessage.
                handler.obtainMessage(MSG_NOTIFY_FILTER, filter).sendToTarget();
            }
        };

        internalScanCount = 0;
        externalScanCount = 0;

        //instantiate internal/external scan receiver
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivered on the main thread, as with any receiver registered without a handler.
                // These results are always treated as internal Wi-Fi scans.
                onScanResults((Collection) wifiManager.getScanResults(), true);
            }
        };
    }

    /**
     * Both callbacks run on the main thread.
     */
    public interface EngineListener {
        void onStateChanged(EngineState newState);
        void onLocation(IndoorsLocation iLoc);
    }

    public static IndoorsEngine getInstance() {
        return instance;
    }

    /**
     * Start the positioning solution with no context.
     * First step is to load the RadioMap, if this is called from remote.
     * @param site SiteIdentifier
     * @param config PositioningConfig
     */
    public void startRemote(SiteIdentifier site, PositioningConfig config){
        // Only an in-progress load is refused; a call in any other state starts a new load.
        if(state == EngineState.INITIALIZING) //double entry protection
            return;
        else startTime = System.currentTimeMillis();

        this.site = site;
        currentLevelId = NO_LOCATION;
        this.config = config;

        requestClient.setCredentials(site.user, site.password);
        requestClient.setBaseUrl(site.baseUrl);
        // Set before the request starts, so that its outcome is not overwritten.
        state = EngineState.INITIALIZING;

        requestClient.fetchNibundle(site.venueId, GeoUtils.join(site.levelIds,","),
                new ResponseHandler(ResponseHandler.ResponseType.BYTE_ARRAY) {
                    private final ResponseHandler reply = this;

                    protected void onSuccess() {
                        // Both outcomes are handled off the caller thread; handleResponse decides
                        // success from the reply itself.
                        new Thread() {
                            public void run() {
                                handleResponse(reply);
                            }
                        }.start();
                    }

                    protected void onFailure() {
                        new Thread() {
                            public void run() {
                                handleResponse(reply);
                            }
                        }.start();
                    }
                });
        // Listeners learn of the new state through the handler, on the main thread.
        notifyStateChanged();
    }

    /**
     * Start the positioning solution with no context.
     * First step is to load the RadioMap locally, from JSON data.
     */
    public void startFromJson(SiteIdentifier site, PositioningConfig config,
                              final JSONArray levelIds, final JSONArray samples, final JSONArray filters){
        if(state== EngineState.INITIALIZING) //double entry protection
            return;
        else startTime = System.currentTimeMillis();

        this.site = site;
        currentLevelId = NO_LOCATION;
        this.config = config;
        this.config.logFieldNames();
        state=EngineState.INITIALIZING;

        new Thread() {
            public void run() {
            loadFromJson(levelIds,samples, filters);
            }
        }.start();

        notifyStateChanged();
    }
    /**
     * Start location tracking.
     * @param context Application Context, for accessing Android services
     * @param config PositioningConfig
     */
    public void startTracking(Context context, PositioningConfig config) {
        // Fingerprints must have loaded before tracking can start; calls in earlier or failed
        // states are ignored.
        if (state== EngineState.INSTANTIATED ||
                state== EngineState.ERROR ||
                state== EngineState.INITIALIZING){
            //shouldn't call this too early!
            return;
        }
        // A null config counts as no change.
        final boolean configChange = config != null && !config.equals(this.config);
        this.context = context;

        // Recovery or first init
        if(state == EngineState.STOPPED || state == EngineState.READY || configChange) {
            currentLocation = null;
            if (config != null) this.config = config;
            this.config.logFieldNames();
            reconfigureFingerprints();
            levelSelector = new PositionEstimator(this.config, levelFingerprints);
            currentLevelId = levelSelector.getBestId();
        } else if(state == EngineState.PAUSED &&
                this.config.headingMode == PositioningConfig.HeadingSource.GYRO) {
            notifyFilterMessage("reshuffling filter");
            if(mainFilter != null)  mainFilter.randomizeHeadings();
            if(recoveryFilter != null) recoveryFilter.randomizeHeadings();
        }

        if (this.config.filterType == PositioningConfig.FilterType.PARTICLE) {
            motionSensor.start(context);
        }

        // wipe all recent scans
        internalScanWindow = new ScanTracker(this.config, 100);
        externalScanWindow = new ScanTracker(this.config, 100);
        scanVector.clear();

        startScanners();

        //start software timer
        periodicTimer.scheduleAtFixedRate(tickTask = new TimerTask() {
            @Override
            public void run() {
                handler.obtainMessage(MSG_TICK).sendToTarget();
            }
        }, 0, 1000);

        //enter running state
        trackingStartTime = System.currentTimeMillis();
        // Zero timestamps mean no estimate and no notification yet, which onPeriodicTick relies
        // on.
        locationTime = lastNotifyTime = 0L;
        stateFlags = 0L;
        state = EngineState.RUNNING;
        notifyStateChanged();
    }

    /**
     * Stop location tracking.
     */
    public void stop() {
        // Only RUNNING or PAUSED can be stopped; other states are left alone.
        if(state == EngineState.RUNNING || state == EngineState.PAUSED){
            if (this.config.filterType == PositioningConfig.FilterType.PARTICLE)
                motionSensor.stop();
            stopScanners();
            tickTask.cancel();
            periodicTimer.purge();
            // Cleared after stopScanners, which needs the context to unregister the receiver.
            context = null;

            //enter stopped state
            state = EngineState.STOPPED;
            notifyStateChanged();
        }
    }

    public EngineError getErrorCode(){  return errorCode;  }
    public IndoorsLocation getLocation(){ return currentLocation; }
    public long getLocationTime(){ return locationTime; }
    public long getStateFlags(){ return stateFlags; }

    /**
     * Register an EngineListener to receive loc updates.
     *
     * @param listener EngineListener
     */
    public void addLocationListener(EngineListener listener) {
        locationListeners.add(listener);
    }

    /**
     * Remove a registered EngineListener.
     *
     * @param listener EngineListener
     */
    public void removeLocationListener(EngineListener listener) {
        locationListeners.remove(listener);
    }

    public void setUserAgent(String agent) {
        requestClient.setUserAgent(agent);
    }

    /**
     * Set the global beacon scanner to listen to iBeacon advertisements,
     * to be used only when Beacon scanning is explicitly enabled in the PositioningConfig.
     *
     * @param newScanner BeaconScanner
     */
    public void setBeaconScanner(BeaconScanner newScanner) {
        beaconScanner = newScanner;
    }

    /**
     * Unset the global beacon scanner, when iBeacon scanning not enabled in positioning algorithm
     */
    public void clearBeaconScanner() {
        beaconScanner = null;
    }

    /**
     * All callbacks run on the main thread.
     */
    public static interface FilterListener {
        void onFilterStatus(String filterName, PosFilter filter, PosFilter.FilterStats stats);
        void onFilterMessage(String msg);
        void onScanBatch(long interval, int batchCount, int size);
        void onExternalScanBatch(long interval, int batchCount, int size);
    }

    public void addFilterListener(FilterListener listener) {
        filterListeners.add(listener);
    }

    public void removeFilterListener(FilterListener listener) {
        filterListeners.remove(listener);
    }

    //RUNNING--main entry point for wifi and beacon scan events
    private void onScanResults(Collection<Object> results, boolean internal) {
        // Scans arriving outside RUNNING are dropped, not buffered.
        if (state != EngineState.RUNNING)  return;

        int scanTotal = results.size();
        //save scan results to circular buffer
        scanBufferIndex = (scanBufferIndex + 1) % 100;
        CandidateBuffer buff = scanBuffer[scanBufferIndex];
        buildScanVector(results, buff);

        //record to appropriate scanWindow, update internalScan counters
        long interval = 0;
        if (internal) {
            // lastScanTime is zeroed when Wi-Fi scanning starts, so the first result after a start
            // contributes no interval and reports 0.
            if (lastScanTime != 0L) {
                //scanInterval = (scanTime - lastScanTime) is the scan interval
                interval = System.currentTimeMillis() - lastScanTime;
                //update the expected scan interval
                if (scanIntervalAverage == 0L) {
                    scanIntervalAverage = interval;
                } else {
                    // Exponential average with weight 0.2 on the newest interval, truncated to
                    // whole ms: an average of 4000 and an interval of 5000 give 4200.
                    scanIntervalAverage = (long) (scanIntervalAverage + 0.2 * (interval - scanIntervalAverage));
                }
            }
            internalScanWindow.onScanResult(results, buff);
            notifyScanBatch(interval, ++internalScanCount, results.size());
        } else {
            externalScanWindow.onScanResult(results, buff);
            externalScanCount++;
            if (config.usesIBeacon())
                notifyExternalScanBatch( beaconScanner.getScanPeriod(),
                        externalScanCount, results.size());
            else
                Log.d("nvz_indoors", String.format("onReceiveScans: using %d/%d iBeacons, EXTERNAL",
                        buff.getCount(), scanTotal));
        }
        updateEstimate();

        // Only Wi-Fi results chain the next Wi-Fi scan; beacon results do not.
        if (internal) { //schedule the next wifi scan
            scheduleScan();
        }
    }

    //called from the SensorListener interface, for particle filter
    private void onSensorDelta(int stepDelta) {
        if (state == EngineState.RUNNING){
            //increase the number of latent "steps"
            stepsSinceEstimate += stepDelta;
            stepsSinceReset += stepDelta;
            updateEstimate();

            // rescan if the last wifi scan is overdue
            if (config.usesWifi()) {
                long curTime = System.currentTimeMillis();
                long scanInterval = curTime - lastScanTime;
                // A scan counts as overdue only after 3 s and 1.5 times the average interval, e.g.
                // 6000 ms for an average of 4000. While lastScanTime is still 0 the gap is the
                // whole epoch time, so a scan is always requested.
                if (scanInterval >= 3000 && scanInterval >= 1.5 * scanIntervalAverage) {
                    scheduleScan();
                }
            }
        }
    }

    /**
     * Calculate the location estimate from the previous filter update, if any recent updates have been processed.
     * Stores the current location fix, timestamp, and notifies any listeners.
     */
    public void updateMainFilter() { //called on main thread via Filter Listener
        updateSkipped = false;
        if (state != EngineState.RUNNING)
            return;

        //If the filter was reset, initialize it with the near enough candidate scans
        boolean filterReset = false;
        if (!mainFilter.isInitialized()) {
            mergeRecoveryFilter();  //init mainFilter from recovery, if available, otherwise by scan
            filterReset = true;
        }
        if (mainFilter.isInitialized()) {
            ParticleFilterDiagnostic fstats = (ParticleFilterDiagnostic)mainFilter.getStats();
            if (fstats.scanCount > 0) {
                //update log stats residuals for the recovery diagnostic
                double logResidual = Math.log(fstats.residual);
                // initializeFilters sets both averages to NaN. The first sample seeds them, so the
                // difference starts at zero.
                if(Double.isNaN(shortTermLog) || Double.isNaN(longTermLog))
                    shortTermLog = longTermLog = logResidual;
                // Both are exponential moving averages of the natural log of the residual, at the
                // rates config.longTermResidualRate and config.shortTermResidualRate.
                longTermLog += config.longTermResidualRate * (logResidual - longTermLog);
                shortTermLog += config.shortTermResidualRate * (logResidual - shortTermLog);
            }

            //stuff for recovery filter
            boolean diverging = shortTermLog - longTermLog > config.divergenceThreshold ;
            if (recoveryFilter != null) { //if recovery is already running
                // The timeout is counted in steps since the recovery filter was last seeded or
                // merged, not in time.
                if (stepsSinceReset > config.recoveryTimeoutSteps) { //recovery timed out
                    mergeRecoveryFilter();
                    filterReset = true;
                }
                // After a reset or merge, a still-diverging main filter gets the recovery filter
                // reseeded from the latest scans; otherwise recovery is dropped.
                if (filterReset) {
                    if (diverging)
                        feedRecoveryFilter();
                    else
                        stopRecoveryFilter();
                }
            } else if (diverging && config.recoveryParticles > 0) {
                startRecoveryFilter(); //main filter is alive but stats diverge
            }
        }
        else if (hasInformativeScan(scanVector)) {
            final String msg = String.format(Locale.US,
                    "main filter reset, %d scans", scanVector.count);
            notifyFilterMessage(msg);
            mainFilter.initialize(scanVector);
        }

        // Log Main Filter stats
        if(recoveryFilter != null)
            notifyFilterStatus("recovery", recoveryFilter, (ParticleFilterDiagnostic)recoveryFilter.getStats());
        else notifyFilterStatus("recovery", null, null);
        notifyFilterStatus(mainFilter.getMode(), mainFilter, (ParticleFilterDiagnostic)mainFilter.getStats());

        // notify listeners of the position estimate, if valid
        GeoPoint location = mainFilter != null ? mainFilter.getEstimate() : null;
        if (location != null) {
            // The level name is taken from the venue id and the floor from the current level id.
            currentLocation = new IndoorsLocation(site.venueId, currentLevelId,
                    location.lat, location.lng, mainFilter.getSpread());
            locationTime = System.currentTimeMillis();
            notifyLocationListeners();
        }
    }

    /**
     * Calculate the location estimate for a Simple Grid Filter, if any recent filter updates have been received.
     */
    public void updateGridFilter(){
        updateSkipped = false;
        if (state != EngineState.RUNNING) return;

        //just notify the diagnostics
        PosFilter.FilterStats fstats = gridFilter.getDiagnostics();
        for (FilterListener listener : filterListeners){
            listener.onFilterStatus(gridFilter.getName(), gridFilter, fstats);
        }

        // notify listeners of the position estimate, if valid
        GeoPoint location = gridFilter.getBestEstimate();
        if (location != null) {
            currentLocation = new IndoorsLocation(site.venueId, currentLevelId,
                    location.lat, location.lng, gridFilter.getSpread());
            locationTime = System.currentTimeMillis();
            notifyLocationListeners();
        }
    }

    private void loadFromJson(JSONArray levelIds,JSONArray samples, JSONArray filters){
        // Every level needs a sample array and a filter entry at the same index, and at least one
        // level is required.
        if(levelIds.length() == 0 || levelIds.length() != samples.length() ||
                levelIds.length() != filters.length()) {
            errorCode = EngineError.INVALID_JSON_DATA;
            state = EngineState.ERROR;
            notifyStateChanged();
            return;
        }

        // Read data and build fingerprints
        HashMap<Integer, JSONArray> sampleMap = new HashMap<>();
        HashMap<Integer, JSONArray> filterMap = new HashMap<>();
        try {
            for (int i = 0; i < levelIds.length(); i ++) {
                Integer levelId = levelIds.getInt(i);
                sampleMap.put(levelId, samples.getJSONArray(i));
                JSONArray f = new JSONArray(); //default empty array
                // A JSON null filter entry becomes an empty array.
                if (filters.get(i) != JSONObject.NULL) {
                    f = filters.getJSONArray(i);
                }
                filterMap.put(levelId,f);
            }
        } catch (Exception e) {
            errorCode = EngineError.INVALID_JSON_DATA;
            state = EngineState.ERROR;
            notifyStateChanged();
            return;
        }

        buildFingerprints(sampleMap,filterMap);
        state = EngineState.READY;
        notifyStateChanged();
    }

    private void handleResponse(ResponseHandler reply) {
        IndoorsBundle bundle = null;
        Wire wire = new Wire(); //for deserializing protobuf data
        if (reply.isSuccess()) {
            try {
                bundle = wire.parseFrom(reply.body, IndoorsBundle.class);
            } catch (IOException e) {
                reply.error = e.getMessage();
            }
        }

        // Defaults to NETWORK_ERROR, which also covers a body that failed to parse. An HTTP status
        // of 401, 404 or 400 refines it when a response exists.
        if (bundle == null) {
            errorCode = EngineError.NETWORK_ERROR;
            if (reply.response != null)
                switch (reply.response.getStatusLine().getStatusCode()) {
                    case 401:
                        errorCode = EngineError.INVALID_ACCOUNT;
                        break;
                    case 404:
                        errorCode = EngineError.LEVEL_NOT_FOUND;
                        break;
                    case 400:
                        errorCode = EngineError.INVALID_REQUEST;
                        break;
                }
            state = EngineState.ERROR;
            notifyStateChanged();
            return;
        }

        HashMap<Integer, IndoorsBundle.LevelBundle> levelBundles = new HashMap<>();
        // Bundles are keyed by level id, so duplicate ids collapse. The count must equal the
        // requested level count, and each level bundle must load, or the load fails with
        // MISSING_TRAINING.
        for (IndoorsBundle.LevelBundle levelBundle : bundle.levelBundle)
            levelBundles.put(levelBundle.levelId, levelBundle);
        if (levelBundles.size() != site.levelIds.size()) {
            errorCode = EngineError.MISSING_TRAINING;
            state = EngineState.ERROR;
            notifyStateChanged();
        } else {
            try {
                buildFingerprintsFromBundle(levelBundles);
            } catch (IllegalArgumentException e) {
                errorCode = EngineError.MISSING_TRAINING;
                state = EngineState.ERROR;
                notifyStateChanged();
                return;
            }
            state = EngineState.READY;
            notifyStateChanged();
        }
    }

    // Builds the level radio maps from JSON data and collects the known BSSIDs.
    private void buildFingerprints(HashMap<Integer, JSONArray> samples,
                                   HashMap<Integer, JSONArray> filters) {
        // The maps are rebuilt from scratch, so levels from an earlier load do not survive.
        levelFingerprints = new HashMap<>();
        knownBssids = new HashSet<>();
        for (Integer levelId: samples.keySet() ){
            RadioMap radioMap = new RadioMap(samples.get(levelId),filters.get(levelId),config);
            levelFingerprints.put(levelId, radioMap);
            // knownBssids is the union over all levels; buildScanVector drops any AP outside it.
            knownBssids.addAll(radioMap.getApIndexView().keySet());
        }
    }

    // Builds the level radio maps from the downloaded bundle and collects the known BSSIDs.
    private void buildFingerprintsFromBundle(HashMap<Integer,
            IndoorsBundle.LevelBundle> levelBundles) {
        levelFingerprints = new HashMap<>();
        knownBssids = new HashSet<>();
        for (Integer levelId: levelBundles.keySet()) {
            RadioMap radioMap = new RadioMap(levelBundles.get(levelId),config);
            levelFingerprints.put(levelId, radioMap);
            knownBssids.addAll(radioMap.getApIndexView().keySet());
        }
    }

    // update fingerprint filter parameters based on engine config
    private void reconfigureFingerprints() {
        for (Integer levelId : levelFingerprints.keySet())
            levelFingerprints.get(levelId).updateConfig(config);

    }

    /**
     * Setup filters for the current level and reset the filter bookkeeping.
     */
    private void initializeFilters(){
        // For the two known filter types, exactly one of mainFilter and gridFilter is set. The
        // recovery filter is always dropped.
        if(isParticleMode()) {
            mainFilter = new ParticleFilter2("regular", config,
                    levelFingerprints.get(currentLevelId), fingerprintMatcher);
            recoveryFilter = null;
            gridFilter = null;
        }
        else if(isGridMode()){
            mainFilter = null;
            recoveryFilter = null;
            gridFilter = new ParticleFilter(config, levelFingerprints.get(currentLevelId));
        }
        // NaN marks the log averages as unseeded; updateMainFilter seeds them from the first
        // residual.
        longTermLog = shortTermLog = Double.NaN;
        idleUpdates = stepsSinceEstimate = 0;
        lastGyroHeading = 0.0;
    }

    private boolean isParticleMode() {
        return config.filterType == PositioningConfig.FilterType.PARTICLE;
    }

    private boolean isGridMode() {
        return config.filterType == PositioningConfig.FilterType.GRID_BAYES;
    }

    /**
     * Keep known BSSID's sorted by decreasing RSSI, drop near-duplicate APs,
     * and cut weak RSSIs beyond the sample limit.
     */
    private void buildScanVector(Collection<Object> scans, CandidateBuffer scanVector) {

        //translate scans to bssid and RSSI arrays
        scanBssids.clear();
        scanRssi.clear();
        String bssid = "";
        int rssi = 0;
        for (Object scan : scans) {
            if (scan instanceof android.net.wifi.ScanResult) {
                android.net.wifi.ScanResult s = (android.net.wifi.ScanResult) scan;
                // Wi-Fi keys are normalized to match the fingerprint tables, e.g.
                // "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
                bssid = s.BSSID.replace(":", "").toUpperCase();
                rssi = s.level;

            } else if (scan instanceof org.altbeacon.beacon.Beacon) {
                org.altbeacon.beacon.Beacon b = (org.altbeacon.beacon.Beacon) scan;
                bssid = beaconScanner.beaconKey(b).toUpperCase();
                rssi = b.getRssi();

            } else if (scan instanceof ScanEntry) {
                ScanEntry sEntry = (ScanEntry) scan;
                bssid = sEntry.bssid;
                rssi = sEntry.level;
            }

            // Only APs present in some level's radio map survive. This happens before the
            // duplicate check, so an unknown AP never displaces a known one.
            if (!knownBssids.contains(bssid))
                continue;

            //insert into buffers, with RSSI in decreasing order.
            int pos = -1;
            boolean nearDuplicate = false;
            //check against prior scanned bssids to avoid overlapping BSSIDs
            for (int i = 0; i < scanRssi.size(); ++i) {
                //check RSSI insertion position
                if (pos == -1 && rssi >= scanRssi.get(i))
                    pos = i;

                //check BSSID similarity
                int matchingChars = countMatchingChars(bssid, scanBssids.get(i));
                // Two keys count as near-duplicates when at least 10 aligned characters match and
                // their RSSIs differ by at most 10 dB. For 12-character Wi-Fi keys that allows up
                // to two differing characters: keys differing only in the last two characters,
                // seen at -60 and -65, collapse. The entry seen first is kept, whichever is
                // stronger.
                if (matchingChars >= 10 && Math.abs(rssi - scanRssi.get(i)) <= 10) {
                    nearDuplicate = true;
                    break;
                }
            }
            if (pos == -1) pos = scanRssi.size();
            if (!nearDuplicate) {
                scanRssi.add(pos, rssi);
                scanBssids.add(pos, bssid);
            }
        }

        //process the collected APs, and restrict the scan Vector to a limited number of nearest APs
        int count = 0;
        // The first minScanKeys entries are always kept. After that the cut falls at the first RSSI
        // below rssiThreshold, and because the list is sorted, everything after it is weaker too.
        // With minScanKeys 3, threshold -80 and RSSIs -50, -60, -70, -75, -85, count ends at 4. A
        // minScanKeys of zero or less keeps every entry.
        for (; count < scanRssi.size(); ++count)
            if (config.minScanKeys > 0 && count >= config.minScanKeys &&
                    scanRssi.get(count) < config.rssiThreshold)
                break;

        scanVector.load(scanBssids, scanRssi, count);
    }

    /**
     * Counts the positions at which both BSSIDs have the same character.
     *
     * @param bssid1: first bssid to compare
     * @param bssid2: second bssid to compare
     * @return number of matching characters over the shorter length
     */
    private int countMatchingChars(String bssid1, String bssid2) {
        int iter = Math.min(bssid1.length(), bssid2.length());
        int count = 0;
        while (--iter >= 0)
            count += bssid1.charAt(iter) == bssid2.charAt(iter) ? 1 : 0;
        return count;
    }

    //internal storage for BSSID and RSSI parsing, read by buildScanVector()
    private static class ScanEntry {
        String bssid;
        int level;
    }

    /**
     * Schedule a WiFi scan, if applicable
     */
    private void scheduleScan() {
        // Wait for the recommended interval before scanning
        long curTime = System.currentTimeMillis();
        long wait = 0L;
        // Within updateIntervalMs of the last scan, the wait is the full interval, not the
        // remainder. With 5000 ms and a scan 2000 ms ago, the next starts about 7000 ms after that
        // scan. Otherwise the scan is posted at once.
        if ((curTime - lastScanTime) < config.updateIntervalMs)
            wait = config.updateIntervalMs;
        // Every call posts another run; pending posts from earlier calls are not removed.
        handler.postDelayed(scanRunnable, wait);
    }

    //returns the most recent compass azimuth
    private double getAzimuth() { return motionSensor.getAzimuth(); }

    //returns the gyro heading change since the previous filter update
    private double getHeadingDelta() {
        //get the current reading
        double gyroHeading = motionSensor.getGyroHeading();
        // lastGyroHeading is replaced on every call, so each delta covers only the time since the
        // previous update. It restarts from 0.0 after initializeFilters.
        double diffFromLast = GeoUtils.angleDifference(gyroHeading, lastGyroHeading);
        lastGyroHeading = gyroHeading;
        return diffFromLast;
    }

    /**
     * Start the recovery filter.
     * Only successfully initialized if the current scan buffer is useful, otherwise it waits.
     */
    private void startRecoveryFilter() {
        if (recoveryFilter != null ) {
            stopRecoveryFilter();
        }
        // The recovery filter gets no fingerprint matcher, unlike the main filter.
        recoveryFilter = new ParticleFilter2("recovery", config,
                levelFingerprints.get(currentLevelId), null);
        // If no informative scan is available, the recovery filter stays uninitialized until a
        // later reset feeds it.
        feedRecoveryFilter();
        notifyFilterMessage("Recovery filter instantiated");
    }

    //cease recovery filter operations
    private void stopRecoveryFilter() {
        if (recoveryFilter != null) {
            recoveryFilter = null;
        }
    }

    /**
     * Initialize the recovery filter from the most recent scan.
     */
    private void feedRecoveryFilter() {
        if (recoveryFilter != null && hasInformativeScan(scanVector)) {
            recoveryFilter.initialize(scanVector);
            // stepsSinceReset restarts only on a successful seed, so the recovery timeout counts
            // from that point.
            stepsSinceReset = 0;
        }
    }

    /**
     * Merge the recovery filter into the main filter.
     */
    private void mergeRecoveryFilter() {
        if (recoveryFilter == null) return;
        // The recovery filter stays set after merging; updateMainFilter decides whether to keep or
        // drop it.
        mainFilter.mergeFrom(recoveryFilter);
        stepsSinceReset = 0;
    }

    /**
     * Schedule a position update based on current filter state.
     */
    private void updateEstimate() {
        if (updateSkipped)  return;
        else if ((stateFlags & 0x02L) != 0L) return; //check if inactive flag is set

        //Compute the best estimated level, if successful (1).
        switch(levelSelector.estimate(stepsSinceEstimate, internalScanWindow, externalScanWindow)) {
            case 1:
                currentLevelId = levelSelector.getBestId();
                if (currentLevelId != NO_LEVEL) {
                    stateFlags &= ~(1L);
                    // Filters are rebuilt on every level decision, even when the same level is
                    // chosen again. This discards the current particle state and log averages.
                    initializeFilters();
                } else {
                    //enter dead reckoning state
                    stateFlags |= 1L;
                    currentLocation = null;
                    locationTime = System.currentTimeMillis();
                }
                if(levelSelector.getScores().size() > 0) {
                    StringBuilder levelScores = new StringBuilder();
                    for (Integer levelId : levelSelector.getScores().keySet()) {
                        levelScores.append(String.format("%d: %.2f, ", levelId, levelSelector.getScores().get(levelId)));
                    }
                    notifyFilterMessage(levelScores.toString());
                }
                break;
            default:
                break;
        }
        //dead reckoning state: no filter updates, poss level estimate above.  done.
        if (currentLevelId == NO_LOCATION || currentLevelId == NO_LEVEL) return;

        //If we obtained new scans, feed location filter, if running.
        boolean freshData = internalScanWindow.hasValidScans() || externalScanWindow.hasValidScans();
        boolean canUpdate = false;
        if(isParticleMode()) {
            //update after enough steps, or on fresh data while idle updates remain
            canUpdate = stepsSinceEstimate >= config.stepsPerUpdate
                    || (idleUpdates < config.maxIdleUpdates && freshData);
        }
        else if(isGridMode()) //weight on every step...
            canUpdate = freshData;

        // scanVector is cleared even without fresh data, so a steps-only update reaches the filter
        // with an empty scan vector.
        if (canUpdate) {
            scanVector.clear();
            if (freshData) {
                CandidateBuffer.merge(internalScanWindow.getUsableScans(),
                        externalScanWindow.getUsableScans(), scanVector, config.minScanKeys);
                //set all AP ID's to one dimensional vector, according the level fingerprint router list
                levelFingerprints.get(currentLevelId).mapApIndices(scanVector);
                //mark the scans of both windows as used
                internalScanWindow.markScansUsed();
                externalScanWindow.markScansUsed();
            }
            // increase the number of latent idle periods
            idleUpdates += stepsSinceEstimate == 0 ? 1 : 0;

            // Get heading readings
            double headingDelta = getHeadingDelta();

            //schedule a filter update
            final PosFilter filter = isParticleMode()? mainFilter:gridFilter;
            // The single-thread executor runs filter updates one at a time. The result comes back
            // through filterCallback as MSG_NOTIFY_FILTER and is applied on the main thread.
            executor.execute(new FilterRunnable(filter, recoveryFilter, scanVector,
                    stepsSinceEstimate, getAzimuth(), headingDelta, filterCallback));

            // Accumulated steps are consumed only when an update is actually scheduled; otherwise
            // they keep adding up.
            if (stepsSinceEstimate > 0){
                idleUpdates = 0;
                stepsSinceEstimate = 0;
            }
        }
    }

    /**
     * Sets or clears the inactive flag when no scans arrived for too long.
     */
    private void checkSensorTimeouts() {
        long now = System.currentTimeMillis();
        // The check starts 10 s after tracking began, or 60 s when Wi-Fi is used, since
        // trackingStartTime is set only in startTracking. The engine goes inactive only when the Wi-Fi
        // window has been silent over 60 s and the beacon window over 10 s.
        long timeout = 10000;
        if (config.usesWifi()) timeout = 60000;
        if (now - trackingStartTime > timeout) {
            boolean wifiInactive = now - internalScanWindow.getLastScanTime() > 60000;
            boolean beaconInactive = now - externalScanWindow.getLastScanTime() > 10000;
            if (wifiInactive && beaconInactive) { //no Wifi or Beacon Scans for too long, go inactive.
                if ((stateFlags & 0x02L) != 0L) {
                    //case: resuming stopped
                }
                //set inactive flag, reset location info
                stateFlags |= 0x02L;
                currentLocation = null;
                locationTime = now;
                levelSelector.reset();

            } else {
                //reset inactive flag
                stateFlags &= ~(0x02L);
            }
        }
    }

    /**
     * Tick handler - re-notifies on stale location and idle filter warnings, if appropriate.
     */
    private void onPeriodicTick() {
        if (state != EngineState.RUNNING)
            return;

        long now = System.currentTimeMillis();
        checkSensorTimeouts();

        //update location estimate if stale (pose updates without sensor events)
        if (now - locationTime > 4000)
            updateEstimate();

        //notify if location is new or stale
        if (locationTime > 0) {
            boolean newLocation = locationTime > lastNotifyTime;
            boolean notifyPeriod = now - lastNotifyTime > 4000l;
            if (newLocation || notifyPeriod)
                notifyLocationListeners();
        }
    }

    private void notifyStateChanged(){
        handler.obtainMessage(MSG_STATE).sendToTarget();
    }

    private void notifyLocationListeners() {
        assertMainThread();
        lastNotifyTime = System.currentTimeMillis();
        for (EngineListener listener : locationListeners) {
            listener.onLocation(currentLocation);
        }
    }

    private void notifyFilterStatus(String filterName, ParticleFilter2 filter,
                                    ParticleFilterDiagnostic stats){
        assertMainThread();
        for(FilterListener listener : filterListeners)
            listener.onFilterStatus(filterName, filter, stats);
    }

    private void notifyFilterMessage(String msg){
        assertMainThread();
        for(FilterListener listener : filterListeners)
            listener.onFilterMessage(msg);
    }

    private void notifyScanBatch(long interval, int batchCount, int size){
        assertMainThread();
        for(FilterListener listener : filterListeners)
            listener.onScanBatch(interval, batchCount, size);
    }

    private void notifyExternalScanBatch(long interval, int batchCount, int size){
        assertMainThread();
        for(FilterListener listener : filterListeners)
            listener.onExternalScanBatch(interval, batchCount, size);
    }

    /**
     * Throws AssertionError off the main thread; every notify method calls it first.
     */
    private void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new AssertionError("Not on main thread");
    }

    private void startScanners() {
        if (config.usesWifi()) startWifiScanning();
        if (config.usesIBeacon()) startBeaconScanning();
    }

    private void startWifiScanning(){
        // The WifiManager is fetched once and reused across later starts.
        if (wifiManager == null)
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        internalScanCount = 0;
        lastScanTime = 0L;
        scheduleScan();
        // With disassociateWifi the device leaves its Wi-Fi network while scanning;
        // stopWifiScanning reconnects.
        if (config.disassociateWifi) wifiManager.disconnect(); //disconnect from wifi network
    }

    private void startBeaconScanning(){
        if (beaconScanner == null) return;
        externalScanCount = 0;
            beaconScanner.startScan(new BeaconScanner.ScanResultCallback<Collection<org.altbeacon.beacon.Beacon>>() {
                @Override public void onResult(Collection<org.altbeacon.beacon.Beacon> scans) {
                    assertMainThread();
                    onScanResults((Collection) scans, false);
                }
            });
    }

    private void stopScanners() {
        // Without a context nothing is stopped; stop() clears the context only after this call.
        if (context == null) return;
        if (config.usesWifi())  stopWifiScanning();
        if (config.usesIBeacon()) stopBeaconScanning();
    }

    private void stopWifiScanning(){
        context.unregisterReceiver(scanReceiver); //stop listening for wifi scan events
        handler.removeCallbacks(scanRunnable); //drop scans posted but not yet started
        if (config.disassociateWifi)  wifiManager.reconnect();  //restore wifi networks
        lastScanTime = 0L;
        internalScanCount = 0;
    }

    private void stopBeaconScanning(){
        if (beaconScanner == null) return;
        beaconScanner.stopScan();
    }

    // Dispatch an incoming engine message, on the main looper
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_STATE:
                for (EngineListener listener : locationListeners)
                    listener.onStateChanged(state);
                break;

            case MSG_NOTIFY_FILTER:
                // ParticleFilter2 is tested first, so a particle filter result always goes to
                // updateMainFilter.
                if (msg.obj instanceof ParticleFilter2){
                    updateMainFilter();
                } else if (msg.obj instanceof ParticleFilter) { //for the GridFilter
                    updateGridFilter();
                }
                break;

            case MSG_TICK:
                onPeriodicTick();
                break;

            // Handled with internal set to false: it feeds the external window and neither updates
            // the scan interval nor schedules a Wi-Fi scan.
            case MSG_INTERNAL_SCAN:
                onScanResults((List<Object>) msg.obj, false);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true if the current scans correspond to a level and have at least one recognized AP.
     * The engine's own scan vector is rebuilt and checked.
     *
     * @param buffer scan buffer
     * @return boolean; true if at least one fingerprint AP matches the level fingerprint table
     */
    boolean hasInformativeScan(CandidateBuffer buffer) {
        if (currentLevelId != NO_LOCATION && currentLevelId != NO_LEVEL) {
            // Build the scan vector, collapsing nearby replicate APs
            scanVector.clear();
            CandidateBuffer.merge(internalScanWindow.getCurrentScans(), externalScanWindow.getCurrentScans(),
                    scanVector, config.minScanKeys);

            levelFingerprints.get(currentLevelId).mapApIndices(scanVector);
            //check for nonzero Ap IDs
            for (int i = 0; i < scanVector.getCount(); ++i)
                if (scanVector.ids[i] != -1)
                    return true;
        }
        return false;
    }

    /**
     * Sentinels at the bottom of the int range: NO_LOCATION before any level estimate, NO_LEVEL
     * when the selector found none. Both stop filter updates.
     */
    private static final int NO_LOCATION = Integer.MIN_VALUE + 1; //level not yet estimated
    private static final int NO_LEVEL = Integer.MIN_VALUE; //no level found by the level selection

    private static final int MSG_STATE = 1; //notify engine listeners of state change
    private static final int MSG_NOTIFY_FILTER = 2; //update local filters after executing runnable
    private static final int MSG_TICK = 3; // time to perform some scheduled tasks
    private static final int MSG_INTERNAL_SCAN = 4; // incoming scan data
}
