/*
 * Builds a GET for a venue's level bundle from the stored base URL, adds Basic credentials and a
 * User-Agent when they are set, and runs it on a new thread. The thread fills the handler's body
 * and response, or its error, and then calls onSuccess or onFailure on that same thread. The URL
 * and headers are read when fetchNibundle is called, so the setters must run before it.
 */
package com.zalsalin.indoors.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Client of the bundle server.
 */
public class HttpApiClient {
    /**
     * Volatile, so a value set on one thread is seen by the thread that reads it.
     */
    private volatile String credentials;
    private volatile String baseUrl;
    private volatile String userAgent;

    /** HTTP Basic credentials of the following requests. */
    public void setCredentials(String user, String password) {
        // For user "a" and password "b" this joins them to "a:b" and stores "YTpi".
        credentials = Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    public void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * Fetches the radio map bundle of a venue's levels ({@code levels}: comma list) on a background
     * thread, and hands the answer to {@code handler}.
     */
    public void fetchNibundle(String venueId, String levels, final ResponseHandler handler) {
        // Levels are appended as given: venue "v" and levels "1,2" give base +
        // "/api/v1/venues/v/nibundle?levels=1,2".
        final HttpGet get = new HttpGet(baseUrl + "/api/v1/venues/" + venueId + "/nibundle?levels=" + levels);
        if (credentials != null) get.setHeader("Authorization", "Basic " + credentials);
        if (userAgent != null) get.setHeader("User-Agent", userAgent);
        new Thread() {
            public void run() {
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpResponse response = client.execute(get);
                    // An answer without an entity still gets an empty body, never null.
                    handler.body = response.getEntity() == null ? new byte[0]
                            : EntityUtils.toByteArray(response.getEntity());
                    handler.response = response;
                } catch (IOException e) {
                    handler.error = e.toString();
                } finally {
                    // Runs whether or not execute threw.
                    client.getConnectionManager().shutdown();
                }
                // A 404, for example, fills body and response but still ends in onFailure.
                if (handler.isSuccess()) handler.onSuccess();
                else handler.onFailure();
            }
        }.start();
    }
}
