package com.android.devicecontrol.room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.android.devicecontrol.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event kept on the device until it is sent: its id, type and JSON payload as text.
 */
@Entity(tableName = "persisted_events")
public class PersistedEvent {
    @PrimaryKey
    @NonNull
    private final String id;
    private final String type;
    private final String json;

    public PersistedEvent(@NonNull String id, String type, String json) {
        this.id = id;
        this.type = type;
        this.json = json;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getJson() {
        return json;
    }

    /**
     * The event to queue again; a payload that no longer parses gives an event without one.
     */
    public Event toServicesSocketIoEvent() {
        JSONObject jsonObject = null;
        try {
            jsonObject = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // left without payload
        }
        return new Event(id, type, jsonObject);
    }
}
