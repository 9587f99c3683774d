/*
 * Builds one DefaultHttpClient on first request and keeps it in a static field, so every factory
 * instance hands out the same client. Its connection manager is pooled, with a 10 s connect
 * timeout and a 20 s read timeout.
 */
package com.talrino.android.zalsalin;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Gives the one HTTP client that all requests share.
 */
public class HttpClientFactory
{
	private static DefaultHttpClient client = null;

	public DefaultHttpClient createHttpClient()
	{
		// Locking on the class rather than the instance stops two factories on different threads
		// from each building a client.
		synchronized (HttpClientFactory.class)
		{
			if (client != null)
				return client;
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			// A pooling manager lets requests overlap.
			client = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
			return client;
		}
	}
}
