package com.alrelor.app

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.Backend

class ApiTest : Harness() {
    @Before fun prefs() = Prefs.init(RuntimeEnvironment.getApplication())

    /** Runs one callback function; gives its value or error text, and checks it came on the main thread. */
    private fun <T> await(f: (Api.Cb<T>) -> Unit): Pair<T?, String?> {
        var r: Pair<T?, String?>? = null
        var onMain = false
        f(object : Api.Cb<T> {
            override fun onOk(v: T) { onMain = Looper.myLooper() == Looper.getMainLooper(); r = v to null }
            override fun onErr(msg: String) { onMain = Looper.myLooper() == Looper.getMainLooper(); r = null to msg }
        })
        settle({ r != null }, 8000)
        assertTrue("callback on the main thread", onMain)
        return r!!
    }

    /** A few-line server that records each request's Authorization header ("-" when absent). */
    private fun recorder(seen: MutableList<String>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen += ex.requestHeaders.getFirst("Authorization") ?: "-"
            val b = """{"success":true}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        start()
        Api.activeBase = "http://127.0.0.1:${address.port}/"
    }

    @Test fun errorsReachOnErrAsReadableText() {
        // A refused sign-in gives the server's message; login's useFallback only acts on a dead server.
        assertEquals("Invalid email or password", await<Pair<String, Api.User>> { Api.login("admin@example.com", "wrong", it) }.second)
        // An unknown endpoint names the code (AdminDoctorsFragment.serverHint looks for "404").
        assertEquals("HTTP 404", await<JSONObject> { Api.mobApiGet("nope.php", it) }.second)
        assertEquals(server.base(), Api.activeBase)
        // A dead server, as Notify's settings check calls it (useFallback false): readable text, base kept.
        val dead = Backend.start(0).also { it.stop() }.base()
        Api.activeBase = dead
        val e = assertThrows(Api.ApiError::class.java) { Api.call("settings.php", "GET", null, null, false) }
        assertEquals("Server theke response ashe ni", e.message)
        assertEquals(dead, Api.activeBase)
    }

    @Test fun onlyAdmCallsCarryTheToken() {
        Prefs.setToken("")
        val summary = { await<JSONObject> { Api.mobApiGet("admin_summary.php", it) }.first!! }
        assertEquals("Unauthorized", summary().optString("message"))
        val token = await<Pair<String, Api.User>> { Api.login("admin@example.com", "admin123", it) }.first!!.first
        Prefs.setToken(token)
        assertTrue(summary().optBoolean("success"))
        // With the token saved, a public fetch still sends no header; an adm call sends the bearer token.
        val seen = CopyOnWriteArrayList<String>()
        val rec = recorder(seen)
        try {
            await<List<Api.Doctor>> { Api.getDoctors(it) }
            await<JSONObject> { Api.mobApi("admin_profile.php", JSONObject(), it) }
        } finally { rec.stop(0) }
        assertEquals(listOf("-", "Bearer $token"), seen)
    }

    @Test fun multipartRefusesOtherExtensionsBeforeSending() {
        val exts = arrayOf("pdf", "doc", "docx")
        val exe = File.createTempFile("cv_", ".exe"); val pdf = File.createTempFile("cv_", ".PDF")
        val seen = CopyOnWriteArrayList<String>()
        val rec = recorder(seen)
        try {
            val e = assertThrows(Api.ApiError::class.java) { Api.multipart("apply.php", mapOf(), "resume", exe, exts) }
            assertEquals("File type allowed na (pdf/doc/docx)", e.message)
            assertTrue(seen.isEmpty())
            // The extension is matched without case; the upload goes out without a token.
            assertTrue(Api.multipart("apply.php", mapOf("job_id" to "1"), "resume", pdf, exts).optBoolean("success"))
            assertEquals(listOf("-"), seen)
        } finally { rec.stop(0); exe.delete(); pdf.delete() }
    }

    @Test fun urlAndNumberFormats() {
        assertEquals("a+b%26c%3D1", Api.url("a b&c=1"))
        assertEquals("", Api.url(null))
        // DoctorsFragment shows the fee as is and AdminDoctorsFragment keeps its digits ("Tk 300" -> 300);
        // AdminJobsFragment pre-fills numeric salary fields with numStr, so no ".0" may stay.
        assertEquals(listOf("Tk 300", "", "15000", "15000", "", "", "Negotiable", "1500.5"),
            listOf(Api.fmtFee(300.0), Api.fmtFee(Double.NaN), Api.numStr(15000.0), Api.numStr("15000.00"),
                Api.numStr(null), Api.numStr(JSONObject.NULL), Api.numStr("Negotiable"), Api.numStr(1500.5)))
    }
}
