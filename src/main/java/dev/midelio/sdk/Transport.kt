package dev.midelio.sdk

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Default OkHttp client shared across transport calls. */
val defaultOkHttpClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()
}

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Assemble a batch envelope for [chunk], encode it as JSON, and POST it to [url].
 *
 * Returns:
 * - [FlushResult.Ok] for HTTP 200 — every event in the chunk plus any rejected entries from the body.
 * - [FlushResult.Split] for HTTP 413 — payload too large.
 * - [FlushResult.Retry] for HTTP 429 — delay taken from Retry-After (60 s if missing or invalid).
 * - [FlushResult.Drop] for HTTP 400 — bad envelope.
 * - [FlushResult.Disable] for HTTP 404 — unknown SDK key.
 * - [FlushResult.Retry] (null delay) for any other status and for request errors.
 */
internal suspend fun sendChunk(
    url: String,
    context: BatchContext,
    chunk: List<BufferedEvent>,
    httpClient: OkHttpClient = defaultOkHttpClient,
): FlushResult = withContext(Dispatchers.IO) {
    // Assembly and encoding sit outside the try, so their exceptions reach the caller instead of
    // becoming Retry.
    val batch = assembleBatch(context, chunk)
    val body = encodeBatch(batch)

    val request = Request.Builder()
        .url(url)
        .post(body.toRequestBody(JSON_MEDIA_TYPE))
        .header("Content-Type", "application/json")
        .build()

    // Timeouts from the client, including the 60 s callTimeout, arrive as IOException and become a
    // plain Retry.
    val response = try {
        httpClient.newCall(request).execute()
    } catch (_: IOException) {
        // Network error — transient, no Retry-After available.
        return@withContext FlushResult.Retry(retryAfterMs = null)
    } catch (_: Exception) {
        // Unexpected error — transient.
        return@withContext FlushResult.Retry(retryAfterMs = null)
    }

    // use closes the response on every branch, including those that never read the body.
    response.use { response ->
        when (response.code) {
            200 -> {
                // Parse rejected array if present.
                val rejected = mutableListOf<RejectedEvent>()
                try {
                    // The body can be read only once.
                    val bodyStr = response.body?.string() ?: ""
                    if (bodyStr.isNotEmpty()) {
                        val json = Json.parseToJsonElement(bodyStr).jsonObject
                        val rejectedArr = json["rejected"]?.jsonArray
                        rejectedArr?.forEach { item ->
                            val obj = item.jsonObject
                            // Taking content accepts both 3 and "3" as an index; entries lacking
                            // an index or code are skipped.
                            val index = obj["index"]?.jsonPrimitive?.content?.toIntOrNull()
                            val code = obj["code"]?.jsonPrimitive?.content
                            if (index != null && code != null) {
                                rejected.add(RejectedEvent(index, code))
                            }
                        }
                    }
                } catch (_: Exception) {
                    // Ignore parse errors on the 200 body; treat as clean accept.
                }
                // Rejected events are not removed from the accepted set.
                val accepted = chunk.map { it.client_event_id }.toSet()
                FlushResult.Ok(acceptedIds = accepted, rejected = rejected)
            }
            413 -> FlushResult.Split
            429 -> {
                val retryAfterHeader = response.header("Retry-After")
                // An HTTP-date Retry-After does not parse as a number and falls back to 60 s.
                val retryAfterSec = retryAfterHeader?.toDoubleOrNull() ?: 60.0
                // Fall back to 60 s for infinite, NaN or negative values.
                val boundedSec = if (retryAfterSec.isFinite() && retryAfterSec >= 0.0) retryAfterSec else 60.0
                // Fractional seconds are kept: "1.5" gives 1500 ms; huge values saturate at
                // Long.MAX_VALUE in toLong.
                val delayMs = boundedSec * 1_000.0
                FlushResult.Retry(delayMs.toLong())
            }
            400 -> FlushResult.Drop(reason = "bad_envelope")
            404 -> FlushResult.Disable(reason = "unknown_sdk_key")
            else -> FlushResult.Retry(retryAfterMs = null)
        }
    }
}
