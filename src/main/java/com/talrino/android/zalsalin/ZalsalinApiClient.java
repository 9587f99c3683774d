/*
 * Sends device-positioning requests to a server over HTTP and reports their outcomes through
 * callbacks. The constructor derives two device identifiers from the telephony service and builds
 * an HTTP client and a Gson parser. Those two are stored in static fields, so every instance uses
 * whichever was built last. trackPosition and resolveScans both check and set the static resolving
 * flag, so only one request of either kind runs at a time across all instances. Each request runs
 * as an HttpRequestTask whose listener clears the flag before it invokes the caller's callback.
 */
package com.talrino.android.zalsalin;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.zalsalin.indoors.IndoorsEngine.IndoorsLocation;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ZalsalinApiClient {


    private final boolean useHttps = true;
    private Context context = null;
    private String deviceId = null;
    private String uniqueId = null;
    private HttpRequestTask pendingRequest = null;

    private static boolean initialized = false;
    /**
     * Shared by every instance. It is set before a request starts and cleared only inside the
     * listener's onSuccess or onError.
     */
    private static boolean resolving = false;
    private static DefaultHttpClient httpClient = null;
    private static Gson gson =  null;

    public ZalsalinApiClient(Context context) {
        this.context = context;
        // buildDeviceKey and computeUniqueId both read the context, so the context must be
        // assigned first.
        this.deviceId = buildDeviceKey();
        this.uniqueId = computeUniqueId();
        this.httpClient = new HttpClientFactory().createHttpClient();
        this.gson = new GsonBuilder().create();
    }

    public String getBaseUrl() {
        // useHttps is final and true, so the scheme is always "https".
        String scheme = "http"+(useHttps ? "s" : "");
        return scheme + "://" + "api.positioning.example";
    }

    /**
     * Returns twelve zeros whenever hashDeviceId throws, including the "Invalid seed" case when
     * neither a device id nor a serial is available.
     */
    public String computeUniqueId() {
        String seedHash = "000000000000";
         try{
            seedHash = hashDeviceId();
        }catch (Exception e){
        }
        return seedHash;
    }

    // MD5 of the device id (or serial) plus a fixed suffix, in base 36, prefixed with "n"
    private String hashDeviceId() throws Exception {
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(this.context.TELEPHONY_SERVICE);
        String tmDevice = tm.getDeviceId();
        if (tmDevice == null) tmDevice = android.os.Build.SERIAL;
        if (tmDevice == null) throw new Exception("Invalid seed");
        String seed = tmDevice + "wxyz";
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(seed.getBytes());
        seed = new BigInteger(1, digester.digest()).toString(36);
        // Keeping 11 base-36 characters after "n" gives a 12-character id, the same length as the
        // zero fallback.
        seed = "n" + seed.substring(0, 11);
        seed = seed.toUpperCase();
        return seed;
    }

    public String buildDeviceKey() {
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(this.context.TELEPHONY_SERVICE);
        // No null check here, so a null id becomes "14-null" through string concatenation.
        String deviceId = tm.getDeviceId();
        return "14-" + deviceId;
    }

    public String getClientVersion() {
        return "3.5.9";
    }

    public void trackPosition(VPSCameraTracking.DTO tracking, String userId, String password, String vpsServerUrl, byte[] imageFile, ResultCallback<IndoorsLocation,String> callback){

        // A second call made while any request is pending fails at once through the callback and
        // sends nothing.
        if(resolving) {
            if (callback != null) {
                callback.onFailure(String.format("Scan resolve is running, please be patient."));
            }
            return;
        }

        // Tracking holds the shared flag too; both listener callbacks clear it.
        this.resolving = true;

        String requestUrl = String.format("%s/api/v1/sites/%s/tracking/", vpsServerUrl,tracking.position.siteID);
        new HttpRequestTask(this.httpClient, requestUrl, "POST", 0, this.getClientVersion(),userId,password ,imageFile, new RequestListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String body) {
                resolving = false;
                if (callback == null) return;
                // A null body means no answer came, which is reported as a failure.
                if (body == null) {
                    callback.onFailure("Network or certificate problem");
                } else {
                    VPSCameraTracking.DTO answer = gson.fromJson(body, VPSCameraTracking.DTO.class);
                    // A reply with no position or no lat is passed on as a successful null
                    // location, not as a failure.
                    if ( answer != null && answer.position != null && answer.position.lat != null){
                        IndoorsLocation indoorsLocation  = new IndoorsLocation( answer.position.siteID, answer.position.levelID.intValue(), answer.position.lat.doubleValue(), answer.position.lng.doubleValue(),answer.position.roc.doubleValue());
                        callback.onSuccess(indoorsLocation);
                    }else{
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onError(String error) {
                resolving = false;
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        }).execute();

    }

    public void resolveScans(String siteUrl, String scans, String stationId, String userId, String password, String siteId, List<Integer> levelsList, int mv, ResultCallback<String,String> callback) {

        if(resolving) {
            if (callback != null) {
                callback.onFailure(String.format("Scan resolve is running, please be patient."));
            }
            return;
        }

        this.resolving = true;

        // A null siteUrl falls back to the client's own base URL.
        if(siteUrl == null) siteUrl = getBaseUrl();

        String paramLevels = levelsList.toString();
        // The list's toString has its brackets and spaces removed. For example, [1, 2, 3] becomes
        // "1,2,3", and an empty list gives "[]", which becomes "".
        paramLevels = paramLevels.substring(1, paramLevels.length() - 1).replace(" ", "");

        String requestUrl = siteUrl + String.format("/api/v1/sites/%s/stations/%s/locate/", siteId, stationId);


        // No image is sent. Scans, mv and levels go to execute as name-value pairs instead.
        new HttpRequestTask(this.httpClient, requestUrl, "POST", 0, this.getClientVersion(),userId ,password, null ,new RequestListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String body) {
                resolving = false;
                if (callback != null) {
                    // The raw response body is handed over unparsed, even if it is null.
                    callback.onSuccess(body);
                }
            }

            @Override
            public void onError(String error) {
                resolving = false;
                if (callback != null) {
                    // Prefixes the listener's error text so callers can tell this failure apart
                    // from tracking failures.
                    callback.onFailure("Error while trying to resolve scans. " + error);
                }
            }

        }).execute( new BasicNameValuePair("scans", scans), new BasicNameValuePair("mv",""+mv), new BasicNameValuePair("levels",paramLevels));


    }

}
