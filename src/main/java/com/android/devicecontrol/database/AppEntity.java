/*
 * Room row of the apps table, with one getter and setter per column and the id as primary key.
 */
package com.android.devicecontrol.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An app installed from the backend's list: its backend id and when it was installed (ISO date).
 */
@Entity(tableName = "apps")
public class AppEntity {

    /**
     * The key column can't hold null, so the id starts as an empty string and setId turns null
     * into one.
     */
    @PrimaryKey
    @NonNull
    private String id = "";
    private String packageName;
    private String versionCode;
    private String installationDate;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Null becomes "" so the @NonNull key never gets null. Two rows given null ids then share
        // the key "", and with the DAO's REPLACE insert the later row overwrites the earlier.
        this.id = id == null ? "" : id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getInstallationDate() {
        return installationDate;
    }

    public void setInstallationDate(String installationDate) {
        this.installationDate = installationDate;
    }

    @NonNull
    @Override
    public String toString() {
        return "AppEntity{id=" + id + ", packageName=" + packageName + ", versionCode=" + versionCode
                + ", installationDate=" + installationDate + "}";
    }
}
