/*
 * Compresses outgoing request bodies with gzip before sending them, and sets Content-Encoding and
 * an exact Content-Length. Requests with no body, or that already declare a Content-Encoding, pass
 * through unchanged.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

internal class GzipRequestInterceptor : Interceptor {

    private fun gzip(body: RequestBody): RequestBody {
        val gzipped = Buffer()
        // The whole body is compressed into memory first, and use closes the sink so the gzip
        // trailer is written before the size is read.
        GzipSink(gzipped).buffer().use { body.writeTo(it) }
        // Wrap the compressed buffer in a body that reports its exact length.
        val length = gzipped.size
        return object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                // copyTo does not consume gzipped, so this body can be written more than once.
                gzipped.copyTo(sink.buffer)
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val body = original.body ?: return chain.proceed(original)
        if (original.header("Content-Encoding") != null) return chain.proceed(original)

        val gzippedBody = gzip(body)
        val gzipped = original.newBuilder()
            .header("Content-Encoding", "gzip")
            .header("Content-Length", gzippedBody.contentLength().toString())
            .method(original.method, gzippedBody)
            .build()

        return chain.proceed(gzipped)
    }
}
