package com.alneza.blen.utils.server;

import com.google.gson.JsonObject;

/**
 * Receives the result of a server request on the main thread.
 */
public interface ServerCallback {

    /** Offline push server reply whose "code" is not 0. */
    void handleServerRequestCompleted(JsonObject result);

    /** Bridge server reply, whatever its HTTP status. */
    void handleHuraRequestCompleted(HuraResponseObject response);

    void handleServerRequestFail(int code);
}
