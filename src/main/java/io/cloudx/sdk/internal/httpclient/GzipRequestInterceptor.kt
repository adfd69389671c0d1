package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.e_2
import okio.f_2
import okio.q_2
import okio.x_2

internal class GzipRequestInterceptor : Interceptor {

    private fun gzip(body: RequestBody): RequestBody {
        val gzipped = e_2()
        // The whole body is compressed into memory before sending, so large bodies are held in
        // full.
        x_2.c(q_2(gzipped)).use { body.writeTo(it) }
        // Wrap the compressed buffer in a body that reports its exact length.
        val length = gzipped.I0()
        return object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = length
            override fun writeTo(sink: f_2) {
                gzipped.o0(sink)
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // Requests without a body pass through unchanged.
        val body = original.a() ?: return chain.a(original)
        // A body that already declares a Content-Encoding is sent as is, so it is never compressed
        // twice.
        if (original.d("Content-Encoding") != null) return chain.a(original)

        val gzippedBody = gzip(body)
        val gzipped = original.i()
            .f("Content-Encoding", "gzip")
            .f("Content-Length", gzippedBody.contentLength().toString())
            .h(original.h(), gzippedBody)
            .b()

        return chain.a(gzipped)
    }
}
