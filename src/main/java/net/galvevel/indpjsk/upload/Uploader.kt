/*
 * Uploads captured files to enabled upload profiles by splitting each file into 1 MiB chunks, each
 * sent as its own POST request. tryUpload loads the stored entries and keeps those that are
 * enabled, in the optional id set, and not excluded by a custom profile's ignore rule. It then
 * calls uploadChunked for each profile in turn. A failure for one profile is logged and the loop
 * moves on, but cancellation propagates. uploadChunked resolves the target URL and reads the file
 * in order, and postChunk sends each chunk under one shared random upload id, throwing on any
 * non-200 status.
 */
package net.galvevel.indpjsk.upload

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.galvevel.indpjsk.data.CaptureResult
import net.galvevel.indpjsk.vpn.VpnLog

/**
 * 上传工具：从 [UploadProfile] 读取 URL 和预请求逻辑，执行分片上传。
 */
object Uploader {

    /**
     * Also the size of the reused read buffer, so no request body is ever larger than this.
     */
    private const val CHUNK_SIZE = 1024 * 1024 // 1MB

    /**
     * 依次分发单次捕获结果到所有匹配的配置。
     * Step 通过 `explicitUploadIds` 显式声明允许的 upload id，`uploadType` 仅影响文件类型目标路径。
     * Profile 通过 `mixin.upload.ignore` 声明主动忽略的捕获流程。
     *
     * @param onlyProfileIds 若非 null，则只向指定 profile id 集合上传。
     */
    suspend fun tryUpload(result: CaptureResult, onlyProfileIds: Set<String>? = null) {
        val all = UploadStore.load()
        val entries = all.filter { it.enabled }.let { list ->
            if (onlyProfileIds != null) list.filter { it.profile.id in onlyProfileIds } else list
        }
        val matched = entries.filter { entry ->
            val explicit = result.step.explicitUploadIds.contains(entry.profile.id)
            // A profile named in onlyProfileIds skips the ignore check, just as an id listed
            // explicitly by the step does.
            val requested = onlyProfileIds?.contains(entry.profile.id) == true
            if (explicit || requested) return@filter true
            val custom = entry.profile as? UploadProfileCustom
            // Profiles that are not UploadProfileCustom, or that have no mixin rule, yield false
            // here and are therefore never ignored.
            val ignores = custom?.mixin?.upload?.ignores(result.profile.id, result.step.uploadType) == true
            !ignores
        }
        if (matched.isEmpty()) return
        VpnLog.info("${result.step.name} 开始上传（${matched.size} 个配置）")
        for (entry in matched) {
            val profile = entry.profile
            try {
                val success = uploadChunked(
                    profile = profile,
                    originalUrl = result.url,
                    file = result.file,
                    type = result.step.uploadType,
                )
                // A false result, meaning an unknown type or no URL, logs nothing here.
                if (success) VpnLog.success("[${profile.id}] ${result.step.name} 上传完成")
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not swallowed by the catch-all
                // below, which would keep uploading to the remaining profiles.
                throw e
            } catch (e: Throwable) {
                VpnLog.error("[${profile.id}] ${result.step.name} 上传失败: ${e.message}")
            }
        }
    }

    /**
     * 上传文件到目标（分片）。
     * 根据 type 从 profile 取得上传地址，每个分片请求先经过 preRequest 处理。
     *
     * @param type 显式目标文件类型（"suite" / "mysekai" / "birthday"）；
     *             未指定时退化为文件名匹配。
     */
    suspend fun uploadChunked(
        profile: UploadProfile,
        originalUrl: String,
        file: File,
        type: String? = null,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            require(file.exists()) { "文件不存在: ${file.absolutePath}" }

            // An explicit type wins; otherwise the file name must match exactly, so
            // "mysekai_birthday" becomes "birthday" while "suite.bin" gives null.
            val resolvedType = type ?: when (file.name) {
                "suite" -> "suite"
                "mysekai" -> "mysekai"
                "mysekai_birthday" -> "birthday"
                else -> null
            }
            if (resolvedType == null) {
                VpnLog.error("${profile.id} 未知的文件类型 ${file.name}")
                return@withContext false
            }

            val url = profile.getUploadUrl(resolvedType)
            if (url.isNullOrBlank()) return@withContext false

            // One id for the whole file, sent with every chunk.
            val uploadId = randomUploadId()
            RandomAccessFile(file, "r").use { raf ->
                val fileSize = raf.length()
                // For example, 2,500,000 bytes gives (2,500,000 + 1,048,575) / 1,048,576 = 3
                // chunks: two full ones and a last one of 402,848 bytes. An empty file still sends
                // one zero-length chunk.
                val totalChunks = if (fileSize == 0L) 1
                else ((fileSize + CHUNK_SIZE - 1) / CHUNK_SIZE).toInt()
                val buffer = ByteArray(CHUNK_SIZE)

                VpnLog.info("[${profile.id}] ${file.name} 上传开始 ($fileSize bytes)")
                for (i in 0 until totalChunks) {
                    // readFully advances filePointer, so remaining shrinks by one chunk per pass;
                    // it is zero only for an empty file.
                    val remaining = fileSize - raf.filePointer
                    val bytesToRead = if (remaining <= 0) 0
                    else minOf(CHUNK_SIZE.toLong(), remaining).toInt()

                    if (bytesToRead > 0) {
                        raf.readFully(buffer, 0, bytesToRead)
                    }

                    // Only the first bytesToRead bytes of the shared buffer are sent, so leftover
                    // bytes from an earlier chunk are never transmitted.
                    val status = postChunk(
                        profile, url, uploadId,
                        i, totalChunks, originalUrl,
                        buffer, file, bytesToRead,
                    )
                    // The first failing chunk ends the upload. Later chunks are not sent, and the
                    // exception reaches tryUpload's log.
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw IOException("${file.name} 上传失败: HTTP $status")
                    }
                }
            }
            true
        }
    }

    private fun postChunk(
        profile: UploadProfile,
        url: String,
        uploadId: String,
        index: Int,
        total: Int,
        originalUrl: String,
        data: ByteArray,
        file: File,
        length: Int,
    ): Int {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                instanceFollowRedirects = true
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("X-Upload-Id", uploadId)
                setRequestProperty("X-Chunk-Index", index.toString())
                setRequestProperty("X-Total-Chunks", total.toString())
                setRequestProperty("X-Original-Url", originalUrl)
                setFixedLengthStreamingMode(length)
            }
            // This runs before outputStream opens the connection, so the profile can still change
            // request properties.
            profile.preRequest(conn, originalUrl, file)

            conn.outputStream.use { it.write(data, 0, length) }

            val resp = conn.responseCode
            if (resp != HttpURLConnection.HTTP_OK) {
                val body = try {
                    // Falls back to inputStream when there is no error stream and keeps 300
                    // characters at most. A read failure only drops the body from the message.
                    val errorStream = conn.errorStream ?: conn.inputStream
                    errorStream?.bufferedReader()?.use { it.readText().take(300) }
                } catch (_: Throwable) {
                    null
                }
                throw IOException("${profile.id} 分片 ${index + 1}/$total 上传失败: HTTP $resp ${body ?: ""}")
            }
            return resp
        } finally {
            conn.disconnect()
        }
    }

    private fun randomUploadId(): String {
        val chars = "0123456789abcdefghijklmnopqrstuvwxyz"
        return buildString(9) {
            // Nine characters from a 36-symbol alphabet give 36^9, about 1.0e14, possible ids.
            repeat(9) { append(chars[Random.nextInt(chars.length)]) }
        }
    }
}

internal fun tryParseUserId(url: String): String? {
    // For "/suite/user/5" the scan reaches 's' first, so the second group captures "5". For
    // "/api/user/123" the first group captures "123".
    val pattern = Regex("""/user/(\d+)|suite/user/(\d+)""")
    val m = pattern.find(url)
    // The alternative that did not match leaves its group empty, so takeIf picks the filled group.
    // No match at all returns null.
    val raw = m?.groupValues?.get(1)?.takeIf { it.isNotEmpty() } ?: m?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }
    return raw?.takeIf { it.isNotEmpty() }
}
