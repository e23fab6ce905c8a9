package com.galvivo.base

import android.app.Activity
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmulatorDetectorTest {
    /**
     * Lazy, so the init provider is set up before the activity is built.
     */
    private val activity: Activity by lazy {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun robolectricDeviceIsNoKnownEmulator() {
        assertNull(EmulatorDetector(activity).checkEmulator())
        // isEmulator answers the string "0" when no check matches.
        assertEquals("0", Android.isEmulator())
    }

    @Test
    fun emulatorsRankByHitsTimesWeight() {
        val detector = EmulatorDetector(activity)
        val strong = detector.Emulator(10, "Strong").apply { increaseRate("a") }
        val weak = detector.Emulator(5, "Weak").apply { increaseRate("b"); increaseRate("c") }
        val none = detector.Emulator(20, "None")
        val ranked = mutableListOf(none, weak, strong).apply { sort() }
        // rate is hits times weight: Strong 1 × 10 = 10, Weak 2 × 5 = 10, None 0 × 20 = 0. The
        // sort puts the highest first.
        assertEquals(listOf(10, 10, 0), ranked.map { it.rate })
        assertEquals("None", ranked[2].emulatorName)
        // cause is the name followed by each reason, one per line.
        assertEquals("Weak\nb\nc", weak.cause)
    }
}
