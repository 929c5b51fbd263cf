/*
 * Extends Harness with helpers that drive the admin screens as a user would. They sign in through
 * the Login tab, find dashboard tiles, fields by hint and buttons inside a card, and answer the
 * image picker. pub reads public endpoints without a token and adm reads admin endpoints with the
 * saved one. book and applyFor create data straight through Api before any screen is opened.
 * AdminJobsTest uses these on the dashboard, appointments, applications, messages, users, jobs and
 * settings. UI steps end in settle, and server checks go through until, which fails with the given
 * text after eight seconds.
 */
package com.alrelor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.alrelor.app.ui.AdminDoctorsFragment
import com.alrelor.app.ui.AdminUsersFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Admin screens driven as a signed-in user would: the Login tab, then the dashboard tiles. Effects
 * are read back from the stand-in's public and admin endpoints.
 */
abstract class AdminHarness : Harness() {

    /** Signs in through the Login tab (LoginFragment → login.php → Prefs) and waits for the dashboard. */
    fun signIn(email: String = "admin@example.com", pw: String = "admin123", fresh: Boolean = true) {
        // With fresh false the current activity is kept, so a second user can sign in after a
        // logout without rebuilding MainActivity.
        if (fresh) start()
        act.openTab(8); settle()
        put("you@example.com", email); put("Password", pw)
        click("LOGIN")
        // Sign-in counts as done only once the dashboard's Overview heading appears, which also
        // waits out the background login call.
        waitText("Overview")
    }

    /**
     * Visible views depth first, each parent before its children; a hidden view drops its whole
     * subtree, so nothing inside a gone section is ever matched.
     */
    fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A dashboard tile: the label whose parent is clickable (the stat cells share some labels); the tab bar is left out. */
    fun tileOf(label: String): View? =
        views(act.supportFragmentManager.fragments.last().requireView()).firstOrNull { it is TextView && it.text.toString() == label && (it.parent as View).isClickable }?.parent as View?

    fun tile(label: String) {
        // The tiles appear only after the dashboard has loaded, so this waits up to eight seconds
        // before looking again and clicking.
        settle({ tileOf(label) != null }, 8000)
        (tileOf(label) ?: throw AssertionError("no tile '$label' in ${texts(screen())}")).performClick(); settle()
    }

    /** The input with this hint (labels often carry the same words, so fields are found by hint). */
    fun field(hint: String, root: () -> View = { screen() }): EditText {
        // A lambda so each check rebuilds the view list and sees fields added after the wait
        // began.
        val f = { views(root()).firstOrNull { it is EditText && it.hint?.toString() == hint } as EditText? }
        // If the field never shows, the wait just runs out and the error below lists the texts
        // that were shown.
        settle({ f() != null }, 8000)
        return f() ?: throw AssertionError("no field '$hint' in ${texts(root())}")
    }

    /**
     * setText replaces any prefilled value instead of appending to it.
     */
    fun put(hint: String, value: String, root: () -> View = { screen() }) { field(hint, root).setText(value) }

    /** Clicks [button] inside the card that shows [name]. */
    fun inCard(name: String, button: String) {
        // Starts at the view showing the name and climbs parent by parent until an ancestor also
        // holds the button text; that ancestor is treated as the card.
        var v: View? = waitText(name)
        while (v != null && find(v, button) == null) v = v.parent as? View
        // Searches only inside that ancestor, so the first match there is the button nearest the
        // name.
        var b: View = v?.let { find(it, button) } ?: throw AssertionError("no '$button' near '$name'")
        // The matched text may sit inside a clickable container, so this climbs to the first
        // clickable parent before clicking.
        while (!b.isClickable) b = b.parent as View
        b.performClick(); settle()
    }

    /** The positive button of the latest dialog (SAVE, PUBLISH, Remove, Logout…). */
    fun ok() { (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle() }

    /** Answers the image picker the screen launched, with a small PNG file. */
    fun pickImage() {
        // Removed when the JVM exits, so each call leaves no file behind.
        val f = File.createTempFile("pick", ".png").apply { deleteOnExit() }
        // A blank 8x8 ARGB bitmap written as PNG is enough for the app to decode and upload.
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val sa = shadowOf(act)
        // Reads and consumes the launched request; it is null, and the test fails, if the screen
        // did not start a picker.
        val req = sa.nextStartedActivityForResult ?: throw AssertionError("picker not launched")
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        // The answer is a file Uri for the temp PNG, sent back as a successful result for the same
        // intent.
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        settle()
    }

    /**
     * Turns a timed-out settle into a failure named by what, so a stuck poll reads as the step
     * that never happened.
     */
    fun until(what: String, cond: () -> Boolean) { if (!settle(cond, 8000)) throw AssertionError(what) }

    /**
     * Maps the JSON array under key to a list of objects; getJSONArray throws if the key is
     * missing.
     */
    private fun rows(j: JSONObject, key: String) = j.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    fun pub(path: String, key: String): List<JSONObject> = rows(Api.call(path, "GET"), key)
    /**
     * Sends the token saved in Prefs; most admin endpoints return their rows under list, the
     * default key.
     */
    fun adm(path: String, key: String = "list"): List<JSONObject> = rows(Api.call(path, "GET", null, Prefs.getToken()), key)

    /**
     * Books straight through book.php with doctor 1 and today's date in UTC, and returns the
     * reference number the server assigns.
     */
    fun book(name: String, phone: String): String = Api.call("book.php", "POST", JSONObject().put("patient_name", name)
        .put("patient_phone", phone).put("doctor_id", 1).put("preferred_date", LocalDate.now(ZoneOffset.UTC).toString())
        .put("preferred_time", "Any Time").toString()).getString("reference_no")

    /**
     * Writes a small file starting with a PDF header and posts it as resume, with pdf, doc and
     * docx as the allowed extensions; returns the application number.
     */
    fun applyFor(name: String, phone: String): String {
        val f = File.createTempFile("resume", ".pdf").apply { writeText("%PDF-1.4 cv"); deleteOnExit() }
        return Api.multipart("apply.php", mapOf("job_id" to "1", "full_name" to name, "phone" to phone), "resume", f,
            arrayOf("pdf", "doc", "docx")).getString("application_no")
    }
}

class AdminJobsTest : AdminHarness() {

    /**
     * A stat cell's label sits in a parent that is not clickable, unlike a tile with the same
     * words, and the value is that parent's first child.
     */
    private fun stat(label: String): String = views(screen())
        .first { it is TextView && it.text.toString() == label && !(it.parent as View).isClickable }
        .let { ((it.parent as ViewGroup).getChildAt(0) as TextView).text.toString() }

    // 16
    @Test fun dashboardShowsStatsRecentItemsAndATilePerSection() {
        // Created before sign-in so the dashboard's first load already counts them.
        book("Ravi Das", "9812345670"); applyFor("Anita Roy", "9812345671")
        signIn()
        waitText("Site Admin"); waitText("SUPER ADMIN")
        waitText("Recent Appointments"); waitText("Ravi Das"); waitText("Recent Applications"); waitText("Anita Roy")
        // Each count is 1 because exactly one booking, made for today, and one pending application
        // were created above.
        assertEquals("1", stat("Today's appts")); assertEquals("1", stat("Pending apps"))
        // Notices, jobs and messages are not touched here, so these counts come from the backend's
        // starting data.
        assertEquals("2", stat("Active notices")); assertEquals("1", stat("Open jobs")); assertEquals("1", stat("Unread messages"))
        // A super admin gets one tile for every section, ten in all.
        listOf("Appointments", "Applications", "Notices", "Messages", "Doctors", "Services", "Gallery", "Jobs", "Users", "Settings")
            .forEach { assertNotNull("tile $it", tileOf(it)) }
    }

    // 17
    @Test fun appointmentsSearchSetStatusWithNoteAndFilter() {
        // A second booking gives the search something to leave out.
        val ref = book("Ravi Das", "9812345670"); book("Sunita Pal", "9812345672")
        signIn(); tile("Appointments")
        waitText("Sunita Pal")
        // The search runs on the IME search action, not on typing; lower-case input still has to
        // find the capitalised name.
        field("Search: name / ref no / phone").apply { setText("ravi"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        until("search narrows the list") { find(screen(), "Sunita Pal") == null && find(screen(), "Ravi Das") != null }
        inCard("Ravi Das", "Update Status")
        // Item 1 is the second entry of the status list, which the test takes to be Confirmed.
        shadowOf(dialog() as AlertDialog).clickOnItem(1)   // Confirmed
        put("Patient note / instructions", "Bring old reports", { dialogView() }); ok()
        // The list is on the Pending filter, so the confirmed booking leaves it.
        waitText("Kono appointment nei (filter: pending)")
        // Switching the filter chip to Confirmed brings the booking back into the list.
        click("Confirmed"); waitText("Ravi Das")
        // The public status lookup needs both the reference and the phone it was booked with.
        val st = Api.call("status.php?action=appointment&reference_no=$ref&phone=9812345670", "GET").getJSONObject("appointment")
        assertEquals("confirmed", st.getString("status")); assertEquals("Bring old reports", st.getString("status_note"))
    }

    // 18
    @Test fun applicationsSearchStatusHrNoteAndResumeLink() {
        // no is kept so the search can use the exact application number.
        val no = applyFor("Anita Roy", "9812345671"); applyFor("Bina Sen", "9812345673")
        signIn(); tile("Applications")
        waitText("Bina Sen")
        field("Search: name / application no / phone").apply { setText(no); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        until("search narrows the list") { find(screen(), "Bina Sen") == null && find(screen(), "Anita Roy") != null }
        inCard("Anita Roy", "Resume")
        // The Resume button opens a view intent, which is read back and consumed here.
        val open = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The opened link must equal the resume_url the admin endpoint gives for the same search.
        assertEquals(adm("admin_applications.php?status=&q=$no&page=1")[0].getString("resume_url"), open.dataString)
        inCard("Anita Roy", "Update Status")
        // Item 2 is the third status entry, taken to be Shortlisted.
        shadowOf(dialog() as AlertDialog).clickOnItem(2)   // Shortlisted
        put("HR Note (optional)", "Interview on Monday", { dialogView() }); ok()
        waitText("Kono application nei (filter: pending)")
        click("Shortlisted"); waitText("Anita Roy")
        assertEquals("shortlisted", Api.call("status.php?action=job&application_no=$no&phone=9812345671", "GET")
            .getJSONObject("application").getString("status"))
        // The HR note only shows through the admin endpoint, so it is read from the shortlisted
        // filter.
        assertEquals("Interview on Monday", adm("admin_applications.php?status=shortlisted&q=&page=1")[0].getString("hr_note"))
    }

    // 23
    @Test fun messagesListAndMarkRead() {
        signIn(); tile("Messages")
        waitText("Meena Das")
        inCard("Ravi Kumar", "Mark as read")
        // Marking one message read leaves every message read, which fits the one unread message
        // counted on the dashboard.
        until("message marked read") { adm("admin_messages.php").all { it.getString("status") == "read" } }
        // After the reload the card is still there but its Mark as read button is gone.
        until("button gone after reload") { find(screen(), "Mark as read") == null && find(screen(), "Ravi Kumar") != null }
    }

    // 24
    @Test fun usersAddStaffWithPermissionsToggleAndRemove() {
        signIn(); tile("Users")
        click("Add New Staff")
        val form = { dialogView() }
        // The password hint asks for at least six characters, and the one used is eight.
        put("Full name", "Priya Nurse", form); put("Email address", "priya@example.com", form); put("Password (min 6)", "secret12", form)
        // Grid rows: label, then the V / A / E / D boxes.
        fun box(res: String, col: Int) = views(form()).first { it is TextView && it.text.toString() == res && (it.parent as ViewGroup).childCount == 5 }
            .let { (it.parent as ViewGroup).getChildAt(1 + col) as CheckBox }
        box("Doctors", 0).isChecked = true; box("Gallery", 1).isChecked = true
        ok()
        until("staff saved") { adm("admin_users.php").any { it.getString("email") == "priya@example.com" } }
        val u = adm("admin_users.php").first { it.getString("email") == "priya@example.com" }
        assertEquals("staff", u.getString("role"))
        val p = u.getJSONObject("permissions")
        // All 11 sections are stored, unticked ones as 0, so an ungranted section still has keys
        // to read.
        assertEquals(11, p.length())
        assertEquals(1, p.getJSONObject("doctors").getInt("view")); assertEquals(0, p.getJSONObject("doctors").getInt("add"))
        assertEquals(1, p.getJSONObject("gallery").getInt("add")); assertEquals(0, p.getJSONObject("users").getInt("view"))
        // The new staff account signs in at once with the password from the form.
        assertTrue(Api.call("login.php", "POST", JSONObject().put("email", "priya@example.com").put("password", "secret12").toString())
            .optBoolean("success"))
        inCard("Priya Nurse", "Deactivate")
        // Deactivating sets is_active false in place; the staff row stays until it is removed.
        until("staff deactivated") { !adm("admin_users.php").first { it.getString("email") == "priya@example.com" }.getBoolean("is_active") }
        waitText("INACTIVE")
        inCard("Priya Nurse", "Remove"); ok()
        until("staff removed") { adm("admin_users.php").none { it.getString("email") == "priya@example.com" } }
    }

    // 24 (permissions): a staff user sees only the sections granted, and the others lock.
    @Test fun staffWithoutPermissionGetsLockedView() {
        signIn()
        // Grants only view on appointments, so every other section should be locked.
        val perms = JSONObject().put("appointments", JSONObject().put("view", 1))
        // Created through the API with the super admin's token, not through the form.
        assertTrue(Api.call("admin_users.php", "POST", JSONObject().put("action", "add").put("name", "Desk Staff")
            .put("email", "desk@example.com").put("role", "staff").put("password", "desk1234").put("permissions", perms).toString(),
            Prefs.getToken()).optBoolean("success"))
        // Logout asks for confirmation; ok() confirms it.
        click("Logout"); ok()
        // Not fresh, so the same activity is reused and sign-in starts from the Login tab after
        // the logout.
        signIn("desk@example.com", "desk1234", fresh = false)
        waitText("STAFF")
        // Only the granted section gets a tile.
        assertNotNull(tileOf("Appointments")); assertNull(tileOf("Doctors")); assertNull(tileOf("Users"))
        // Opening the fragments directly gets past the dashboard, and each screen shows its own
        // lock message.
        act.openFragment(AdminDoctorsFragment()); waitText("Admin access required")
        act.openFragment(AdminUsersFragment()); waitText("Access denied")
    }

    // 25
    @Test fun jobsAddEditToggleDeleteShowOnPublicList() {
        signIn(); tile("Jobs")
        click("Add New Job")
        val form = { dialogView() }
        put("Job title", "Ward Boy", form); put("e.g. Nursing", "Support", form); put("Location", "Howrah", form)
        // The deadline is far in the future, so the job must not be marked expired.
        put("e.g. 15000", "12000", form); put("e.g. 25000", "15000", form); put("YYYY-MM-DD", "2099-01-31", form)
        ok()
        until("job on jobs.php") { pub("jobs.php", "jobs").any { it.getString("title") == "Ward Boy" } }
        val j = pub("jobs.php", "jobs").first { it.getString("title") == "Ward Boy" }
        // The server joins the two salary fields into one formatted range string.
        assertEquals("Howrah", j.getString("location")); assertEquals("\u20B912000 - \u20B915000", j.getString("salary"))
        assertFalse(j.getBoolean("expired"))
        inCard("Ward Boy", "Edit")
        (find(form(), "Ward Boy") as EditText).setText("Senior Ward Boy"); ok()
        until("edit on jobs.php") { pub("jobs.php", "jobs").any { it.getString("title") == "Senior Ward Boy" } }
        // The same id after the rename shows the edit updated the row in place and did not add
        // one.
        assertEquals(j.getInt("id"), pub("jobs.php", "jobs").first { it.getString("title") == "Senior Ward Boy" }.getInt("id"))
        // Four admin rows after one add, so the edit did not create another row.
        assertEquals(4, adm("admin_jobs.php").size)
        inCard("Senior Ward Boy", "Unpublish")
        until("unpublished job leaves jobs.php") { pub("jobs.php", "jobs").none { it.getString("title") == "Senior Ward Boy" } }
        inCard("Senior Ward Boy", "Delete"); ok()
        until("job deleted") { adm("admin_jobs.php").none { it.getString("title") == "Senior Ward Boy" } }
    }

    // 26
    @Test fun siteSettingsSaveRenamesAppAndLogoUploads() {
        signIn(); tile("Settings")
        val app = field("App name")
        // The settings screen loads the current app name into its field.
        assertEquals("City Care", app.text.toString())
        app.setText("Green Valley Care"); put("Phone", "9123456789"); click("SAVE SETTINGS")
        // A save also updates the app name kept in Prefs, which is polled until it changes.
        until("app name saved") { Prefs.getAppName() == "Green Valley Care" }
        assertEquals("Green Valley Care", Api.call("settings.php", "GET").getString("app_name"))
        click("Change Logo"); pickImage()
        // The logo upload starts as soon as the picker answers, and the saved URL lands in Prefs.
        until("logo saved") { Prefs.getLogoUrl().isNotBlank() }
        assertEquals(Prefs.getLogoUrl(), Api.call("settings.php", "GET").getString("logo_url"))
        // Home's Call tile dials the saved phone without the More tab in between.
        act.openTab(0); click("Call")
        // nextStartedActivity consumes the dial intent started by the Call tile.
        assertEquals("tel:9123456789", shadowOf(act).nextStartedActivity.data.toString())
    }
}
