/*
 * Builds the app's "More" screen in code as a scrollable column of cards, with no layout XML.
 * onCreateView wraps a vertical LinearLayout in a ScrollView, fills it with render, then starts
 * fetchContact. When the settings call succeeds, fetchContact saves the phone and email and calls
 * render again, which clears the column and rebuilds it so the contact rows reflect the new
 * values. Whether the user is logged in, read from Prefs, decides between the user card and the
 * login card and whether the Account section is added. Rows hand off to MainActivity, StatusDialog
 * or system intents.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.CrashHook
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R

/**
 * Keeps no fields of its own: every render reads Prefs and Api.LAST_EMAIL afresh, so a rebuild
 * always shows the latest stored values.
 */
class MoreFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // isFillViewport stretches the column to the screen height when the content is shorter
        // than the screen.
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(box)
        // render runs first so cached phone and email show at once; fetchContact may rebuild the
        // same box later.
        render(ctx, box)
        fetchContact(ctx, box)
        return scroll
    }

    private fun render(ctx: Context, box: LinearLayout) {
        // render can run more than once on the same box, so it clears the box first; without this,
        // every section would be added twice after the fetch.
        box.removeAllViews()

        // User / login card
        if (Prefs.isLoggedIn()) {
            val ucard = Ui.card(ctx)
            val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // For example, a name of "  rahim" trims to "rahim", takes "r" and becomes "R"; a
            // blank name gives "U".
            val initial = (Prefs.getUserName().trim().take(1).uppercase().ifBlank { "U" })
            val avatar = TextView(ctx).apply {
                text = initial; textSize = 18f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
                background = Ui.circle(ctx, ctx.getColor(R.color.primary)); gravity = Gravity.CENTER
            }
            head.addView(avatar, LinearLayout.LayoutParams(Ui.dp(ctx, 46), Ui.dp(ctx, 46)))
            val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), 0, 0, 0) }
            info.addView(Ui.text(ctx, Prefs.getUserName().ifBlank { "Staff" }, 15f, ctx.getColor(R.color.text_main), true))
            info.addView(Ui.text(ctx, "Hospital staff account", 11f, ctx.getColor(R.color.text_sub)))
            head.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Capitalises only the first character, so "admin" shows as "Admin"; an empty role
            // gives an empty chip.
            val role = Prefs.getUserRole().replaceFirstChar { it.uppercase() }
            head.addView(Ui.softChip(ctx, role, ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)))
            ucard.addView(head)
            box.addView(ucard, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        } else {
            val ucard = Ui.card(ctx).apply { gravity = Gravity.CENTER_VERTICAL }
            val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            head.addView(Ui.iconBadge(ctx, R.drawable.ic_person, ctx.getColor(R.color.primary),
                ctx.getColor(R.color.primary_soft), 46, 22).frame,
                LinearLayout.LayoutParams(Ui.dp(ctx, 46), Ui.dp(ctx, 46)))
            val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), 0, 0, 0) }
            info.addView(Ui.text(ctx, "Staff / Admin Login", 15f, ctx.getColor(R.color.text_main), true))
            info.addView(Ui.text(ctx, "Hospital staff er jonno admin panel access", 11f, ctx.getColor(R.color.text_sub)))
            head.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val loginBtn = Ui.btnSmall(ctx, "Login", ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft))
            // The safe cast turns the click into a no-op when the host activity is not
            // MainActivity.
            loginBtn.setOnClickListener { (activity as? MainActivity)?.openTab(8) }
            head.addView(loginBtn)
            ucard.addView(head)
            box.addView(ucard, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        }

        // Local helper shared by the rows below; like the login button, it does nothing unless the
        // host is MainActivity.
        fun open(f: Fragment) { (activity as? MainActivity)?.openFragment(f) }

        // Adds a section header and returns the card that holds the section's rows
        fun section(s: String): LinearLayout {
            val h = Ui.text(ctx, s, 12f, ctx.getColor(R.color.text_hint), true)
            h.setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6)); h.isAllCaps = true
            box.addView(h)
            val col = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.round(ctx, Color.WHITE, 16)
                elevation = Ui.dpF(ctx, 1.5f)
            }
            box.addView(col, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, 0, 0, Ui.dp(ctx, 12))
            })
            return col
        }

        // Appends one tappable row to a section card: icon badge, title, optional subtitle and a
        // chevron, with onClick run on tap.
        fun row(col: LinearLayout, icon: Int, color: Int, soft: Int,
                title: String, sub: String, onClick: () -> Unit) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 13), Ui.dp(ctx, 14), Ui.dp(ctx, 13))
                // The transparent rounded foreground is set together with isClickable so the whole
                // row takes the tap.
                isClickable = true; foreground = Ui.round(ctx, Color.TRANSPARENT, 0)
            }
            val badge = Ui.iconBadge(ctx, icon, color, soft, 38, 18)
            row.addView(badge.frame, LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)))
            val meta = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), 0, 0, 0) }
            meta.addView(Ui.text(ctx, title, 14f, ctx.getColor(R.color.text_main), true))
            // A blank subtitle adds no second line, which is how the Logout row shows only its
            // title.
            if (sub.isNotBlank()) meta.addView(Ui.text(ctx, sub, 10.5f, ctx.getColor(R.color.text_sub)))
            row.addView(meta, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val chev = Ui.iconBadge(ctx, R.drawable.ic_chevron_right, ctx.getColor(R.color.text_hint), Color.TRANSPARENT, 22, 12)
            row.addView(chev.frame)
            row.setOnClickListener { onClick() }
            // A 1dp line goes in only before the second and later rows. A section therefore has no
            // line above its first row and none after its last.
            if (col.childCount > 0) {
                col.addView(View(ctx).apply { setBackgroundColor(ctx.getColor(R.color.line)) },
                    LinearLayout.LayoutParams(MATCH, Ui.dp(ctx, 1)))
            }
            col.addView(row)
        }

        // ── Explore ──
        val explore = section("Explore")
        row(explore, R.drawable.ic_gallery, ctx.getColor(R.color.pink), ctx.getColor(R.color.pink_soft), "Photo Gallery", "Hospital photos & events") { open(GalleryFragment()) }
        row(explore, R.drawable.ic_about, ctx.getColor(R.color.info), ctx.getColor(R.color.info_soft), "About Us", "Hospital information") { open(AboutFragment()) }
        row(explore, R.drawable.ic_career, ctx.getColor(R.color.success), ctx.getColor(R.color.success_soft), "Careers", "Job vacancies & apply online") { open(CareersFragment()) }

        // ── Status ──
        val tools = section("Patient Tools")
        // requireActivity is called at tap time and throws if the fragment has been detached by
        // then.
        row(tools, R.drawable.ic_booking, ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft), "Booking Status", "Check appointment by reference no") { StatusDialog.showBooking(requireActivity()) }
        row(tools, R.drawable.ic_resume, ctx.getColor(R.color.warning), ctx.getColor(R.color.warning_soft), "Job Application Status", "Check application by application no") { StatusDialog.showApplication(requireActivity()) }

        // ── Contact ──
        val contact = section("Contact")
        // The row is added only when a phone number is known, so it can appear after the fetch
        // fills Prefs.getSitePhone().
        if (Prefs.getSitePhone().isNotBlank()) row(contact, R.drawable.ic_call, ctx.getColor(R.color.success), ctx.getColor(R.color.success_soft), "Call Us", Prefs.getSitePhone()) { Ui.callIntent(ctx, Prefs.getSitePhone()) }
        // Api.LAST_EMAIL is shared state on Api that fetchContact overwrites; while it is blank,
        // no Email row is added.
        if (Api.LAST_EMAIL.isNotBlank()) row(contact, R.drawable.ic_email, ctx.getColor(R.color.info), ctx.getColor(R.color.info_soft), "Email", Api.LAST_EMAIL) {
            // Any failure to start the mail intent, such as having no mail app, is ignored and the
            // tap does nothing.
            try { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Api.LAST_EMAIL}"))) } catch (_: Exception) {}
        }
        row(contact, R.drawable.ic_link, ctx.getColor(R.color.purple), ctx.getColor(R.color.purple_soft), "Website", "hospital.example") { Ui.openUrl(ctx, "https://hospital.example") }

        // ── Account (logged in) ──
        if (Prefs.isLoggedIn()) {
            val account = section("Account")
            // The Admin Panel row is shown only when Prefs.getCanOpenAdmin() is set. Logged-in users
            // without it see just My Profile and Logout.
            if (Prefs.getCanOpenAdmin()) row(account, R.drawable.ic_shield, ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft), "Admin Panel", "Manage hospital content") {
                CrashHook.mark("AdminPanel"); open(AdminFragment())
            }
            // MyProfile.Open(ctx) is evaluated while the row is built, and its result is passed as
            // the click handler.
            row(account, R.drawable.ic_about, ctx.getColor(R.color.info), ctx.getColor(R.color.info_soft), "My Profile", "Name, email, mobile, address change korun", MyProfile.Open(ctx))
            row(account, R.drawable.ic_logout, ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft), "Logout", "") {
                // Confirming clears the session through Prefs.logout and then tells MainActivity
                // through onAuthChanged; Cancel only closes the dialog.
                AlertDialog.Builder(ctx)
                    .setTitle("Logout?").setMessage("Apnar session remove hoye jabe.")
                    .setPositiveButton("Logout") { _, _ -> Prefs.logout(); (activity as? MainActivity)?.onAuthChanged() }
                    .setNegativeButton("Cancel", null).show()
            }
        }
    }

    /**
     * Rebuilds into the ctx and box captured in onCreateView, not into whatever view the fragment
     * holds when the reply arrives.
     */
    private fun fetchContact(ctx: Context, box: LinearLayout) {
        Api.getSettings(object : Api.Cb<Api.Settings> {
            override fun onOk(s: Api.Settings) {
                // Skips everything once the fragment is no longer added, so a late reply does not
                // touch a detached screen.
                if (!isAdded) return
                // Any Throwable from saving or rebuilding is swallowed, which leaves the earlier
                // layout in place.
                try {
                    // The phone is saved even when blank, which then hides Call Us on the rebuild.
                    // The email replaces the old one only when non-blank, so a blank reply keeps
                    // the previous address.
                    Prefs.setSitePhone(s.phone)
                    if (s.email.isNotBlank()) Api.LAST_EMAIL = s.email
                    render(ctx, box)
                } catch (_: Throwable) {}
            }
            // A failed fetch changes nothing; the page keeps the values it rendered from Prefs and
            // Api.LAST_EMAIL.
            override fun onErr(msg: String) {}
        })
    }
}

/**
 * File-private shorthand for the match-parent width used by the card and section layout params.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
