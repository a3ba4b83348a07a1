/*
 * Drives capture end to end under Robolectric. start() opens MainActivity, calls its private
 * requestVpnAndStart and hands the resulting intent to CaptureVpnService. Tests then read
 * CaptureStateHolder state, VpnLog messages and the config recorded by ShadowVpnServiceBuilder. A
 * finished step is simulated by writing the step file and calling VpnBridge.nativeStepResult.
 * setUp resets settings and saved uploads so every test begins from the same baseline.
 */
package net.galvevel.indpjsk.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import net.galvevel.indpjsk.App
import net.galvevel.indpjsk.MainActivity
import net.galvevel.indpjsk.data.CaptureFiles
import net.galvevel.indpjsk.data.SettingsStore
import net.galvevel.indpjsk.data.StepSelectionStore
import net.galvevel.indpjsk.state.CaptureStateHolder
import net.galvevel.indpjsk.state.CaptureStatus
import net.galvevel.indpjsk.stubs.ShadowVpnServiceBuilder
import net.galvevel.indpjsk.ui.CaptureViewModel
import net.galvevel.indpjsk.upload.UploadEntry
import net.galvevel.indpjsk.upload.UploadProfileCustom
import net.galvevel.indpjsk.upload.UploadStore
import net.galvevel.indpjsk.upload.UploadUrlGeneral
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class CaptureVpnServiceTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Both getters read the current flow value on every access, so assertions see state at that
     * moment.
     */
    private val state get() = CaptureStateHolder.state.value
    private val logs get() = VpnLog.logs.value.map { it.message }
    /**
     * The trailing 12345 is the user id that the $user_id header must resolve to.
     */
    private val suiteUrl = "https://production-game-api.sekai.colorfulpalette.org/api/suite/user/12345"

    @Before
    fun setUp() {
        // A null prepare result makes VpnService.prepare report permission as granted, so starting
        // skips the consent intent.
        ShadowVpnService.setPrepareResult(null)
        SettingsStore.selectedProfileId = "jp"
        SettingsStore.useProxy = false
        SettingsStore.bypassPackages = emptySet()
        SettingsStore.continueRun = false
        UploadStore.save(emptyList())
    }

    /**
     * The controller is kept so tearDown can pause, stop and destroy the activity opened by
     * start().
     */
    private var controller: ActivityController<MainActivity>? = null

    /** A frame left pending would keep later Compose tests from getting idle. */
    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    }

    /**
     * Enables exactly the given ids among the three jp steps and disables the rest; calling it
     * with no ids disables all of them.
     */
    private fun onlySteps(vararg ids: String) = listOf("suite", "mysekai", "mysekai_birthday")
        .forEach { StepSelectionStore.setEnabled(app, "jp", it, it in ids) }

    /** Starts capture as the screen's start button does, and delivers the intent to the service. */
    private fun start(): Pair<MainActivity, ServiceController<CaptureVpnService>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        val vm = ViewModelProvider(activity)[CaptureViewModel::class.java]
        // Gives the view model's uiState a collector for the whole activity lifetime while the
        // start request runs.
        activity.lifecycleScope.launch { vm.uiState.collect {} }
        // Idling the main looper runs the work posted during setup before the start request.
        shadowOf(Looper.getMainLooper()).idle()
        MainActivity::class.java.getDeclaredMethod("requestVpnAndStart")
            .apply { isAccessible = true }.invoke(activity)
        // nextStartedService takes the intent the activity sent; startCommand(0, 1) delivers it
        // with start id 1.
        val intent = shadowOf(app).nextStartedService
        return activity to Robolectric.buildService(CaptureVpnService::class.java, intent).create()
            .startCommand(0, 1)
    }

    @Test
    fun startBootsEngineWithSettingsAndEnabledSteps() {
        SettingsStore.useProxy = true
        SettingsStore.upstreamProxy = "127.0.0.1:8888"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.other"
            applicationInfo = ApplicationInfo().apply { packageName = "com.other" }
        })
        // "gone.app" is not installed, so the shadow builder's lookup fails for it and only
        // com.other can be excluded.
        SettingsStore.bypassPackages = setOf("com.other", "gone.app")
        onlySteps("suite", "mysekai_birthday")
        start()

        assertEquals(CaptureStatus.RUNNING, state.status)
        // The app's own package comes first, and the missing package is left out and logged
        // instead.
        assertEquals(
            listOf(app.packageName, "com.other"),
            ShadowVpnServiceBuilder.lastConfig!!.disallowedApplications,
        )
        assertTrue(logs.any { "gone.app" in it })
        // Exactly one session line must exist; after "steps " it holds a JSON array of the enabled
        // steps.
        val boot = logs.single { it.startsWith("core_vpn stand-in: session") }
        assertTrue(boot, "proxy 127.0.0.1:8888," in boot)
        val steps = JSONArray(boot.substringAfter("steps "))
        assertEquals(listOf("suite", "mysekai_birthday"), List(steps.length()) { steps.getJSONObject(it).getString("id") })
        // Each step's file lies in the capture directory under the step id.
        assertEquals(File(CaptureFiles.dir(app), "suite").path, steps.getJSONObject(0).getString("file"))
    }

    @Test
    fun stepResultIsUploadedInChunksAndCaptureStopsItself() {
        // Each entry holds a request path and its headers; single() assumes every header arrives
        // once.
        val got = LinkedBlockingQueue<Pair<String, Map<String, String>>>()
        val body = java.io.ByteArrayOutputStream()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = ex.requestBody.readBytes()
                // Only /ok bodies are appended, in arrival order, so the buffer reassembles the
                // chunks.
                if (ex.requestURI.path == "/ok") synchronized(body) { body.write(bytes) }
                got.add(ex.requestURI.path to ex.requestHeaders.mapValues { it.value.single() })
                ex.sendResponseHeaders(if (ex.requestURI.path == "/ok") 200 else 500, -1)
                ex.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        // Three values are placeholders to be filled from the capture, and X-Key is a literal.
        val headers = mapOf("X-Uid" to "\$user_id", "X-Src" to "\$original_url", "X-File" to "\$file_name", "X-Key" to "k")
        UploadStore.save(listOf(
            UploadEntry(true, UploadProfileCustom("ok", UploadUrlGeneral("$base/ok"), headers)),
            UploadEntry(true, UploadProfileCustom("bad", UploadUrlGeneral("$base/fail"), emptyMap())),
        ))
        onlySteps("suite")
        start()
        // A patterned 1,500,000-byte file, which the test expects to be split into two chunks.
        val data = ByteArray(1_500_000) { it.toByte() }
        val file = File(CaptureFiles.dir(app), "suite").apply { writeBytes(data) }
        VpnBridge.nativeStepResult("suite", suiteUrl)

        assertEquals(file, state.lastCapturedFile)
        // Three requests are expected, two chunks to /ok and one to /fail; each poll waits up to
        // 20 s, and !! fails on a timeout.
        val reqs = List(3) { got.poll(20, TimeUnit.SECONDS)!! }
        val ok = reqs.filter { it.first == "/ok" }.map { it.second }
        assertEquals(listOf("0", "1"), ok.map { it["X-chunk-index"] })
        ok.forEach {
            assertEquals("2", it["X-total-chunks"])
            // The com.sun.net.httpserver Headers class stores names with only the first letter
            // upper-case, hence "X-uid"; X-original-url is sent in addition to the custom headers.
            assertEquals(listOf("12345", suiteUrl, "suite", "k", suiteUrl), listOf("X-uid", "X-src", "X-file", "X-key", "X-original-url").map(it::get))
        }
        // Both chunks must carry the same upload id.
        assertEquals(1, ok.map { it["X-upload-id"] }.toSet().size)
        assertTrue(data.contentEquals(body.toByteArray()))
        // Completion is logged asynchronously, so the test polls, and the failing profile must log
        // its HTTP 500.
        waitFor { logs.any { "[ok] Suite 上传完成" in it } && logs.any { "[bad]" in it && "HTTP 500" in it } }
        server.stop(0)

        // With continueRun off, capture stops itself once the only step is done; idling lets the
        // stop reach IDLE.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CaptureStatus.IDLE, state.status)
        assertTrue(logs.contains("core_vpn stand-in: session stopped"))
    }

    @Test
    fun continueRunKeepsCapturingUntilStopped() {
        SettingsStore.continueRun = true
        onlySteps("suite")
        val (activity, service) = start()
        File(CaptureFiles.dir(app), "suite").writeText("{}")
        VpnBridge.nativeStepResult("suite", suiteUrl)
        shadowOf(Looper.getMainLooper()).idle()
        // With continueRun on, the status stays RUNNING after the step result.
        assertEquals(CaptureStatus.RUNNING, state.status)

        ViewModelProvider(activity)[CaptureViewModel::class.java].stopCapture(activity)
        // stopCapture starts the service again; that intent is delivered with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(CaptureStatus.IDLE, state.status)
        assertTrue(logs.contains("core_vpn stand-in: session stopped"))
        // Stopping the session alone does not shut the engine down; that is logged only at
        // destroy.
        service.destroy()
        assertTrue(logs.contains("core_vpn stand-in: engine shut down"))
    }

    @Test
    fun startWithoutEnabledStepsEndsInError() {
        onlySteps()
        start()
        // With no enabled step, start ends IDLE with an error naming the profile, and no session
        // is opened.
        assertEquals(CaptureStatus.IDLE, state.status)
        assertEquals("「日服」没有启用的步骤", state.errorMessage)
        assertTrue(logs.none { it.startsWith("core_vpn stand-in: session") })
    }

    /**
     * Polls every 20 ms for up to 20 s; on timeout, check fails with all log lines as its message.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { logs.joinToString("\n") }
            Thread.sleep(20)
        }
    }
}
