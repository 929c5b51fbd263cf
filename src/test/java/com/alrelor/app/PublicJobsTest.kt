/*
 * Drives the public screens of MainActivity, each test against a fresh Backend. The tests cover
 * the tabs, detail and status dialogs, booking and job applications, login and profile, notice
 * polling, update downloads, the foreground service and the crash hook. Screen steps use the
 * Harness helpers, and these private ones reach the server directly. await runs an Api callback
 * call and waits for its answer. signIn saves a session without the Login screen, and adm reads or
 * writes admin endpoints with that session's token. serveUpdate restarts the backend with settings
 * changed, on a new port.
 */
package com.alrelor.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.alrelor.app.ui.AdminFragment
import com.alrelor.app.ui.StatusDialog
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Paths
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.manifest.AndroidManifest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Backend

/** Jobs 2–15: the public screens inside MainActivity, each against a fresh stand-in. */
class PublicJobsTest : Harness() {
    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Re-reads the latest dialog on every use, so it follows whichever dialog is on top at that
     * moment.
     */
    private val dlg = { dialogView() }

    /**
     * The latest toast shown so far in the test, including older ones, so checks compare exact
     * text.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun ok() { (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle() }
    /**
     * Consumes the next intent started through the application; it is null if none was started.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue("timed out: $what", settle(done, 8000))

    /** The first text in the latest dialog matching [re], such as a reference number. */
    private fun grab(re: String): String {
        // The pattern can match inside a longer sentence; only the matched part is returned.
        val r = Regex(re)
        // Waits until some text line in the latest dialog matches, because the result dialog
        // appears only after the background call answers.
        settle({ texts(dialogView()).any { r.containsMatchIn(it) } }, 8000)
        // Searches all dialog texts joined by newlines and returns the first match.
        return r.find(texts(dialogView()).joinToString("\n"))?.value ?: throw AssertionError("no $re in ${texts(dialogView())}")
    }

    /** Runs an Api callback function and waits for its result on the main looper. */
    private fun <T> await(call: (Api.Cb<T>) -> Unit): T {
        // Set from the callback, which runs on the main looper while settle idles it.
        var ok: T? = null; var err: String? = null
        call(object : Api.Cb<T> { override fun onOk(v: T) { ok = v }; override fun onErr(msg: String) { err = msg } })
        settle({ ok != null || err != null }, 8000)
        // Fails with the server's error text, or null on a timeout, instead of returning nothing.
        return ok ?: throw AssertionError("call failed: $err")
    }

    /** Signs in as the seeded super admin and keeps the session, as LoginFragment does. */
    private fun signIn() {
        // Signs in through the API and skips the Login screen.
        val (token, user) = await<Pair<String, Api.User>> { Api.login("admin@example.com", "admin123", it) }
        // Saving token, name and role lets Api.adm and the screens see a signed-in super admin.
        Prefs.saveSession(token, user.name, user.role)
    }

    /** An admin endpoint with the saved token: what the stand-in now holds. */
    private fun adm(path: String, body: JSONObject? = null): JSONObject =
        Api.adm { Api.call(path, if (body == null) "GET" else "POST", body?.toString(), it) }

    /** Restarts the stand-in with settings.php naming version [ver] at [url]. */
    private fun serveUpdate(ver: String, url: String) {
        // Read from a path relative to the test's working directory.
        val seed = JSONObject(File("stubs/seed.json").readText())
        // Only the two update fields change; the rest of the seed stays as it was.
        seed.getJSONObject("settings").put("apk_ver", ver).put("apk_url", url)
        val f = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        // The old server is stopped first, and the new one reads the seed named by the system
        // property when it starts.
        server.stop()
        System.setProperty("alrelor.stub.seed", f.path)
        // The property is cleared even if the start fails, so later servers load the default seed.
        try { server = Backend.start(0) } finally { System.clearProperty("alrelor.stub.seed") }
        // The new server has a new port, so both bases are pointed at it again.
        Api.activeBase = server.base(); Api.fallbackBase = server.base()
    }

    @Test fun homeFeedCardOpensDetail() {
        start()
        click("Dr. Asha Rao")
        // The detail dialog shows the doctor's bio and a DOCTOR label.
        waitText("15 years in cardiac care.", dlg); waitText("DOCTOR", dlg)
        // Book Appointment in the dialog leads to the booking screen.
        click("Book Appointment", dlg)
        waitText("Book an Appointment")
    }

    @Test fun doctorsTabListsPublishedDoctors() {
        start(); act.openTab(1)
        waitText("Our Doctors"); waitText("Dr. Vikram Sen"); waitText("Fee: Tk 500")
        waitText("Mon, Wed, Fri · 10:00 AM – 1:00 PM")
        // An unpublished doctor must not appear on the tab.
        assertNull(find(screen(), "Dr. Hidden Draft"))
    }

    @Test fun servicesTabGroupsPublishedServices() {
        // bar is the second child of the root layout, so Services is clicked there rather than on
        // some other view with the same text.
        start(); click("Services", bar)
        waitText("Medical Services"); waitText("Diagnostics"); waitText("24x7 Emergency"); waitText("Popular")
        // Physiotherapy is not published, so it must not be listed.
        assertNull(find(screen(), "Physiotherapy"))
        click("Learn more"); waitText("Reports within 24 hours.")
    }

    @Test fun bookingGivesReferenceThatStatusFinds() {
        start(); act.openTab(3)
        waitText("Book an Appointment")
        // The doctor spinner gets its adapter only after the doctor list has loaded.
        waitFor("doctor list") { spinner()?.adapter != null }
        type("10-digit mobile", "9876543210")
        // Pressing the picker's positive button keeps its preset date.
        click("Select Date"); (dialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        click("CONFIRM BOOKING")
        // Without a patient name the booking is refused with this toast.
        assertEquals("Patient name likhun (min 3 characters).", toast())
        type("Patient full name", "Rina Das")
        click("CONFIRM BOOKING")
        // The reference is DNH, eight digits, then six capital letters or digits.
        val ref = grab("DNH\\d{8}[A-Z0-9]{6}")
        click("Check Appointment Status")
        type("Reference No.", ref, dlg); type("Registered mobile", "9876543210", dlg); ok()
        waitText("Ref No: $ref", dlg); waitText("Doctor: Dr. Asha Rao (Cardiology)", dlg)
        signIn()
        // Exactly one booking is stored, so the refused attempt created none.
        assertEquals(1, adm("admin_appointments.php?status=").getJSONArray("list").length())
    }

    @Test fun statusDialogFindsBooking() {
        start()
        // Booked through the API with doctor 2 for a date far in the future, so the screen only
        // does the lookup.
        val ref = await<Api.BookResult> { Api.bookAppointment("Rina Das", "9876543210", "", "", 2, "2099-01-05", "Any Time", "", it) }.refNo
        StatusDialog.showBooking(act); settle()
        // The reference is entered in lower case and the phone with country code and spaces; the
        // lookup must still match.
        type("Reference number", ref.lowercase(), dlg); type("Mobile number", "+91 98765 43210", dlg)
        click("Check Status", dlg)
        // The dialog shows the doctor with department, the reference and a Pending status.
        waitText("Dr. Vikram Sen · Orthopaedics", dlg); waitText(ref, dlg); waitText("Pending", dlg)
    }

    @Test fun careersApplyWithResumeGivesApplicationNumber() {
        start(); act.openTab(6)
        // A closed opening shows APPLICATIONS CLOSED; a draft opening is left out.
        waitText("Staff Nurse"); waitText("APPLICATIONS CLOSED")
        // The DMLT. text is hidden until the job card is expanded.
        assertNull(find(screen(), "Draft opening")); assertNull(find(screen(), "DMLT."))
        click("VIEW MORE"); waitText("DMLT.")
        click("APPLY NOW")
        type("Full name", "Rina Das", dlg); type("Mobile number", "9876543210", dlg)
        // Held because error dialogs shown later become the latest dialog.
        val form = dialog() as AlertDialog
        fun submit(name: String) {
            // The picker's answer comes back the way the system delivers it: a content Uri for the request.
            val uri = Uri.parse("content://docs.example/$name")
            // Registered so the content resolver can read the picked Uri the way the app reads a
            // real document.
            shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream("%PDF-1.4 cv".toByteArray()))
            click("Attach Resume") { form.window!!.decorView }
            // Answers the picker's pending request with the content Uri as a successful result.
            shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            // The form shows the picked file name before it is submitted.
            waitText(name) { form.window!!.decorView }
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
        }
        // A refused file type switches to the fallback base, which is the same backend.
        submit("cv.txt"); waitText("File type allowed na (pdf/doc/docx)", dlg); ok()
        submit("cv.pdf")
        // Application numbers are DNA, six digits, then six capital letters or digits.
        grab("DNA\\d{6}[A-Z0-9]{6}")
        // Recreated while the picker is open, the screen takes the pick without its dialog.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup(); act = c.get(); act.openTab(6)
        click("APPLY NOW"); click("Attach Resume", dlg)
        // The request code is kept because the recreated activity has no pending request of its
        // own.
        val rc = shadowOf(act).nextStartedActivityForResult.requestCode
        c.recreate(); act = c.get(); settle()
        // The result reaches the new activity, whose apply dialog is gone; it must not crash and
        // the job list must still show.
        shadowOf(act).callOnActivityResult(rc, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs.example/cv.pdf"))); settle()
        waitText("Staff Nurse")
    }

    @Test fun applicationStatusDialogShowsServerStatus() {
        start(); signIn()
        val cv = File(app.cacheDir, "cv.pdf").apply { writeText("%PDF-1.4 cv") }
        // The application goes through the API with a resume file in the cache directory.
        val no = await<Api.ApplyResult> { Api.applyJob(1, mapOf("job_id" to "1", "full_name" to "Rina Das", "phone" to "9876543210"), cv, it) }.appNo
        val id = adm("admin_applications.php?status=").getJSONArray("list").getJSONObject(0).getInt("id")
        // Shortlisted through the admin endpoint, with empty notes, so the dialog has a status
        // other than pending to show.
        adm("admin_applications.php", JSONObject().put("id", id).put("status", "shortlisted").put("status_note", "").put("hr_note", ""))
        StatusDialog.showApplication(act); settle()
        type("Application number", no, dlg); type("Mobile number", "9876543210", dlg)
        click("Check Status", dlg)
        waitText("Shortlisted", dlg); waitText("Staff Nurse", dlg); waitText(no, dlg)
    }

    @Test fun galleryShowsPhotosAndOpensOne() {
        start(); act.openTab(5)
        waitText("Photo Gallery"); waitText("Health camp")
        click("New wing opening")
        // Tapping a photo opens it in a dialog that has a Close button.
        waitText("New wing opening", dlg); waitText("Close", dlg)
    }

    @Test fun aboutShowsSectionsAndContact() {
        start(); act.openTab(7)
        waitText("Who we are"); waitText("OPD, diagnostics, pharmacy and a 24x7 emergency unit.")
        waitText("12 Example Road, Kolkata 700001")
        click("info@clinic.example")
        // Tapping the email starts a mailto intent.
        assertEquals("mailto:info@clinic.example", started().data.toString())
    }

    @Test fun moreScreenRowsAndContactIntents() {
        start(); act.openTab(4)
        listOf("Staff / Admin Login", "About Us", "Careers", "Job Application Status").forEach { waitText(it) }
        click("Call Us")
        // Call Us opens the dialler with the clinic's number and does not place the call.
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:9876543210", it.data.toString()) }
        click("info@clinic.example")
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:info@clinic.example", it.data.toString()) }
        click("Website")
        assertEquals("https://hospital.example", started().data.toString())
        // Booking Status opens the status check dialog.
        click("Booking Status"); waitText("Check Booking Status", dlg)
        // Photo Gallery here goes to the gallery screen.
        click("Photo Gallery"); waitText("New wing opening")
    }

    @Test fun loginWrongThenRightThenLogout() {
        start(); act.openTab(8)
        val email = waitText("you@example.com") as TextView
        val pass = waitText("Password") as TextView
        email.text = "admin@example.com"; pass.text = "wrong"
        // The wrong password shows the server's message and leaves no session saved.
        click("LOGIN"); waitText("Invalid email or password")
        assertFalse(Prefs.isLoggedIn())
        pass.text = "admin123"; click("LOGIN")
        // Success replaces the login screen with AdminFragment.
        waitFor("dashboard") { act.supportFragmentManager.fragments.any { it is AdminFragment } }
        assertTrue(Prefs.isLoggedIn() && Prefs.isSuperAdmin())
        // While signed in, the Login tab shows the signed-in user rather than the form.
        act.openTab(8)
        waitText("Site Admin"); waitText("SUPER ADMIN")
        // Logout asks for confirmation, and afterwards the form is back with the session cleared.
        click("LOGOUT"); ok()
        waitText("you@example.com")
        assertFalse(Prefs.isLoggedIn())
    }

    @Test fun myProfileLoadsSavesAndReportsWrongPassword() {
        start(); signIn(); act.openTab(4)
        click("My Profile")
        // The profile dialog loads the saved name from the server.
        val name = waitText("Site Admin", dlg) as TextView
        waitText("SUPER ADMIN", dlg)
        name.text = "Site Admin Two"; click("Save profile", dlg)
        waitFor("saved") { toast() == "Profile saved" }
        // The new name is read back from the admin endpoint, not from the screen.
        assertEquals("Site Admin Two", adm("admin_profile.php").getJSONObject("profile").getString("name"))
        click("Change password", dlg)
        type("Current password", "not-it-123", dlg); type("New password", "newpass123", dlg); type("Confirm password", "newpass123", dlg)
        click("Update password", dlg)
        // A wrong current password shows the server's message as a toast.
        waitFor("server message") { toast() == "Current password is incorrect" }
    }

    @Test fun notificationsFromPollingAndUpdateDownload() {
        val pm = app.packageManager
        // Both lookups throw if the manifest does not declare the component, so they act as
        // declaration checks.
        pm.getReceiverInfo(ComponentName(app, Notify.Alarm::class.java), 0)
        pm.getServiceInfo(ComponentName(app, Notify.Svc::class.java), 0)
        // Svc goes foreground as specialUse, which Android 14 allows only when the manifest declares it.
        val svc = AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null).getServiceData(Notify.Svc::class.java.name)
        assertEquals("specialUse", svc.allAttributes["android:foregroundServiceType"])
        // A receiver for the boot broadcast must be registered to Notify.Boot.
        assertTrue(pm.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0)
            .any { it.activityInfo.name == Notify.Boot::class.java.name })

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Text of notification 100, the notice alert, or null while none is posted.
        fun notice() = nm.getNotification(100)?.extras?.getCharSequence("android.text")?.toString()
        // A newer version on a look-alike host is not downloaded.
        serveUpdate("1.4.0", "https://site.example.evil.example/app.apk")
        // Starting the app runs the first poll and posts the latest notice from the seed.
        start()
        waitFor("first notice") { notice() == "Free health camp" }
        // Version 1.4.0 is newer than the app's 1.3.56 seen in the crash log, but nothing is
        // downloaded from the look-alike host.
        assertEquals(0, dm.requestCount)

        signIn()
        adm("admin_notices.php", JSONObject().put("action", "add").put("title", "Blood donation drive").put("content", "Sunday 9 AM"))
        // Runs the alarm receiver straight away instead of waiting for a real alarm.
        Notify.Alarm().onReceive(app, Intent())
        waitFor("new notice") { notice() == "Blood donation drive" }
        assertEquals("New notice posted", nm.getNotification(100).extras.getCharSequence("android.title").toString())

        // The same newer version on an allowed host.
        serveUpdate("1.4.0", "https://dl.site.example/app.apk")
        Notify.checkUpdates(app)
        // The download request and the update notification, id 99, must both appear.
        waitFor("download") { dm.requestCount == 1 && nm.getNotification(99) != null }
        assertEquals("https://dl.site.example/app.apk", shadowOf(dm.getRequest(0)).uri.toString())
        assertEquals("App update available", nm.getNotification(99).extras.getCharSequence("android.title").toString())
    }

    @Test fun serviceGoesForegroundKeepsOneLoopPairAndItsOwnNotification() {
        val prefs = app.getSharedPreferences("tdc_prefs", 0)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun loops(): List<String> {
            // Dumps the main looper's queue and picks out the Notify class names of pending
            // messages, sorted so the order is stable.
            val sb = StringBuilder(); Looper.getMainLooper().dump({ sb.appendLine(it) }, "")
            return Regex("Notify\\$[\\w$]+").findAll(sb).map { it.value }.sorted().toList()
        }
        // Started before consent (at boot), it still goes foreground before it stops.
        prefs.edit().putInt("pp_v", 0).commit()
        val early = shadowOf(Robolectric.buildService(Notify.Svc::class.java).create().startCommand(0, 1).get())
        // Even when it stops at once, the service first posts its foreground notification.
        assertTrue(early.lastForegroundNotification != null && early.isStoppedBySelf)
        prefs.edit().putInt("pp_v", 1).commit()
        // Started again and again, the service and the app each keep one polling loop.
        val svc = Robolectric.buildService(Notify.Svc::class.java).create().startCommand(0, 1).startCommand(0, 2)
        // Two more starts from the app side.
        Notify.startPolling(app); Notify.startPolling(app)
        // One loop each: two from the app and one from the service, none doubled.
        assertEquals(listOf("Notify\$Poll", "Notify\$PollExtra", "Notify\$Svc\$Poll"), loops())
        // A new job's notification stands beside the service's own.
        Notify.checkUpdates(app)
        waitFor("job notice") { nm.allNotifications.any { it.extras.getCharSequence("android.title")?.toString() == "New job posted" } }
        val fg = shadowOf(svc.get())
        // The service's foreground notification is still posted under its own id, not replaced by
        // the job notice.
        assertSame(fg.lastForegroundNotification, nm.getNotification(fg.lastForegroundNotificationId))
        svc.destroy()
        // Destroying the service removes its loop and PollExtra, leaving only the app's Poll.
        assertEquals(listOf("Notify\$Poll"), loops())
    }

    @Test fun crashHookWritesCrashLog() {
        // Kept and restored in finally so the hook installed here does not reach other tests.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // Records what the hook hands on to the handler that was set before it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            start()
            val hook = Thread.getDefaultUncaughtExceptionHandler()
            // start() has installed CrashHook as the default handler.
            assertTrue(hook is CrashHook)
            val boom = IllegalStateException("boom")
            hook.uncaughtException(Thread.currentThread(), boom)
            // The crash log is written to crash.txt in the app's external files directory.
            val log = File(app.getExternalFilesDir(null), "crash.txt").readText()
            assertTrue(log, log.contains("CRASH v1.3.56") && log.contains("IllegalStateException: boom"))
            // The same crash is also shown as a short toast.
            assertEquals("[52] IllegalStateException | boom", toast())
            // The hook passes the same exception on to the previous handler.
            assertSame(boom, handedOn)
        } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
    }

    /**
     * Depth first, it returns the first Spinner found, or null if none is in the tree.
     */
    private fun spinner(v: View = screen()): Spinner? = when (v) {
        is Spinner -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { spinner(v.getChildAt(it)) }
        else -> null
    }
}
