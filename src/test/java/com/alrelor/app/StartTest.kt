package com.alrelor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : Harness() {
    @Test fun startShowsHomeFeedAndBranding() {
        start()
        waitText("Recent Updates")
        settle({ Prefs.getAppName() != "T Dot Com" })
        assertEquals("City Care", Prefs.getAppName())
    }

    @Test fun bottomTabsOpenScreensAndAuthChangeRedrawsThem() {
        start()
        assertEquals(listOf("Home", "Doctors", "Services", "Book", "More"), texts(bar()))
        click("Doctors", bar); waitText("Our Doctors")
        click("More", bar); waitText("Staff / Admin Login")
        Prefs.saveSession("tok", "Staff One", "staff"); act.onAuthChanged()
        waitText("Staff One")
        // Logout also clears the branding, which onAuthChanged fetches again.
        Prefs.logout(); act.onAuthChanged()
        waitText("Staff / Admin Login")
        assertTrue(settle({ Prefs.getAppName() == "City Care" }, 8000))
    }
}
