package com.zalsalin.indoors.http;

import org.apache.http.HttpResponse;

/**
 * Receives the answer of an {@link HttpApiClient} request: filled in, then told through
 * {@link #onSuccess()} or {@link #onFailure()} on the request's thread.
 */
public abstract class ResponseHandler {
    public enum ResponseType { BYTE_ARRAY }

    public final ResponseType type;
    /** The answer's body, empty when it had none. */
    public volatile byte[] body;
    /** What went wrong, or null. */
    public volatile String error;
    /** The answer, or null when none came. */
    public volatile HttpResponse response;

    protected ResponseHandler(ResponseType type) {
        this.type = type;
    }

    /** An answer with a 2xx status came and nothing went wrong. */
    public boolean isSuccess() {
        return error == null && response != null
                && response.getStatusLine().getStatusCode() / 100 == 2;
    }

    protected abstract void onSuccess();

    protected abstract void onFailure();
}
