package com.talrino.android.zalsalin;

/**
 * Progress of one HttpRequestTask, called on the main thread.
 */
public interface RequestListener
{
	void onStart();
	// body is null when no answer came (network or certificate problem).
	void onSuccess(String body);
	void onError(String error);
}
