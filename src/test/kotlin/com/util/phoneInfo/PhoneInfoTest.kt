/*
 * PhoneInfo.jniCall picks its action by the first argument. ADBCall runs the second argument as a
 * command and returns its output. GetAllSensors lists the sensors seen through
 * UnityPlayer.currentActivity, one "name vendor" line each. Any other name returns "Miss Match".
 */
package com.util.phoneInfo

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PhoneInfoTest {
    @Test
    fun jniCallRunsACommandListsSensorsAndRejectsOthers() {
        // The Kotlin string passes a literal backslash-n to printf, which turns each into a
        // newline.
        assertEquals("one\ntwo\n", PhoneInfo.jniCall("ADBCall", "printf one\\ntwo\\n"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Sensors are read through UnityPlayer.currentActivity, so it is set before GetAllSensors
        // is called.
        UnityPlayer.currentActivity = activity
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensor).setName("accel")
        // Adds the accelerometer named accel to the activity's shadowed SensorManager, so the
        // listing shows it with its vendor.
        shadowOf(activity.baseContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(sensor)
        assertEquals("accel ${sensor.vendor}\n", PhoneInfo.jniCall("GetAllSensors", ""))

        assertEquals("Miss Match", PhoneInfo.jniCall("Reboot", ""))
    }
}
