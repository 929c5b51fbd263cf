/*
 * Drives four admin content sections (doctors, services, gallery photos and notices) through their
 * real dialogs, using the AdminHarness helpers. Each test signs in, opens the section's tile,
 * fills the add form by field hint and saves it, then checks the result on the public endpoint. It
 * then toggles the item's visibility until it drops off the public list, and removes it until the
 * admin list no longer has it. Saves and toggles finish in the background, so every server-side
 * check goes through until, which keeps settling the main looper and retrying for up to eight
 * seconds.
 */
package com.alrelor.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The content sections of the admin panel (jobs 19–22); helpers in AdminHarness (AdminJobsTest.kt). */
class AdminContentTest : AdminHarness() {

    // 19
    @Test fun doctorsAddWithPhotoToggleAndRemove() {
        signIn(); tile("Doctors")
        click("Add New Doctor")
        // Kept as a lambda so every put and click searches whichever dialog is latest at that
        // moment, rather than a view captured before the form was built.
        val form = { dialogView() }
        put("Doctor name", "Dr. Neel Bose", form); put("e.g. General Medicine", "Neurology", form)
        put("e.g. MBBS, MD", "MBBS, DM", form); put("Consultation fee (e.g. 300)", "700", form); put("e.g. Mon, Wed, Fri", "Tue, Fri", form)
        // pickImage answers the form's picker with a small PNG, and waitText holds until the form
        // shows the pick, so ok() only saves once the attachment is registered.
        click("Attach Photo", form); pickImage(); waitText("Photo selected (JPG)", form)
        ok()
        // Polled rather than read once, because the first public fetch can come back before the
        // save has reached the server.
        until("doctor on doctors.php") { pub("doctors.php", "doctors").any { it.getString("name") == "Dr. Neel Bose" } }
        val d = pub("doctors.php", "doctors").first { it.getString("name") == "Dr. Neel Bose" }
        assertEquals("MBBS, DM", d.getString("qualification")); assertEquals("Tue, Fri", d.getString("days")); assertEquals(700, d.getInt("fee"))
        // Fetching the returned photo URL and getting bytes shows the upload was stored and
        // served, not just that a field was filled.
        assertTrue(URL(d.getString("photo_url")).readBytes().isNotEmpty())
        inCard("Dr. Neel Bose", "Unpublish")
        // Unpublishing only hides the doctor from the public list; the admin list still has it,
        // which is why Remove can find the card next.
        until("unpublished doctor leaves doctors.php") { pub("doctors.php", "doctors").none { it.getString("name") == "Dr. Neel Bose" } }
        // Remove asks for confirmation, and ok() presses that dialog's positive button.
        inCard("Dr. Neel Bose", "Remove"); ok()
        until("doctor removed") { adm("admin_doctors.php").none { it.getString("name") == "Dr. Neel Bose" } }
    }

    // 20
    @Test fun servicesAddWithNewCategoryAndImageToggleAndRemove() {
        signIn(); tile("Services")
        click("Add New Service")
        val form = { dialogView() }
        // A name typed into the new-category field creates that category on save; the check
        // against the admin categories list confirms it.
        put("Service name", "Cardiac Rehab", form); put("Notun category name (optional)", "Heart Care", form)
        put("Short description", "Guided recovery after heart surgery.", form)
        click("Attach Image", form); pickImage(); waitText("Image selected (JPG)", form)
        ok()
        until("service on services.php") { pub("services.php", "services").any { it.getString("name") == "Cardiac Rehab" } }
        val s = pub("services.php", "services").first { it.getString("name") == "Cardiac Rehab" }
        assertEquals("Heart Care", s.getString("category")); assertTrue(s.getString("image_url").isNotBlank())
        assertTrue(adm("admin_services.php", "categories").any { it.getString("name") == "Heart Care" })
        inCard("Cardiac Rehab", "Unpublish")
        until("unpublished service leaves services.php") { pub("services.php", "services").none { it.getString("name") == "Cardiac Rehab" } }
        inCard("Cardiac Rehab", "Remove"); ok()
        until("service removed") { adm("admin_services.php").none { it.getString("name") == "Cardiac Rehab" } }
    }

    // 21
    @Test fun galleryUploadWithEventDateToggleAndDelete() {
        signIn(); tile("Gallery")
        click("Upload Photo")
        // Held in a variable because the date picker opened next becomes the latest dialog, and
        // dialogView() would then point at the picker instead of this form.
        val upload = dialog() as AlertDialog
        val form = { upload.window!!.decorView }
        put("Photo title", "Blood donation day", form); put("Category (e.g. Event, Camp)", "Camp", form)
        click("Event date (optional)", form)
        (dialog() as DatePickerDialog).apply { updateDate(2025, 2, 7); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        // Lets the picker's callback write the chosen date into the form before the photo step.
        settle()
        click("Select Photo", form); pickImage()
        // Presses the held upload dialog directly, since ok() would act on whatever dialog is
        // latest.
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("photo on gallery.php") { pub("gallery.php", "gallery").any { it.getString("title") == "Blood donation day" } }
        val g = adm("admin_gallery.php").first { it.getString("title") == "Blood donation day" }
        // updateDate takes a zero-based month, so the 2 passed above is stored as month 03 in
        // event_date.
        assertEquals("2025-03-07", g.getString("event_date")); assertEquals("Camp", g.getString("category"))
        inCard("Blood donation day", "Hide")
        until("hidden photo leaves gallery.php") { pub("gallery.php", "gallery").none { it.getString("title") == "Blood donation day" } }
        inCard("Blood donation day", "Delete"); ok()
        until("photo deleted") { adm("admin_gallery.php").none { it.getString("title") == "Blood donation day" } }
    }

    // 22
    @Test fun noticesPublishWithLinkToggleAndDelete() {
        signIn(); tile("Notices")
        click("Add New Notice")
        val form = { dialogView() }
        // The first save has only a title, so the form must refuse it and stay open.
        put("Notice title", "Lab closed Sunday", form); ok()
        // A notice needs content or a link; a link alone is enough.
        assertEquals("Content ba link din.", ShadowToast.getTextOfLatestToast())
        // The link is typed into the same dialog, which is still open after the refusal, and the
        // second save goes through.
        put("External link (optional)", "https://example.org/lab", form); ok()
        until("notice on notices.php") { pub("notices.php", "notices").any { it.getString("title") == "Lab closed Sunday" } }
        assertEquals("https://example.org/lab", pub("notices.php", "notices").first { it.getString("title") == "Lab closed Sunday" }.getString("link_url"))
        inCard("Lab closed Sunday", "Turn OFF")
        until("notice off leaves notices.php") { pub("notices.php", "notices").none { it.getString("title") == "Lab closed Sunday" } }
        inCard("Lab closed Sunday", "Delete"); ok()
        until("notice deleted") { adm("admin_notices.php").none { it.getString("title") == "Lab closed Sunday" } }
    }
}
