package com.alrelor.app

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : Harness() {
    @Test fun startShowsHomeFeedAndBranding() {
        start()
        waitText("Recent Updates")
        settle({ Prefs.getAppName() != "T Dot Com" })
        println(texts(screen()))
        assertEquals("City Care", Prefs.getAppName())
    }
}
