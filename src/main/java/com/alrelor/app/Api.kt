/*
 * Wraps the app's server calls. Screens call the callback functions at the bottom of the object.
 * Each function hands a task object to bg, which runs it on a new thread and posts the outcome to
 * the main thread. call and multipart both build on send, which opens one HttpURLConnection
 * against activeBase and parses the reply as a JSON object. activeBase is shared state for the
 * whole process: once call switches to the fallback, every later request uses it. Failures travel
 * as exception messages, and bg passes them to the callback's onErr.
 */
package com.alrelor.app

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Talks to the mobile API. Each callback function runs its helper class on a background thread and
 * reports on the main thread through ApiThreadOk / ApiThreadErr.
 */
object Api {
    // The alrelor.api.base system property points runs and tests at another server, the fallback too.
    var fallbackBase: String = System.getProperty("alrelor.api.base") ?: "https://app.example/api/api_mobile/"
    /**
     * When alrelor.api.base is set, both bases get the same value, so the equality check in call
     * stops any fallback retry. call reassigns this field from background threads.
     */
    var activeBase: String = System.getProperty("alrelor.api.base") ?: "https://app.example/api/mobile/"
    var LAST_EMAIL = ""

    /**
     * T is contravariant (in), so a Cb<Any?> is accepted wherever a Cb<T> is expected. Through bg,
     * exactly one of the two methods runs, on the main thread.
     */
    interface Cb<in T> { fun onOk(v: T); fun onErr(msg: String) }
    /**
     * Extends Exception, not IOException, so call never retries on it. Its message is the text
     * that bg passes to onErr.
     */
    class ApiError(msg: String) : Exception(msg)

    data class FeedItem(val type: String, val id: Int, val title: String, val subtitle: String, val text: String, val imageUrl: String, val createdAt: String)
    data class Notice(val id: Int, val title: String, val content: String, val mediaType: String, val mediaUrl: String, val linkUrl: String, val createdAt: String)
    data class GalleryItem(val id: Int, val title: String, val description: String, val type: String, val mediaUrl: String, val thumbUrl: String)
    data class Service(val id: Int, val name: String, val category: String, val description: String, val details: String, val imageUrl: String, val isFeatured: Boolean)
    data class Doctor(val id: Int, val name: String, val specialty: String, val qualification: String, val bio: String, val photoUrl: String, val phone: String, val fee: String, val days: String, val timeStart: String, val timeEnd: String)
    data class Job(val id: Int, val title: String, val department: String, val location: String, val employmentType: String, val salary: String, val vacancy: Int, val description: String, val requirements: String, val imageUrl: String, val deadline: String, val expired: Boolean)
    data class Settings(val appName: String, val logoUrl: String, val phone: String, val email: String, val address: String, val website: String)
    data class AboutSection(val heading: String, val content: String, val imageUrl: String)
    data class AboutData(val sections: List<AboutSection>, val phone: String, val email: String, val address: String, val website: String)
    data class BookResult(val refNo: String)
    data class ApplyResult(val appNo: String)
    data class MyAppointment(val referenceNo: String, val patientName: String, val doctorName: String, val specialty: String, val date: String, val time: String, val status: String, val statusNote: String, val createdAt: String)
    data class MyApplication(val applicationNo: String, val fullName: String, val jobTitle: String, val department: String, val status: String, val createdAt: String)
    data class User(val id: Int, val name: String, val email: String, val role: String, val photoUrl: String, val isSuperAdmin: Boolean = false, val permissions: String = "")
    data class AdmStats(val appts_total: Int, val appts_pending: Int, val appts_today: Int, val apps_total: Int, val apps_pending: Int, val notices_active: Int, val doctors: Int, val jobs_open: Int, val unread_messages: Int)
    data class AdmApplication(val id: Int, val appNo: String, val name: String, val email: String, val phone: String, val gender: String, val qualification: String, val experience: String, val address: String, val coverNote: String, val resumeUrl: String, val status: String, val createdAt: String, val jobTitle: String)
    // type carries the reason and message the status note (AdmAppointmentsCall passes them in those slots).
    data class AdmAppointment(val id: Int, val reference_no: String, val patient_name: String, val patient_phone: String, val patient_age: Int?, val doctor_name: String, val preferred_date: String, val preferred_time: String, val type: String, val status: String, val message: String, val created_at: String) {
        // These are read-only aliases over the constructor fields, computed on each access.
        // Data-class equals, hashCode and copy use only the constructor properties, so the aliases
        // play no part in them.
        val ref get() = reference_no; val patient get() = patient_name; val phone get() = patient_phone; val age get() = patient_age
        val doctor get() = doctor_name; val date get() = preferred_date; val time get() = preferred_time; val reason get() = type; val note get() = message
    }
    data class AdmDoctor(val id: Int, val name: String, val specialty: String, val qualification: String, val registrationNo: String, val bio: String, val photoUrl: String, val phone: String, val fee: String, val consultationDays: String, val timeStart: String, val timeEnd: String, val isFeatured: Boolean, val isPublished: Boolean) {
        val days get() = consultationDays
    }
    data class AdmGalleryItem(val id: Int, val title: String, val description: String, val type: String, val category: String, val thumbUrl: String, val eventDate: String, val isPublished: Boolean, val createdAt: String)
    data class AdmJob(val id: Int, val title: String, val department: String, val location: String, val employmentType: String, val vacancyCount: Int, val salaryMin: String, val salaryMax: String, val salaryNote: String, val description: String, val requirements: String, val imageUrl: String, val deadline: String, val isPublished: Boolean, val createdAt: String)
    data class AdmService(val id: Int, val name: String, val categoryId: Int, val category: String, val description: String, val details: String, val imageUrl: String, val isFeatured: Boolean, val isPublished: Boolean)
    data class AdmCategory(val id: Int, val name: String)
    data class AdmUser(val id: Int, val name: String, val email: String, val role: String, val photoUrl: String, val isActive: Boolean, val isSuperAdmin: Boolean, val permissions: String)
    data class AdmMessage(val id: Int, val name: String, val phone: String, val email: String, val subject: String, val message: String, val status: String, val createdAt: String)
    data class AdmNotice(val id: Int, val title: String, val content: String, val mediaType: String, val mediaUrl: String, val linkUrl: String, val isActive: Boolean, val createdAt: String)
    data class AdmSettings(val appName: String, val siteName: String, val phone: String, val email: String, val address: String, val logoUrl: String)
    /**
     * A four-value tuple, used as the result type of admSummary.
     */
    data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    // ---------- Transport ----------

    /**
     * Sends body as JSON to activeBase + path. With useFallback set, a failed connection switches
     * activeBase to the fallback base once and tries again.
     */
    fun call(path: String, method: String, body: String? = null, token: String? = null, useFallback: Boolean = false): JSONObject =
        try { send(path, method, token, "application/json; charset=utf-8", body?.toByteArray()) } catch (e: IOException) {
            // Only one retry: the recursive call passes useFallback false, and a base already
            // equal to the fallback gives up at once. Example: the primary is unreachable,
            // activeBase becomes the fallback, and a second failure throws ApiError. The
            // IOException's own message is dropped.
            if (!useFallback || activeBase == fallbackBase) throw ApiError("Server theke response ashe ni")
            // The switch lasts for the rest of the process, so every later send goes to the
            // fallback base, multipart included.
            activeBase = fallbackBase
            call(path, method, body, token, false)
        }

    /**
     * A plain GET with no token and no fallback; call runs send on the current thread.
     */
    suspend fun get(path: String): JSONObject = call(path, "GET")

    /** Posts fields and one file as multipart/form-data, without a token. */
    fun multipart(path: String, fields: Map<String, String>, fileField: String, file: File, allowedExts: Array<String>): JSONObject {
        // File.extension is the text after the last dot, lowercased here, so allowedExts entries
        // must be lowercase and have no dot. report.PDF passes for arrayOf("pdf"), but an entry
        // "PDF" never matches, and a name with no dot yields "".
        if (file.extension.lowercase() !in allowedExts) throw ApiError("File type allowed na (" + allowedExts.joinToString("/") + ")")
        // The boundary is a fixed prefix plus the current time in milliseconds. The same b goes
        // into the Content-Type header, so the body and the header agree.
        val b = "----alrelor" + System.currentTimeMillis()
        val out = ByteArrayOutputStream()
        // Each text field becomes one part: a boundary line, a Content-Disposition header, a blank
        // line, the value and a CRLF.
        fields.forEach { (k, v) -> out.write("--$b\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray()) }
        out.write("--$b\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"${file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
        // The whole file is read into memory before sending. The closing boundary ends with the
        // extra -- that marks the end of the body.
        out.write(file.readBytes()); out.write("\r\n--$b--\r\n".toByteArray())
        // No token is sent and there is no fallback retry. Only IOException is mapped, so an
        // ApiError from send (an HTTP error or an unreadable reply) passes through with its own
        // message.
        return try { send(path, "POST", null, "multipart/form-data; boundary=$b", out.toByteArray()) } catch (e: IOException) {
            throw ApiError("Server theke response ashe ni")
        }
    }

    // Throws IOException when no exchange happens, ApiError for an HTTP error or an unreadable reply.
    private fun send(path: String, method: String, token: String?, type: String, payload: ByteArray?): JSONObject {
        // path is appended unchanged; the default bases end in a slash. activeBase is read at this
        // moment, so a fallback switch applies from the next request on.
        val c = URL(activeBase + path).openConnection() as HttpURLConnection
        try {
            // The connect timeout is 15 s and the read timeout is 30 s. Either expiry raises an
            // IOException, which call may turn into a fallback retry.
            c.requestMethod = method; c.connectTimeout = 15000; c.readTimeout = 30000
            c.setRequestProperty("Accept", "application/json")
            // A null, empty or blank token sends the request without an Authorization header.
            if (!token.isNullOrBlank()) c.setRequestProperty("Authorization", "Bearer $token")
            if (payload != null) {
                // Content-Type and a body are set only when there is a payload, so requests
                // without a payload (GET through call) send neither.
                c.doOutput = true; c.setRequestProperty("Content-Type", type)
                c.outputStream.use { it.write(payload) }
            }
            // Reading responseCode performs the exchange, so connection failures surface here as
            // IOException.
            val code = c.responseCode
            // Any 4xx or 5xx stops here, before the body is read, so the message is only the code,
            // e.g. HTTP 404.
            if (code >= 400) throw ApiError("HTTP $code")
            val text = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // A reply that is not a JSON object (empty, HTML or a JSON array) becomes an ApiError
            // in place of the parser's exception.
            return try { JSONObject(text) } catch (e: Exception) { throw ApiError("Server theke response ashe ni") }
        } finally { c.disconnect() }
    }

    /** Throws when the reply says success false or carries an error key. */
    fun throwIfErr(j: JSONObject) {
        // Example: {"success":false,"message":"Slot taken"} throws "Slot taken". {"error":""}
        // throws too, and since every message key is blank its text falls back to Request failed.
        // A reply with neither key passes.
        if ((j.has("success") && !j.optBoolean("success")) || j.has("error")) throw ApiError(parseErr(j, "Request failed"))
    }

    /**
     * Returns the first non-blank value among message, error and msg, in that order. The "null"
     * test skips keys holding JSON null, which optString renders as that text.
     */
    fun parseErr(j: JSONObject, fallback: String): String =
        listOf("message", "error", "msg").map { j.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" } ?: fallback

    /** Runs block with the saved admin token. */
    fun adm(block: (String) -> JSONObject): JSONObject = block(Prefs.getToken())

    /**
     * Form-encodes a value for query strings: null becomes the empty string and a space becomes +.
     */
    fun url(s: String?): String = URLEncoder.encode(s ?: "", "UTF-8")

    /** NaN (no fee) gives "", otherwise e.g. "Tk 300". */
    fun fmtFee(v: Double): String = if (v.isNaN()) "" else "Tk " + numStr(v)

    /** null gives "", whole numbers lose ".0" (15000.0 -> "15000"), other text stays as it is. */
    fun numStr(v: Any?): String = when (v) {
        // JSON null also maps to "", not the text null. A string that parses as a number goes back
        // through the Number branch: "15000.0" becomes 15000.0, then "15000", while "12.5" stays
        // "12.5". Other text is returned unchanged.
        null, JSONObject.NULL -> ""
        is Number -> v.toDouble().let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
        else -> v.toString().let { s -> s.toDoubleOrNull()?.let { numStr(it) } ?: s }
    }

    // ---------- Callback functions ----------

    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * The cast to Cb<Any?> is unchecked. Nothing here ties task's result to the callback's T, so
     * each callback function below must pair a Cb<X> with a task that returns X.
     */
    @Suppress("UNCHECKED_CAST")
    private fun bg(cb: Cb<*>, task: () -> Any?) {
        // Each request gets a fresh thread, with no pool and no cancellation. Results arrive even
        // if the requesting screen is gone, so callbacks must check that their screen still
        // exists.
        Thread {
            val c = cb as Cb<Any?>
            // task runs here on the background thread. Its value, or the message of any Throwable,
            // is captured in r, and only r runs on the main thread. A Throwable with no message
            // reports Something went wrong.
            val r: () -> Unit = try { ApiThreadOk(c, task()) } catch (e: Throwable) { ApiThreadErr(c, e.message ?: "Something went wrong") }
            // Posting keeps onOk and onErr on the main thread. An exception thrown inside the
            // callback is not caught by the try above.
            main.post { r() }
        }.start()
    }

    /**
     * Each function below only picks the task and its arguments. All of them run through bg, so
     * each callback fires once, on the main thread.
     */
    fun login(email: String, password: String, cb: Cb<Pair<String, User>>) = bg(cb, LoginAction(email, password))
    fun getFeed(cb: Cb<List<FeedItem>>) = bg(cb, FeedFetcher)
    fun getServices(cb: Cb<List<Service>>) = bg(cb, ServicesFetcher)
    fun getJobs(cb: Cb<List<Job>>) = bg(cb, JobsFetcher)
    fun getGallery(cb: Cb<List<GalleryItem>>) = bg(cb, GalleryFetcher)
    fun getDoctors(cb: Cb<List<Doctor>>) = bg(cb, DoctorsFetcher)
    fun getNotices(cb: Cb<List<Notice>>) = bg(cb, NoticesFetcher)
    fun getSettings(cb: Cb<Settings>) = bg(cb, SettingsFetcher)
    fun getAbout(cb: Cb<AboutData>) = bg(cb, GetAboutCall)
    // jobId also travels in fields as job_id.
    fun applyJob(jobId: Int, fields: Map<String, String>, file: File, cb: Cb<ApplyResult>) = bg(cb, ApplyJobCall(fields, file))
    fun bookAppointment(name: String?, phone: String?, age: String?, address: String?, doctorId: Int, date: String?, time: String?, reason: String?, cb: Cb<BookResult>) =
        bg(cb, BookAppointmentCall(name, phone, age, address, doctorId, date, time, reason))
    fun checkAppointmentStatus(ref: String?, phone: String?, cb: Cb<MyAppointment>) = bg(cb, CheckAppointmentStatusCall(ref, phone))
    fun checkJobStatus(appNo: String?, phone: String?, cb: Cb<MyApplication>) = bg(cb, CheckJobStatusCall(appNo, phone))
    /**
     * An authenticated GET of any path with the saved token and no fallback retry. The raw JSON
     * reply reaches the callback without passing through throwIfErr.
     */
    fun mobApiGet(path: String, cb: Cb<JSONObject>) = bg(cb, MobApiGetAction(path))
    fun mobApi(path: String, json: JSONObject, cb: Cb<JSONObject>) = bg(cb, MobApiAction(path, json))

    /**
     * The Quadruple carries, in order, the User, the AdmStats, a pair of appointment and
     * application lists, and a String.
     */
    fun admSummary(cb: Cb<Quadruple<User, AdmStats, Pair<List<AdmAppointment>, List<AdmApplication>>, String>>) = bg(cb, AdmSummaryFetch)
    fun admDoctors(cb: Cb<List<AdmDoctor>>) = bg(cb, AdmDoctorsAction)
    fun admToggleDoctor(id: Int, published: Boolean, cb: Cb<String>) = bg(cb, AdmToggleDoctor(id, published))
    fun admDeleteDoctor(id: Int, cb: Cb<String>) = bg(cb, AdmDeleteDoctorCall(id))
    fun admSaveDoctor(fields: Map<String, String>, imageBase64: String?, imageExt: String?, cb: Cb<String>) = bg(cb, ApiAdmSaveDoctor(fields, imageBase64, imageExt))
    fun admServices(cb: Cb<Pair<List<AdmService>, List<AdmCategory>>>) = bg(cb, AdmServicesFetch)
    fun admToggleService(id: Int, published: Boolean, cb: Cb<String>) = bg(cb, AdmToggleService(id, published))
    fun admDeleteService(id: Int, cb: Cb<String>) = bg(cb, AdmDeleteServiceAction(id))
    fun admSaveService(fields: Map<String, String>, imageBase64: String?, imageExt: String?, cb: Cb<String>) = bg(cb, ApiAdmSaveService(fields, imageBase64, imageExt))
    /**
     * status, q and page go straight to the task with no checks here.
     */
    fun admAppointments(status: String, q: String, page: Int, cb: Cb<List<AdmAppointment>>) = bg(cb, AdmAppointmentsCall(status, q, page))
    fun admUpdateAppointment(id: Int, status: String?, note: String?, cb: Cb<String>) = bg(cb, AdmUpdateAppointmentCall(id, status, note))
    fun admApplications(status: String, q: String, page: Int, cb: Cb<List<AdmApplication>>) = bg(cb, AdmApplicationsCall(status, q, page))
    fun admUpdateApplication(id: Int, status: String?, note: String?, cb: Cb<String>) = bg(cb, AdmUpdateApplicationCall(id, status, note))
    fun admUsers(cb: Cb<List<AdmUser>>) = bg(cb, AdmUsersCall)
    fun admToggleUser(id: Int, active: Boolean, cb: Cb<String>) = bg(cb, AdmToggleUserCall(id, active))
    fun admDeleteUser(id: Int, cb: Cb<String>) = bg(cb, AdmDeleteUserAction(id))
    // The screen passes the password before the role; ApiAdmSaveUser takes it after the permissions.
    fun admSaveUser(id: Int, name: String, email: String, password: String, role: String, permissions: String, isActive: Boolean?, cb: Cb<String>) =
        bg(cb, ApiAdmSaveUser(id, name, email, role, permissions, password, isActive))
    fun admMessages(cb: Cb<List<AdmMessage>>) = bg(cb, ApiAdmMessages)
    fun admMarkMessageRead(id: Int, cb: Cb<String>) = bg(cb, AdmMarkMessageReadAction(id))
    fun admGallery(cb: Cb<List<AdmGalleryItem>>) = bg(cb, AdmGalleryAction)
    fun admToggleGallery(id: Int, published: Boolean, cb: Cb<String>) = bg(cb, AdmToggleGallery(id, published))
    fun admDeleteGallery(id: Int, cb: Cb<String>) = bg(cb, AdmDeleteGalleryCall(id))
    /**
     * Unlike the save functions, this one takes a non-null image and extension.
     */
    fun admAddGallery(title: String, description: String, category: String, eventDate: String, imageBase64: String, imageExt: String, cb: Cb<String>) =
        bg(cb, AdmAddGalleryCall(title, description, category, eventDate, imageBase64, imageExt))
    fun admNotices(cb: Cb<List<AdmNotice>>) = bg(cb, ApiAdmNotices)
    fun admToggleNotice(id: Int, active: Boolean, cb: Cb<String>) = bg(cb, AdmToggleNotice(id, active))
    fun admDeleteNotice(id: Int, cb: Cb<String>) = bg(cb, AdmDeleteNoticeCall(id))
    /**
     * The image is optional here (imageBase64 may be null), but imageExt must always be passed.
     */
    fun admAddNotice(title: String, content: String, linkUrl: String, imageBase64: String?, imageExt: String, cb: Cb<String>) =
        bg(cb, AdmAddNoticeCall(title, content, linkUrl, imageBase64, imageExt))
    fun admJobs(cb: Cb<List<AdmJob>>) = bg(cb, AdmJobsAction)
    fun admSaveJob(fields: Map<String, String>, imageBase64: String?, imageExt: String?, cb: Cb<String>) = bg(cb, ApiAdmSaveJob(fields, imageBase64, imageExt))
    fun admToggleJob(id: Int, published: Boolean, cb: Cb<String>) = bg(cb, AdmToggleJob(id, published))
    fun admDeleteJob(id: Int, cb: Cb<String>) = bg(cb, AdmDeleteJobCall(id))
    fun admGetSettings(cb: Cb<AdmSettings>) = bg(cb, AdmGetSettingsAction)
    fun admSaveSettings(appName: String, siteName: String, phone: String, email: String, address: String, cb: Cb<String>) =
        bg(cb, ApiAdmSaveSettings(appName, siteName, phone, email, address))
    fun admUploadLogo(imageBase64: String?, imageExt: String?, cb: Cb<String>) = bg(cb, AdmUploadLogoCall(imageBase64, imageExt))
}
