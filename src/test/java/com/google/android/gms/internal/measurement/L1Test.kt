// l1, package-private here, over the stand-in analytics service: a() asks it for an event id, b() answers null.
package com.google.android.gms.internal.measurement

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class L1Test {
    @Test
    fun asksTheServiceForAnEventIdAndAnswersNullWhenItCannot() {
        val asked = mutableListOf<F0_2>()
        val answers = mutableListOf<Bundle?>()
        val callback = F0_2 { answers += it }
        val task = l1(T0_2 { asked += it }, callback)
        task.a()
        assertEquals(listOf(callback), asked)
        assertEquals(listOf<Bundle?>(), answers)
        task.b()
        assertEquals(listOf<Bundle?>(null), answers)
    }
}
