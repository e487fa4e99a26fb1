// Stand-in for the phone's modem and the operator's USSD service: a Robolectric shadow of
// TelephonyManager that answers sendUssdRequest from `replies`, a map from code to reply text.
package stubs

import android.os.Handler
import android.telephony.TelephonyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTelephonyManager

@Implements(TelephonyManager::class)
class ShadowUssdNetwork : ShadowTelephonyManager() {

    @Implementation
    fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val reply = replies[request]
        handler.post {
            if (reply != null) callback.onReceiveUssdResponse(realTelephonyManager, request, reply)
            else callback.onReceiveUssdResponseFailed(realTelephonyManager, request, TelephonyManager.USSD_RETURN_FAILURE)
        }
    }

    companion object { val replies = mutableMapOf<String, String>() }
}
