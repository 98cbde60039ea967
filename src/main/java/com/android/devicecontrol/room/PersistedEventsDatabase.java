/*
 * Room database with the single persisted_events table. It is built once per process, lazily, on
 * the first getDatabase call, and every later call returns that same instance, whose eventModel
 * gives the DAO.
 */
package com.android.devicecontrol.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The events not yet sent, kept across restarts of the service.
 */
@Database(entities = {PersistedEvent.class}, version = 1, exportSchema = false)
public abstract class PersistedEventsDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "persisted_events.db";

    // Volatile so that a thread that sees a non-null value on the unlocked first check also sees
    // the fully built database.
    private static volatile PersistedEventsDatabase sInstance;

    public abstract PersistedEventDao eventModel();

    public static PersistedEventsDatabase getDatabase(Context context) {
        if (sInstance == null) {
            synchronized (PersistedEventsDatabase.class) {
                // Checked again under the lock: two threads may both pass the first check, but
                // only the first to get the lock builds the database.
                if (sInstance == null) {
                    // Events are added from whichever thread produces them.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            PersistedEventsDatabase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return sInstance;
    }
}
