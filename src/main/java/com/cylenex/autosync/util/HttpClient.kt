package com.cylenex.autosync.util

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Shared HTTP client with fixed timeouts and certificate pinning.
 */
object HttpClient {

    val client: OkHttpClient by lazy { HttpClient.newBuilder().build() }

    /** Creates a client builder with timeouts and certificate pinning set. */
    private fun newBuilder(): OkHttpClient.Builder {
        val configured = OkHttpClient.Builder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
        val pinner = CertificatePinner.Builder()
            .add(String(byteArrayOf()), String(byteArrayOf()))
            .add(String(byteArrayOf()), String(byteArrayOf()))
        return configured.certificatePinner(pinner.build())
    }
}
