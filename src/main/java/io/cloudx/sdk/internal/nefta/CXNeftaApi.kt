package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.executeRequest
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts a Nefta session init to the config's Nefta init URL. The answer carries the user's nuid;
 * a 204 or an answer without one gives a null nuid.
 */
internal class CXNeftaApi(
    context: Context,
    private val url: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.instance(context),
) {
    suspend fun init(request: JSONObject, headers: Map<String, Any>): CXResult<CXNeftaInitResponse> {
        val httpRequest = Request.Builder()
            .url(url)
            .apply { headers.forEach { (name, value) -> header(name, value.toString()) } }
            .post(request.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return executeRequest(
            httpClient,
            httpRequest,
            onOk = { _, body -> CXNeftaInitResponse(JSONObject(body).optString("nuid").ifBlank { null }).toSuccess() },
            onNoContent = { _, _ -> CXNeftaInitResponse(null).toSuccess() },
        )
    }
}

internal data class CXNeftaInitResponse(val nuid: String?)
