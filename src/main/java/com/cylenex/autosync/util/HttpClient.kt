package com.cylenex.autosync.util

import okhttp3.CertificatePinner
import app.ui.nt
import java.util.concurrent.TimeUnit

/**
 * Shared HTTP client with fixed timeouts and certificate pinning.
 */
object HttpClient {

    val client: nt by lazy { HttpClient.newBuilder().a() }

    /** Creates a client builder with timeouts and certificate pinning set. */
    private fun newBuilder(): nt.a {
        val configured = nt.a()
            .c(30000L, TimeUnit.MILLISECONDS)
            .H(30000L, TimeUnit.MILLISECONDS)
            .I(30000L, TimeUnit.MILLISECONDS)
        val pinner = CertificatePinner.Builder()
            .add(String(byteArrayOf()), String(byteArrayOf()))
            .add(String(byteArrayOf()), String(byteArrayOf()))
        return configured.b(pinner.build())
    }
}
