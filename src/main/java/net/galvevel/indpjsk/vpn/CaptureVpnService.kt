/*
 * Runs one capture session as a local VPN. onStartCommand routes intents to start or stop. start
 * checks the profile, its enabled steps and the engine, builds the tun and boots VpnBridge with a
 * JSON list of steps. The engine reports each capture to onStepResult, which records the file in
 * CaptureStateHolder and runs the step's postAction on an IO coroutine. Unless continueRun is set,
 * it stops the service once every step is in. release is the shared teardown for start, stop,
 * onRevoke and onDestroy.
 */
package net.galvevel.indpjsk.vpn

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Handler
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.galvevel.indpjsk.R
import net.galvevel.indpjsk.data.CaptureFiles
import net.galvevel.indpjsk.data.CaptureProfile
import net.galvevel.indpjsk.data.CaptureProfileStep
import net.galvevel.indpjsk.data.CaptureResult
import net.galvevel.indpjsk.data.PredefinedProfiles
import net.galvevel.indpjsk.data.SettingsStore
import net.galvevel.indpjsk.data.StepSelectionStore
import net.galvevel.indpjsk.state.CaptureStateHolder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local VPN: builds the tun, hands the enabled steps of the chosen profile to the native
 * engine, and turns each step result into a captured file and the step's postAction.
 */
class CaptureVpnService : VpnService() {
    /** Not cancelled on destroy, so an upload started by the last step still finishes. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Non-null only while a tun is open; release closes it, and whether it is set decides if the
     * engine session is stopped.
     */
    private var tun: ParcelFileDescriptor? = null
    private var profile: CaptureProfile? = null
    private var steps: List<CaptureProfileStep> = emptyList()
    /**
     * Ids of the steps already reported. It is a set, so a repeated result counts once. It is
     * guarded by its own lock because the engine adds to it off the main thread while start clears
     * it.
     */
    private val captured = mutableSetOf<String>()
    /**
     * Kept as one reference so release can check by identity that the bridge still holds this
     * service's listener before clearing it.
     */
    private val listener: (String, String?) -> Unit = ::onStepResult

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent.getStringExtra(EXTRA_PROFILE_ID))
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start(profileId: String?) {
        // Ends any running session first, so a second start replaces the old tun instead of
        // leaving it open.
        release(shutdown = false)
        val p = profileId?.let(PredefinedProfiles::byId)
            ?: return fail("找不到抓包配置: $profileId")
        val selection = StepSelectionStore.loadAll(this)
        val enabled = p.steps.filter { StepSelectionStore.isEnabled(selection, p.id, it.id) }
        if (enabled.isEmpty()) return fail("「${p.name}」没有启用的步骤")
        if (!VpnBridge.isAvailable) return fail("抓包核心 core_vpn 未加载")
        // Two failures are possible: building the tun throws, or establish returns null, which it
        // does when the app has no VPN permission.
        val fd = runCatching { buildTun() }.getOrElse { return fail("创建 VPN 失败: ${it.message}") }
            ?: return fail("创建 VPN 失败：未获得 VPN 授权")
        val dir = CaptureFiles.dir(this).apply { mkdirs() }
        val json = JSONArray()
        enabled.forEach {
            json.put(
                JSONObject().put("id", it.id).put("hosts", JSONArray(it.hosts)).put("path", it.path)
                    .put("file", File(dir, it.fileName).absolutePath)
            )
        }
        // Session state is assigned only once every check has passed, and the listener is set
        // before boot so the engine has it from its first result.
        tun = fd
        profile = p
        steps = enabled
        synchronized(captured) { captured.clear() }
        VpnBridge.stepListener = listener
        val proxy = if (SettingsStore.useProxy) SettingsStore.upstreamProxy else null
        // On a failed boot, release closes the new tun and stops the session. fail runs after
        // release, so the state ends as error, not idle.
        if (!VpnBridge.boot(fd.fd, json.toString(), proxy)) {
            release(shutdown = false)
            return fail("抓包核心启动失败")
        }
        CaptureStateHolder.setRunning()
        VpnLog.info("抓包已启动: ${p.name}（${enabled.size} 个步骤）")
    }

    private fun buildTun(): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress("10.8.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("223.5.5.5")
            .addDisallowedApplication(packageName)
        SettingsStore.bypassPackages.forEach {
            try {
                builder.addDisallowedApplication(it)
            } catch (_: PackageManager.NameNotFoundException) {
                VpnLog.warn("绕过应用未安装，已跳过: $it")
            }
        }
        return builder.establish()
    }

    /** Called by the engine, off the main thread. */
    private fun onStepResult(stepId: String, url: String?) {
        val p = profile ?: return
        val step = steps.firstOrNull { it.id == stepId } ?: return VpnLog.warn("未知步骤: $stepId")
        val result = CaptureResult(p, step, url.orEmpty(), File(CaptureFiles.dir(this), step.fileName))
        CaptureStateHolder.setCaptured(result.file)
        VpnLog.success("${step.name} 已捕获: ${result.file.name}")
        // Each postAction runs on the IO scope; a failure is logged, and the supervisor job keeps
        // it from cancelling other running actions.
        scope.launch {
            runCatching { step.postAction(result) }
                .onFailure { VpnLog.error("${step.name} 后续处理失败: ${it.message}") }
        }
        // With three enabled steps, the third distinct id makes the size 3 and all true. stop is
        // posted to the main looper because this runs on the engine's thread.
        val all = synchronized(captured) { captured.add(stepId); captured.size == steps.size }
        if (all && !SettingsStore.continueRun) {
            VpnLog.info("所有步骤已捕获，自动停止")
            Handler(mainLooper).post { stop() }
        }
    }

    private fun stop() {
        release(shutdown = false)
        VpnLog.info("抓包已停止")
        stopSelf()
    }

    override fun onRevoke() {
        VpnLog.warn("VPN 已被系统撤销")
        release(shutdown = true)
        super.onRevoke()
    }

    override fun onDestroy() {
        release(shutdown = true)
        super.onDestroy()
    }

    /** Ends the engine's session (or, with [shutdown], the engine itself) and closes the tun. */
    private fun release(shutdown: Boolean) {
        if (VpnBridge.stepListener === listener) VpnBridge.stepListener = null
        if (VpnBridge.isAvailable) {
            // shutdown ends the engine itself on revoke and destroy. Otherwise the session is
            // stopped only when a tun was open, so the release at the top of start leaves an idle
            // engine alone.
            if (shutdown) VpnBridge.shutdownSession() else if (tun != null) VpnBridge.stopSession()
        }
        tun?.close()
        tun = null
        CaptureStateHolder.setIdle()
    }

    private fun fail(message: String) {
        VpnLog.error(message)
        CaptureStateHolder.setError(message)
    }

    companion object {
        const val ACTION_START = "net.galvevel.indpjsk.START"
        const val ACTION_STOP = "net.galvevel.indpjsk.STOP"
        const val EXTRA_PROFILE_ID = "extra_profile_id"
    }
}
