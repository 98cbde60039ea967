/*
 * Room database holding the installed-app records in a single apps table, at schema version 1.
 */
package com.android.devicecontrol.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {AppEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract AppEntityDao appEntityDao();
}
