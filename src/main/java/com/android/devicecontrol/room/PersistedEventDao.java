/*
 * Room data access for persisted_events: every stored event in insertion order, a lookup by id,
 * and single-row insert and delete.
 */
package com.android.devicecontrol.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PersistedEventDao {
    /** In the order they were stored. */
    @Query("SELECT * FROM persisted_events ORDER BY rowid")
    List<PersistedEvent> getAllPersistedEvents();

    @Query("SELECT * FROM persisted_events WHERE id = :id")
    PersistedEvent getById(String id);

    /**
     * REPLACE makes SQLite delete the old row with the same id and insert a new one, so a
     * re-stored event gets a new rowid and moves to the end of getAllPersistedEvents.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PersistedEvent event);

    @Delete
    void deleteEvent(PersistedEvent event);
}
