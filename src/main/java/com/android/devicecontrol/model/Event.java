/*
 * Immutable server event. The two-argument constructor gives it a fresh random id, while the
 * three-argument one takes the id as given.
 */
package com.android.devicecontrol.model;

import org.json.JSONObject;

import java.util.UUID;

/**
 * An event for the server: an id, a type and its JSON payload.
 */
public class Event {
    private final String mId;
    private final String mType;
    private final JSONObject mJSONObject;

    public Event(String type, JSONObject jsonObject) {
        // A random version 4 UUID string, so ids of new events don't repeat in practice.
        this(UUID.randomUUID().toString(), type, jsonObject);
    }

    public Event(String id, String type, JSONObject jsonObject) {
        mId = id;
        mType = type;
        mJSONObject = jsonObject;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
