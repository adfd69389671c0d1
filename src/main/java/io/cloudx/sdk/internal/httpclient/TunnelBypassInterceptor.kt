package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds bypass headers for tunneling services like localtunnel.
 *
 * **LocaltunnelMe:**
 * - Requires the `bypass-tunnel-reminder` header to skip the reminder page
 */
class TunnelBypassInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Lowercased so host matching ignores case.
        val host = request.url.host.lowercase()

        val outgoingRequest = when {
            // Matches the bare domain and its subdomains. header() replaces any existing value,
            // and other hosts pass through unchanged.
            host.endsWith(".loca.lt") || host == "loca.lt" ||
            host.endsWith(".localtunnel.me") || host == "localtunnel.me" ->
                request.newBuilder()
                    .header("bypass-tunnel-reminder", "1")
                    .build()
            else -> request
        }
        return chain.proceed(outgoingRequest)
    }
}
