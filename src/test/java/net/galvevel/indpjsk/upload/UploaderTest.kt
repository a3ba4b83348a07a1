/*
 * Tests upload profiles in three ways. First, UploadStore.encode/decode must round-trip every
 * profile type and tolerate odd JSON. Second, Uploader.tryUpload must pick which saved profiles
 * receive a capture, checked by recording request paths on a local HTTP server. Third, each
 * built-in profile must set its URL and headers on a connection. Only the second test saves
 * entries through UploadStore before uploading; the others work on values built in place.
 */
package net.galvevel.indpjsk.upload

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import net.galvevel.indpjsk.data.CaptureResult
import net.galvevel.indpjsk.data.PredefinedProfiles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    /**
     * The token has three dot-separated parts, and the middle one is unpadded base64url JSON
     * carrying qqnum and sync_8823; the last test expects these claims in extraInfo, while a token
     * without that shape ("plain") gives an empty map.
     */
    private val jwt = "h." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("""{"qqnum":"123","sync_8823":true}""".toByteArray()) + ".s"

    @Test
    fun entriesSurviveEncodeAndDecode() {
        // The ignore list holds both ignore forms, a whole-profile ignore ("cn") and one limited
        // to "mysekai" for "jp", so both must survive serialization.
        val mixin = UploadMixin(
            listOf(UploadMixinProfile("jp", listOf(UploadMixinStep("s", listOf("h1", "h2"), "suite")))),
            UploadMixinUpload(ignore = listOf(UploadIgnoreProfile("cn"), UploadIgnoreProfile("jp", listOf("mysekai")))),
        )
        // The list covers every profile type, a disabled entry, both URL modes (the each form with
        // a null middle slot) and an ignoreAll mixin.
        val entries = listOf(
            UploadEntry(true, UploadProfileHaruki("h", "code")),
            UploadEntry(false, UploadProfileReasona("r", jwt)),
            UploadEntry(true, UploadProfile8823("e")),
            UploadEntry(true, UploadProfileCustom("c", UploadUrlEach("u1", null, "u3"), mapOf("A" to "\$user_id"), mixin)),
            UploadEntry(true, UploadProfileCustom("g", UploadUrlGeneral("u"), emptyMap(),
                UploadMixin(emptyList(), UploadMixinUpload(ignoreAll = true)))),
        )
        val json = UploadStore.encode(entries)
        val back = UploadStore.decode(json)
        // Comparing re-encoded JSON rather than the lists makes any field dropped by decode show
        // up as a difference.
        assertEquals(json, UploadStore.encode(back))
        assertEquals(mixin, (back[3].profile as UploadProfileCustom).mixin)

        // Unknown type skipped, missing enabled = off, "null" URL and null header dropped, {} mixin = none.
        val odd = UploadStore.decode("""{"profiles":[{"profile":{"type":"X"}},{"profile":{"type":"CUSTOM","id":"o",
            "uploadUrl":{"mode":"each","suite":"null","mysekai":" m "},"headers":{"a":null,"b":1},"mixin":{}}}]}""")
        val o = odd.single().profile as UploadProfileCustom
        assertEquals(false, odd.single().enabled)
        // Beyond the cases named above, " m " is trimmed to "m", the absent third URL is null and
        // the numeric header 1 becomes the string "1".
        assertEquals(listOf(UploadUrlEach(null, "m", null), mapOf("b" to "1"), null), listOf(o.uploadUrl, o.customHeaders, o.mixin))
    }

    @Test
    fun tryUploadFollowsEnabledIgnoreAndExplicitIds() {
        // Handlers run on server threads, so every access to paths is synchronized.
        val paths = mutableListOf<String>()
        // Port 0 binds a free port; base is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                synchronized(paths) { paths += ex.requestURI.path }
                // A length of -1 sends the 200 with no response body.
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        // Each profile posts to base/id, so a recorded path names the profile that uploaded; a
        // null upload gives a profile without mixin.
        fun custom(id: String, upload: UploadMixinUpload?) =
            UploadProfileCustom(id, UploadUrlGeneral("$base/$id"), emptyMap(), upload?.let { UploadMixin(emptyList(), it) })
        // Entry a spells the profile "JP", and the empty result for step 1 relies on that entry
        // still matching jp.
        UploadStore.save(listOf(
            UploadEntry(true, custom("a", UploadMixinUpload(ignore = listOf(UploadIgnoreProfile("JP", listOf("mysekai")))))),
            UploadEntry(false, custom("b", null)),
            UploadEntry(true, custom("c", UploadMixinUpload(ignoreAll = true))),
            UploadEntry(true, custom("d", UploadMixinUpload(ignore = listOf(UploadIgnoreProfile("jp"))))),
            UploadEntry(true, UploadProfileCustom("e", UploadUrlEach(null, null, "$base/e"), emptyMap())),
        ))
        val jp = PredefinedProfiles.all.first { it.id == "jp" }
        val file = File.createTempFile("cap", null).apply { writeText("{}") }
        // The step copy sets explicitUploadIds on every call, and the recorded paths are drained
        // under the lock so each call sees only its own requests.
        fun upload(stepIdx: Int, explicit: Set<String> = emptySet(), only: Set<String>? = null): List<String> {
            val step = jp.steps[stepIdx].copy(explicitUploadIds = explicit)
            runBlocking { Uploader.tryUpload(CaptureResult(jp, step, "https://x/api/user/1", file), only) }
            return synchronized(paths) { paths.toList().also { paths.clear() } }
        }
        // b is disabled, c ignores all, d ignores all of jp, and e has no URL for this step,
        // leaving only a.
        assertEquals(listOf("/a"), upload(0))
        assertEquals(listOf<String>(), upload(1))
        // An explicit id makes c upload despite its ignoreAll.
        assertEquals(listOf("/c"), upload(1, explicit = setOf("c")))
        // With only set, c and e upload, a and d are excluded, and b stays off because it is
        // disabled.
        assertEquals(listOf("/c", "/e"), upload(2, only = setOf("c", "b", "e")))
        server.stop(0)
    }

    @Test
    fun outsideEndpointsGetTheirUrlsAndHeaders() {
        // openConnection does not connect, so preRequest can be inspected without a server: it
        // returns the final URL followed by each requested header value.
        fun headers(p: UploadProfile, type: String, vararg names: String): List<String?> {
            val conn = URL(p.getUploadUrl(type)).openConnection() as HttpURLConnection
            p.preRequest(conn, "https://x/api/suite/user/42", File("suite"))
            return listOf(conn.url.toString()) + names.map(conn::getRequestProperty)
        }
        assertEquals(
            listOf("https://toolbox-api-direct.haruki.seiunx.com/ios/script/code/upload", "1.0.1", "code"),
            headers(UploadProfileHaruki("h", "code"), "mysekai", "X-Script-Version", "X-Upload-Code"),
        )
        assertEquals(
            listOf("https://api-8823.resona.cn/api/public/V1/upload", "0.3.0", "42"),
            headers(UploadProfile8823("e"), "suite", "X-Script-Version", "X-User-Id"),
        )
        val r = UploadProfileReasona("r", jwt)
        // The birthday URL is checked only by prefix and by suffix, and the suffix carries the
        // token as a jwt query parameter.
        val birthday = headers(r, "birthday", "X-Script-Version", "X-User-Id")
        assertTrue(birthday[0]!!.startsWith("https://api.resona.cn/scripts/"))
        assertTrue(birthday[0]!!.endsWith("/mysekai_birthday_party/upload?jwt=$jwt"))
        assertEquals(listOf("0.4.2", "42"), birthday.drop(1))
        assertNull(r.getUploadUrl("other"))

        assertEquals(mapOf("QQ 号" to "123", "同步给 8823" to "true"), r.extraInfo)
        assertEquals(emptyMap<String, String>(), UploadProfileReasona("r", "plain").extraInfo)
    }
}
