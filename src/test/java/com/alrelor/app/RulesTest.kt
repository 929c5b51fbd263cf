package com.alrelor.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the public jobs and the admin entry rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun up() { Prefs.init(app) }

    private fun session(role: String, superAdmin: Boolean, perms: String) {
        Prefs.saveSession("t", "U", role); Prefs.savePermissions(superAdmin, perms)
    }

    @Test fun permissionsDecideWhoMayDoWhat() {
        session("staff", true, "")
        assertTrue(Prefs.can("users", "delete") && Prefs.getCanOpenAdmin())
        session("admin", false, "")
        assertTrue(Prefs.can("settings", "edit") && Prefs.getCanOpenAdmin())
        // Staff need a flag of exactly 1; a JSON true reads as 0.
        session("staff", false, """{"gallery":{"view":1,"add":0},"doctors":{"view":true}}""")
        assertTrue(Prefs.can("gallery", "view") && Prefs.getCanOpenAdmin())
        assertFalse(Prefs.can("gallery", "add") || Prefs.can("gallery", "edit") || Prefs.can("doctors", "view"))
        // about and categories open no dashboard section.
        session("staff", false, """{"about":{"view":1},"categories":{"view":1}}""")
        assertFalse(Prefs.getCanOpenAdmin())
        session("staff", false, "")
        assertFalse(Prefs.can("appointments", "view") || Prefs.getCanOpenAdmin())
        session("staff", false, "{not json")
        assertFalse(Prefs.can("jobs", "view") || Prefs.getCanOpenAdmin())
    }

    @Test fun updateUrlMustBeHttpsOnTheSiteDomain() {
        listOf("https://site.example/a.apk", "HTTPS://dl.Site.Example/a.apk", "https://a.b.site.example:8443/a.apk")
            .forEach { assertTrue(it, Sec.isSafeUpdateUrl(it)) }
        listOf("http://site.example/a.apk", "https://xsite.example/a.apk", "https://site.example.evil.example/a.apk",
            "https://site.example@evil.example/a.apk", "https://evil.example/site.example/a.apk", "ftp://site.example/a.apk",
            "https://site example/a.apk", "", null)
            .forEach { assertFalse(it, Sec.isSafeUpdateUrl(it)) }
    }

    @Test fun noticeNotifiesWhenTheNewestIdRises() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        fun poll(vararg ids: Int): String? {
            nm.cancelAll()
            Notify.Cb(app, 0).onOk(ids.map { Api.Notice(it, "Notice $it", "", "", "", "", "") })
            return shadowOf(nm).getNotification(100)?.extras?.getCharSequence("android.text")?.toString()
        }
        // Nothing is stored before the first poll (0), so its newest notice is announced.
        assertEquals("Notice 2", poll(1, 2))
        assertNull(poll(2, 1))
        assertEquals("Notice 3", poll(3, 2, 1))
        assertNull(poll(1))
        assertNull(poll())
    }
}
