package com.privonia.agent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Dials a USSD code and captures the network's response text.
 *  - dialDirect: uses TelephonyManager.sendUssdRequest and waits up to timeoutMs for the reply.
 *  - dialViaCall: plain ACTION_CALL fallback (dials, but result isn't captured).
 * Returns a Result with the success flag + a human-readable message.
 */
object UssdDialer {

    data class Result(val ok: Boolean, val text: String)

    fun dialDirect(ctx: Context, code: String, timeoutMs: Long = 40_000): Result {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return Result(false, "no telephony service")
        val latch = CountDownLatch(1)
        var ok = false
        var text = ""
        val cb = object : TelephonyManager.UssdResponseCallback() {
            override fun onReceiveUssdResponse(t: TelephonyManager, request: String, response: CharSequence) {
                // The latch makes these writes visible to the waiting thread after await returns.
                ok = true; text = response.toString(); latch.countDown()
            }
            override fun onReceiveUssdResponseFailed(t: TelephonyManager, request: String, failureCode: Int) {
                ok = false; text = "USSD failed (code $failureCode)"; latch.countDown()
            }
        }
        val h = Handler(Looper.getMainLooper())
        /**
         * Replies arrive on the main looper through h.
         */
        h.post {
            try { tm.sendUssdRequest(code, cb, h) }
            catch (e: Exception) { text = "sendUssdRequest error: ${e.message}"; latch.countDown() }
        }
        /**
         * Blocks the calling thread, so call this off the main thread: the request is posted to
         * the main looper and could not start while it waits.
         */
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) return Result(false, "USSD timeout")
        return Result(ok, text)
    }

    fun dialViaCall(ctx: Context, code: String): Result = try {
        // '#' would start a URI fragment and be cut off, so "*144#" is sent as "*144%23".
        val enc = code.replace("#", Uri.encode("#"))
        val i = Intent(Intent.ACTION_CALL, Uri.parse("tel:$enc"))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i)
        Result(true, "dialed via call intent (no response captured)")
    } catch (e: Exception) { Result(false, "call intent error: ${e.message}") }
}
