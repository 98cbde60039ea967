package com.brimevia.services.newapiretrofit.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * An application to install or update, as the backend lists it. Every field has a default, so
 * Gson builds it through the no-argument constructor.
 */
@Parcelize
data class AppData(
    @SerializedName("id") var id: String? = null,
    @SerializedName("package_name") var packageName: String? = null,
    @SerializedName("version_code") var versionCode: String? = null,
    @SerializedName("version_name") var versionName: String? = null,
    @SerializedName("apk_path") var apkPath: String? = null,
    @SerializedName("file_size") var fileSize: Int = 0,
    @SerializedName("clear_data") var isClearData: Boolean = false,
    @SerializedName("uninstall_previous") var isUninstallPrevious: Boolean = false,
    @SerializedName("replace_existing") var isReplaceExisting: Boolean = false,
    @SerializedName("allow_test_package") var isAllowTestPackage: Boolean = false,
    @SerializedName("allow_downgrade") var isAllowDowngrade: Boolean = false,
    @SerializedName("launch_date_time") var launchDateTime: String? = null
) : Parcelable
