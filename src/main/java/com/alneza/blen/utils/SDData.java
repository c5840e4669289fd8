package com.alneza.blen.utils;

import com.quavirex.nprotocol.Events;

/**
 * An event and its data (hex) to be sent to the lock.
 */
public class SDData {
    private final Events event;
    private final String data;

    /**
     * The third argument (500 at the one caller, like its packet timeout in ms) is read by nothing.
     */
    public SDData(Events event, String data, int timeout) {
        this.event = event;
        this.data = data;
    }

    public Events getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
