package com.alrelor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class StartTest : Harness() {
    @Test fun startShowsHomeFeedAndBranding() {
        start()
        waitText("Recent Updates")
        settle({ Prefs.getAppName() != "T Dot Com" })
        assertEquals("City Care", Prefs.getAppName())
    }

    @Test fun privacyConsentStaysUntilAnsweredAndAcceptSavesIt() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("tdc_prefs", 0).edit().putInt("pp_v", 0).commit()
        start()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); settle()
        assertEquals("https://examplecare.example/privacy-policy.php", shadowOf(app).nextStartedActivity.data.toString())
        // Back from the policy page, the consent is still asked for.
        assertTrue(dialog().isShowing)
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(1, app.getSharedPreferences("tdc_prefs", 0).getInt("pp_v", 0))
    }

    @Test fun bottomTabsOpenScreensAndAuthChangeRedrawsThem() {
        start()
        assertEquals(listOf("Home", "Doctors", "Services", "Book", "Login", "More"), texts(bar()))
        click("Doctors", bar); waitText("Our Doctors")
        click("More", bar); waitText("Staff / Admin Login")
        Prefs.saveSession("tok", "Ward Admin", "admin"); act.onAuthChanged()
        assertEquals(listOf("Home", "Doctors", "Services", "Book", "Admin", "More"), texts(bar()))
        click("Admin", bar); waitText("Ward Admin")
        click("OPEN ADMIN PANEL"); waitText("Admin Panel")
        // Logout also clears the branding, which onAuthChanged fetches again.
        Prefs.logout(); act.onAuthChanged()
        assertEquals("Login", texts(bar())[4])
        waitText("you@example.com")
        assertTrue(settle({ Prefs.getAppName() == "City Care" }, 8000))
    }
}
