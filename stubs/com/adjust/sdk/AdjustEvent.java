// Stand-in for the Adjust SDK's AdjustEvent: an event token with callback parameters.
package com.adjust.sdk;

public class AdjustEvent {
    private final StringBuilder text = new StringBuilder("token=");

    public AdjustEvent(String eventToken) {
        text.append(eventToken);
    }

    public void addCallbackParameter(String key, String value) {
        text.append(" callback ").append(key).append('=').append(value);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
