/*
 * Links Kotlin to the core_vpn native library. The library is loaded once, when the object is
 * first used. It exposes native calls to boot, stop and shut down a session. Native callbacks send
 * step results to stepListener and log lines into VpnLog.
 */
package net.galvevel.indpjsk.vpn

import android.util.Log

object VpnBridge {
    private const val TAG = "VpnBridge"

    /**
     * Volatile, so a listener set on one thread is seen on whatever thread the native callbacks
     * run.
     */
    @Volatile
    var stepListener: ((stepId: String, resultUrl: String?) -> Unit)? = null

    /**
     * A failed load is logged and leaves isAvailable false; callers should check it before using
     * the external functions.
     */
    private val loaded: Boolean = try {
        System.loadLibrary("core_vpn")
        true
    } catch (e: Throwable) {
        Log.e(TAG, "loadLibrary core_vpn failed", e)
        false
    }

    val isAvailable: Boolean get() = loaded

    @JvmStatic
    external fun boot(tunFd: Int, stepsJson: String, proxy: String?): Boolean

    @JvmStatic
    external fun stopSession()

    @JvmStatic
    external fun shutdownSession()

    /** Called from native code (JNI). */
    @JvmStatic
    fun nativeStepResult(stepId: String, url: String?) {
        stepListener?.invoke(stepId, url)
    }

    @JvmStatic
    fun nativeLog(level: String, msg: String) {
        // Any unknown level string falls back to info.
        when (level) {
            "error" -> VpnLog.error(msg)
            "warn" -> VpnLog.warn(msg)
            "info" -> VpnLog.info(msg)
            else -> VpnLog.info(msg)
        }
    }
}
