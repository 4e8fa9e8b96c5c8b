package io.github.qualeren.simulsub

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * One self-signed localhost certificate for every https test server. The JVM trusts it through
 * the trust-store properties, which OkHttp reads once, when the first client (Calls.BASE) is
 * built; [TestTlsFirst] sets them before any test runs.
 */
object TestTls {
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val serverCerts = HandshakeCertificates.Builder().heldCertificate(cert).build()

    init {
        val store = File.createTempFile("simulsub-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("test", cert.certificate)
            store.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** A started https server on localhost; its URLs are `server.url(path)`. */
    fun server(): MockWebServer = MockWebServer().apply {
        useHttps(serverCerts.sslSocketFactory(), false)
        start()
    }
}

/**
 * Sets [TestTls] up when the test run opens, before any class can load Calls (even
 * ByokTranslator.chatUrl does, through the Compose compiler's stability field).
 */
class TestTlsFirst : org.junit.platform.launcher.LauncherSessionListener {
    override fun launcherSessionOpened(session: org.junit.platform.launcher.LauncherSession) { TestTls }
}
