package com.alrelor.app

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : Harness() {
    private val bar = { (act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as View }

    @Test fun startShowsHomeFeedAndBranding() {
        start()
        waitText("Recent Updates")
        settle({ Prefs.getAppName() != "T Dot Com" })
        assertEquals("City Care", Prefs.getAppName())
    }

    @Test fun bottomTabsOpenScreensAndAuthChangeRedrawsThem() {
        start()
        click("Doctors", bar); waitText("Our Doctors")
        click("More", bar); waitText("Staff / Admin Login")
        Prefs.saveSession("tok", "Staff One", "staff"); act.onAuthChanged()
        waitText("Admin", bar); waitText("Staff One")
        // Logout also clears the branding, which onAuthChanged fetches again.
        Prefs.logout(); act.onAuthChanged()
        waitText("Login", bar); waitText("Staff / Admin Login")
        assertTrue(settle({ Prefs.getAppName() == "City Care" }, 8000))
    }
}
