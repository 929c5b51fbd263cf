package com.alrelor.app

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Backend

/**
 * Each test gets a fresh stand-in backend and the app pointed at it, with the privacy policy
 * accepted (as a user would on first start), and drives the real screens in MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    lateinit var server: Backend
    lateinit var act: MainActivity

    @Before fun upHarness() {
        server = Backend.start(0)
        Api.activeBase = server.base(); Api.fallbackBase = server.base()
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("tdc_prefs", 0).edit().putInt("pp_v", 1).commit()
    }

    @After fun downHarness() { server.stop() }

    fun start(): MainActivity {
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return act
    }

    /** Runs the main looper until [done] holds, while background calls reach the stand-in. */
    fun settle(done: () -> Boolean = { false }, ms: Long = 1500): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(15)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    fun waitText(s: String, root: () -> View = { screen() }): View {
        settle({ find(root(), s) != null }, 8000)
        return find(root(), s) ?: throw AssertionError("'$s' not shown in: ${texts(root())}")
    }

    fun screen(): View = act.window.decorView
    val bar = { (act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as View }
    fun dialog(): Dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
    fun dialogView(): View = dialog().window!!.decorView

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()) + (if (v.hint != null && v.text.isEmpty()) listOf(v.hint.toString()) else emptyList())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The visible view whose own text, or hint for an empty field, contains [s]. */
    fun find(v: View, s: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && (v.text.contains(s) || (v.text.isEmpty() && v.hint?.contains(s) == true))) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), s)?.let { return it }
        return null
    }

    /** Clicks [s], or the nearest clickable parent of it. */
    fun click(s: String, root: () -> View = { screen() }) {
        var v: View? = waitText(s, root)
        while (v != null && !v.isClickable) v = v.parent as? View
        (v ?: throw AssertionError("'$s' not clickable")).performClick()
        settle()
    }

    fun type(hint: String, value: String, root: () -> View = { screen() }) {
        (waitText(hint, root) as TextView).text = value
    }
}
