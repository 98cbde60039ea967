/*
 * Parcelable Gson model of the device conditions a notification can carry. Its nested Condition
 * compares a stored number against a reported status through a named operator.
 */
package com.brimevia.services.model.notification

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Conditions(
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("location") val location: Location? = null,
    @SerializedName("network") val network: Network? = null,
    @SerializedName("power") val power: Power? = null
) : Parcelable {

    @Parcelize
    data class Condition(
        @SerializedName("operator") val operator: Operator? = null,
        @SerializedName("value") val value: Double? = null
    ) : Parcelable {

        /**
         * The SerializedName names let Gson read these JSON strings, and value holds the same
         * string.
         */
        enum class Operator(val value: String) {
            @SerializedName("equal") Equal("equal"),
            @SerializedName("less") Less("less"),
            @SerializedName("less_or_equal") LessOrEqual("less_or_equal"),
            @SerializedName("not_equal") NotEqual("not_equal"),
            @SerializedName("more") More("more"),
            @SerializedName("more_or_equal") MoreOrEqual("more_or_equal");
        }

        fun evaluate(status: Int) = this.evaluate(status.toDouble())

        fun evaluate(status: Long) = this.evaluate(status.toDouble())

        /**
         * Int and Long statuses are widened to Double and end up here. A null value fails every
         * check, and a null operator counts as Equal. The stored value is the left operand: with
         * Less and value 5, status 7 gives 5 < 7, which is true, while status 3 gives false.
         */
        fun evaluate(status: Double): Boolean {

            val value = this.value ?: return false

            return when (this.operator ?: Operator.Equal) {
                Operator.Equal -> value == status
                Operator.Less -> value < status
                Operator.LessOrEqual -> value <= status
                Operator.NotEqual -> value != status
                Operator.More -> value > status
                Operator.MoreOrEqual -> value >= status
            }
        }
    }
}
