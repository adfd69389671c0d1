package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

internal object CloudXHttpClient {

    /**
     * One client shared by every caller, so prewarmed connections can be reused by later requests.
     */
    private val singleton = ContextSingleton { context: Context ->
        val builder = OkHttpClient.Builder()
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(context)))
            .addInterceptor(createLoggingInterceptor())
            .eventListenerFactory(MetricsEventListener.factory()) // track request metrics
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false) // Disable automatic retry on connection failure.

        builder.build()
    }

    fun instance(context: Context): OkHttpClient = singleton.get(context)

    /**
     * Built on first use from instance(context), so building it also builds the shared client.
     */
    private val gzipSingleton = ContextSingleton { context: Context ->
        instance(context).newBuilder()
            .addNetworkInterceptor(GzipRequestInterceptor())
            .build()
    }

    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /**
     * A host is recorded before its handshake is tried, so a failed prewarm is never repeated for
     * that host.
     */
    private val prewarmedHosts = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Starts a background TCP + TLS handshake with the host of [url], reusing the shared singleton.
     *
     * Optimisation only: failures are swallowed and a later real request simply pays the handshake
     * cost itself. Deduplicated per host.
     */
    fun prewarm(context: Context, url: String) {
        // URLs with no parsable host are ignored.
        val host = url.toHttpHostOrNull() ?: return
        if (!prewarmedHosts.add(host)) return

        // Capture the application context so the long-lived shared client never pins an Activity.
        val ctx = context.applicationContext
        // One daemon thread per new host. Being a daemon, it never keeps the process alive at
        // exit.
        Thread({
            // Catch and return instead of rethrowing so a background thread can't crash the app.
            val client = try {
                instance(ctx)
            } catch (e: Exception) {
                CXLogger.w("CloudXHttpClient", "prewarm client construction failed", e)
                return@Thread
            }
            prewarmConnection(client, url)
        }, "CloudXPrewarm").apply { isDaemon = true }.start()
    }

    // Only the TCP + TLS handshake matters, so a HEAD request is sent and the response is closed
    // at once; the connection stays pooled for the real request to reuse.
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        val request = Request.Builder().url(url).head().build()
        try {
            client.newCall(request).execute().use { }
        } catch (e: Exception) {
            // Logged at debug level only; the caller of prewarm never sees the failure.
            CXLogger.d("CloudXHttpClient", "prewarm request did not complete: ${e.message}" )
        }
    }
}
