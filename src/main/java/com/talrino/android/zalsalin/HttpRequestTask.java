package com.talrino.android.zalsalin;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One POST to a server, with its answer handed to a RequestListener on the main thread.
 */
public class HttpRequestTask extends AsyncTask<NameValuePair, Void, String>
{
	private final DefaultHttpClient client;
	private final String            url;
	private final String            clientVersion;
	private final String            user;
	private final String            password;
	private final byte[]            image;
	private final RequestListener   listener;
	// Set in the background when the server answered with a status other than 2xx.
	private String                  error = null;

	/**
	 * Both callers POST and pass 0 as unused.
	 */
	public HttpRequestTask(DefaultHttpClient client, String url, String method, int unused, String clientVersion, String user, String password, byte[] image, RequestListener listener)
	{
		this.client = client;
		this.url = url;
		this.clientVersion = clientVersion;
		this.user = user;
		this.password = password;
		this.image = image;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		listener.onStart();
	}

	@Override
	protected String doInBackground(NameValuePair... params)
	{
		try
		{
			HttpPost post = new HttpPost(url);
			post.setHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			post.setHeader("X-Client-Version", clientVersion);
			// The picture when there is one, else the form fields.
			if (image != null)
				post.setEntity(new ByteArrayEntity(image, ContentType.IMAGE_JPEG));
			else
				post.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));
			HttpResponse response = client.execute(post);
			// Reading the body also frees the pooled connection.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			int code = response.getStatusLine().getStatusCode();
			if (code < 200 || code > 299)
				error = "HTTP " + code + " " + response.getStatusLine().getReasonPhrase();
			return body;
		}
		catch (IOException e)
		{
			// No answer at all: the callers get a null body.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String body)
	{
		if (error != null)
			listener.onError(error);
		else
			listener.onSuccess(body);
	}
}
