/*
 * Tests UssdDialer against Robolectric: dialViaCall must start a call intent, and dialDirect must
 * return the reply that ShadowUssdNetwork gives, a failure, or a timeout.
 */
package com.privonia.agent

import android.content.Intent
import android.os.Looper
import com.privonia.agent.UssdDialer.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShadowUssdNetwork
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class UssdDialerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun dialViaCallStartsCallWithEncodedHash() {
        assertTrue(UssdDialer.dialViaCall(app, "*144#").ok)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, i.action)
        // The '#' must be percent-encoded as %23 in the tel: URI.
        assertEquals("tel:*144%23", i.dataString)
    }

    @Test fun dialDirectGivesReplyFailureOrTimeout() {
        ShadowUssdNetwork.replies["*144#"] = "Balance: 5"
        assertEquals(Result(true, "Balance: 5"), offMain("*144#"))
        // "" has no entry in replies, so the shadow reports USSD_RETURN_FAILURE.
        assertEquals(Result(false, "USSD failed (code -1)"), offMain(""))
        // Called on the main thread with a 50 timeout, so the main looper is never idled and the
        // posted reply can't arrive.
        assertEquals(Result(false, "USSD timeout"), UssdDialer.dialDirect(app, "*144#", 50))
    }

    private fun offMain(code: String): Result {
        val f = Executors.newSingleThreadExecutor().submit<Result> { UssdDialer.dialDirect(app, code) }
        // Idling the main looper lets the shadow's posted callback run while dialDirect waits on
        // the worker thread.
        while (!f.isDone) shadowOf(Looper.getMainLooper()).idle()
        return f.get()
    }
}
