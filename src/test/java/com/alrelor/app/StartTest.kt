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
