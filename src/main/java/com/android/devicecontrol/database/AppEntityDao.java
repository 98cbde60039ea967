/*
 * Queries on the apps table: lookup by id, the full list, an upsert, and deletion of a batch of
 * ids.
 */
package com.android.devicecontrol.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AppEntityDao {

    @Query("SELECT * FROM apps WHERE id = :id")
    AppEntity getById(String id);

    @Query("SELECT * FROM apps")
    List<AppEntity> getAll();

    /**
     * REPLACE makes an insert with an existing id overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppEntity appEntity);

    @Query("DELETE FROM apps WHERE id IN (:ids)")
    void deleteByIds(List<String> ids);
}
