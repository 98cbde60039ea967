/*
 * Checks the notification models: Gson reading of a notification list with conditions embedded as
 * strings, field defaults, Condition.evaluate, the enum from lookups, and Parcel round trips.
 * roundTrip writes a value, rewinds the parcel and reads the value back through the given creator.
 * Equality after the trip therefore shows that every field survived, nulls included.
 */
package com.brimevia.services.model.notification

import android.os.Parcel
import android.os.Parcelable
import com.brimevia.services.model.notification.Conditions.Condition
import com.brimevia.services.model.notification.Conditions.Condition.Operator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationModelsTest {
    /**
     * conditions holds a second JSON document as an escaped string. The second entry has only an
     * id and conditions text that is not JSON.
     */
    private val json = """[{"id":"1","title":"Welcome","type":"fullscreen","position":"top-left",
        "frequency":"boot","repeat_time":"daily","start_time":"2024-01-01T10:00:00Z",
        "conditions":"{\"android_version\":\"14\",\"network\":{\"wireless\":{\"is_available\":true,
        \"quality\":{\"operator\":\"more_or_equal\",\"value\":50},\"status\":1}},
        \"power\":{\"up_time\":{\"operator\":\"less\",\"value\":60}}}"},
        {"id":"2","conditions":"not json"}]"""

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinding is needed because writing leaves the position at the end, and reading from
        // there would find no data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun notificationsReadFromJsonWithDefaultsAndConditions() {
        val list: List<Notification> = Gson().fromJson(json, object : TypeToken<List<Notification>>() {}.type)
        // Destructuring needs at least two entries in the list.
        val (first, second) = list
        assertEquals(NotificationType.Fullscreen, first.type)
        assertEquals(NotificationPosition.TopLeft, first.position)
        assertEquals(NotificationFrequency.Boot, first.frequency)
        assertEquals(NotificationRepeatTime.Daily, first.repeatTime)
        // start_time is read into lastScheduledTime.
        assertEquals("2024-01-01T10:00:00Z", first.lastScheduledTime)
        val conditions = first.conditions!!
        assertEquals("14", conditions.androidVersion)
        val quality = conditions.network!!.wireless!!.quality!!
        // evaluate puts the configured value on the left. more_or_equal 50 holds for 40 (50 ≥ 40)
        // but not for 70, and less 60 holds for an up time of 90 (60 < 90).
        assertTrue(quality.evaluate(40))
        assertFalse(quality.evaluate(70))
        assertTrue(conditions.power!!.upTime!!.evaluate(90L))

        // A missing type, position or frequency falls back to PopUp, BottomRight or Once.
        // Conditions that do not parse become null instead of failing the whole list.
        assertEquals(NotificationType.PopUp, second.type)
        assertEquals(NotificationPosition.BottomRight, second.position)
        assertEquals(NotificationFrequency.Once, second.frequency)
        assertNull(second.lastScheduledTime)
        assertNull(second.conditions)

        assertEquals(first, roundTrip(first, kotlinx.parcelize.parcelableCreator<Notification>()))
    }

    @Test
    fun conditionOperatorsAndEnumLookups() {
        // With a null operator, 3 matched 3.0 as equal, while a null value failed even an Equal
        // test against 0. LessOrEqual includes the boundary 2 and More excludes it.
        assertTrue(Condition(null, 3.0).evaluate(3))
        assertFalse(Condition(Operator.Equal, null).evaluate(0))
        assertTrue(Condition(Operator.LessOrEqual, 2.0).evaluate(2))
        assertFalse(Condition(Operator.More, 2.0).evaluate(2))
        // Lookups ignore case. Unknown text falls back per enum: Once for frequency, Center for
        // position (unlike the BottomRight that a missing JSON key gives), null for repeat time
        // and PopUp for type.
        assertEquals(NotificationFrequency.Schedule, NotificationFrequency.from("SCHEDULE"))
        assertEquals(NotificationFrequency.Once, NotificationFrequency.from("weekly"))
        assertEquals(NotificationPosition.TopRight, NotificationPosition.from("Top-Right"))
        assertEquals(NotificationPosition.Center, NotificationPosition.from(""))
        assertEquals(NotificationRepeatTime.Hourly, NotificationRepeatTime.from("HOURLY"))
        assertNull(NotificationRepeatTime.from("never"))
        assertEquals(NotificationType.PopUp, NotificationType.from("banner"))
    }

    @Test
    fun handWrittenParcelsRoundTrip() {
        // Nulls sit in several nested fields, so the hand-written writeToParcel and CREATOR must
        // agree on the presence and order of every field for the round trip to compare equal.
        val network = Network(
            Network.Ethernet(true, null), Network.Internet(false), Network.Mobile(null, 2),
            Network.Wireless(true, Condition(Operator.More, 5.0), 1))
        assertEquals(network, roundTrip(network, Network.CREATOR))
        val power = Power(Condition(Operator.Less, 60.0), null)
        assertEquals(power, roundTrip(power, Power.CREATOR))
        assertEquals(NotificationType.Fullscreen, roundTrip(NotificationType.Fullscreen, NotificationType.CREATOR))
    }
}
