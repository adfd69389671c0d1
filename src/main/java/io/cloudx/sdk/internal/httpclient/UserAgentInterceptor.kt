package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the User-Agent of every request. userAgentOrFallback() never blocks, so a call made before
 * the WebView user agent is warmed up carries the built fallback.
 */
internal class UserAgentInterceptor(
    private val userAgentProvider: UserAgentProvider
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("User-Agent", userAgentProvider.userAgentOrFallback())
            .build()
        return chain.proceed(request)
    }
}
