package com.alrelor.app

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.alrelor.app.ui.AboutFragment
import com.alrelor.app.ui.AdminFragment
import com.alrelor.app.ui.BookingFragment
import com.alrelor.app.ui.CareersFragment
import com.alrelor.app.ui.DetailDialog
import com.alrelor.app.ui.DoctorsFragment
import com.alrelor.app.ui.GalleryFragment
import com.alrelor.app.ui.HomeFragment
import com.alrelor.app.ui.LoginFragment
import com.alrelor.app.ui.MoreFragment
import com.alrelor.app.ui.ServicesFragment
import com.alrelor.app.ui.Ui

/**
 * The single activity: a content frame for the screens and a bottom tab bar.
 *
 * Tab indices (callers pass these to openTab): 0 Home, 1 Doctors, 2 Services, 3 Booking, 4 More,
 * 5 Gallery, 6 Careers, 7 About, 8 Login. The bar shows Home, Doctors, Services, Book, Login (read
 * "Admin" while signed in) and More; the others are reached through openTab or the More screen.
 */
class MainActivity : FragmentActivity() {

    private var contentId = 0
    private lateinit var bar: LinearLayout
    /** The highlighted tab; screens opened with openFragment keep the tab they came from. */
    private var current = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs first: every screen reads it.
        Prefs.init(this)
        CrashHook.install(this)
        // The frame keeps its id across recreation, so fragments restored by super.onCreate find
        // their container again.
        contentId = savedInstanceState?.getInt("content_id") ?: View.generateViewId()
        current = savedInstanceState?.getInt("tab") ?: 0

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(getColor(R.color.bg)) }
        root.addView(FrameLayout(this).apply { id = contentId }, LinearLayout.LayoutParams(MATCH, 0, 1f))
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(Color.WHITE); elevation = Ui.dpF(this@MainActivity, 8f)
            setPadding(Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 4))
        }
        root.addView(bar, LinearLayout.LayoutParams(MATCH, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        if (savedInstanceState == null) openTab(0) else drawBar()

        // The consent dialog shows until the policy is accepted, and its Accept starts Notify
        // itself; onAppStart returns at once while the policy is not accepted.
        PrivacyPolicy.check(this)
        Notify.onAppStart(this)
        loadBranding()
    }

    override fun onResume() {
        super.onResume()
        Notify.onResumeCheck(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("content_id", contentId); outState.putInt("tab", current)
    }

    fun openTab(i: Int) {
        current = i
        openFragment(when (i) {
            1 -> DoctorsFragment()
            2 -> ServicesFragment()
            3 -> BookingFragment()
            4 -> MoreFragment()
            5 -> GalleryFragment()
            6 -> CareersFragment()
            7 -> AboutFragment()
            8 -> LoginFragment()
            else -> HomeFragment()
        })
        drawBar()
    }

    /** Replaces the content; state loss is allowed because API callbacks navigate too. */
    fun openFragment(f: Fragment) {
        supportFragmentManager.beginTransaction().replace(contentId, f).commitAllowingStateLoss()
    }

    /** Feed card tap: the detail dialog, with a call to action that opens the item's tab. */
    fun openFeedDetail(item: Api.FeedItem) {
        val (label, tab) = when (item.type) {
            "doctor" -> "Book Appointment" to 3
            "job" -> "View Jobs & Apply" to 6
            "service" -> "View Services" to 2
            "gallery" -> "Open Gallery" to 5
            else -> null to -1
        }
        DetailDialog.show(this, item, label, if (tab < 0) null else ({ openTab(tab) }))
    }

    /** After login: the admin dashboard for users allowed to open it, else the signed-in Login view. */
    fun goPostLogin() {
        if (Prefs.getCanOpenAdmin()) { current = 8; openFragment(AdminFragment()); drawBar() } else openTab(8)
    }

    /** Login or logout happened: redraw the current tab, and with it the bar's Login/Admin item, for the new state. */
    fun onAuthChanged() {
        openTab(current)
        // Logout clears the branding keys too, so they are fetched again.
        loadBranding()
    }

    private fun drawBar() {
        bar.removeAllViews()
        val loggedIn = Prefs.isLoggedIn()
        val tabs = listOf(
            Triple(0, R.drawable.ic_home, "Home"),
            Triple(1, R.drawable.ic_doctor, "Doctors"),
            Triple(2, R.drawable.ic_service, "Services"),
            Triple(3, R.drawable.ic_booking, "Book"),
            Triple(8, if (loggedIn) R.drawable.ic_shield else R.drawable.ic_login, if (loggedIn) "Admin" else "Login"),
            Triple(4, R.drawable.ic_dashboard, "More")
        )
        tabs.forEach { (i, icon, label) ->
            val on = i == current
            val color = getColor(if (on) R.color.primary else R.color.tab_inactive)
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(0, Ui.dp(this@MainActivity, 4), 0, Ui.dp(this@MainActivity, 4))
                setOnClickListener { openTab(i) }
            }
            val img = ImageView(this).apply {
                setImageResource(icon); setColorFilter(color)
                // The active tab gets a soft pill behind its icon.
                if (on) background = Ui.round(this@MainActivity, getColor(R.color.tab_active_bg), 14)
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 3), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 3))
            }
            item.addView(img, LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 28)))
            item.addView(Ui.text(this, label, 10f, color, on).apply { setPadding(0, Ui.dp(this@MainActivity, 3), 0, 0) })
            bar.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /** Fills the branding that Home, Login and DetailDialog read; on error the saved values stay. */
    private fun loadBranding() {
        Api.getSettings(object : Api.Cb<Api.Settings> {
            override fun onOk(v: Api.Settings) {
                if (v.appName.isNotBlank()) Prefs.setAppName(v.appName)
                Prefs.setLogoUrl(v.logoUrl)
                Prefs.setSitePhone(v.phone)
            }
            override fun onErr(msg: String) {}
        })
    }
}

/**
 * Private to this file, as a short form of MATCH_PARENT.
 */
private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
