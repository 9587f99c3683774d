package com.talrino.android.zalsalin;

/**
 * Answer of an asynchronous call: a value or an error.
 */
public interface ResultCallback<T, E>
{
	void onSuccess(T value);
	void onFailure(E error);
}
