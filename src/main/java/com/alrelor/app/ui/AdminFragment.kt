/*
 * Builds the admin home screen in code. onCreateView adds a fixed header and an empty body, then
 * calls load, which puts a loader in body and calls Api.admSummary. Both outcomes go to render,
 * which clears body and redraws it from the top: the profile card, then either the stat grid or an
 * error view, then the permission-filtered tiles, then the recent lists. A tile opens its screen
 * through MainActivity.openFragment. grid, row, heading and lp are small builders, and grid adds
 * its rows straight into body.
 */
package com.alrelor.app.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R
import java.util.Locale

/**
 * A file-private constant, so it does not clash with the same name in the other admin screens.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

/**
 * render reads first as the user, second as the counts, and third as the pair of recent
 * appointments and applications.
 */
private typealias Summary = Api.Quadruple<Api.User, Api.AdmStats, Pair<List<Api.AdmAppointment>, List<Api.AdmApplication>>, String>

/**
 * The admin dashboard: who is logged in, the admin_summary counts, a tile for each section the user
 * may view, and the latest appointments and applications.
 */
class AdminFragment : Fragment() {

    // The only part that is rebuilt. The header added in onCreateView stays in place.
    private lateinit var body: LinearLayout

    /** One dashboard tile: the permission key it needs ("view"), its look and the screen it opens. */
    private class Section(val key: String, val label: String, val icon: Int, val fg: Int, val soft: Int, val open: () -> Fragment)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(root)
        // Back leaves the panel for the app's Home tab.
        root.addView(Ui.subHeader(ctx, "Admin Panel") { (activity as? MainActivity)?.openTab(0) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(body); load(); return scroll
    }

    fun load() {
        // The loader stays until render replaces it, whichever callback runs.
        val ctx = requireContext(); body.removeAllViews(); body.addView(Ui.loaderView(ctx))
        Api.admSummary(object : Api.Cb<Summary> {
            // A late reply after the fragment is detached is dropped, as in the other admin screens.
            override fun onOk(v: Summary) { if (isAdded) render(v, "") }
            override fun onErr(msg: String) { if (isAdded) render(null, msg) }
        })
    }

    /**
     * Without a summary (error) the profile card and the section tiles are still shown from Prefs,
     * so the panel stays usable; the error view with Retry takes the place of the counts.
     */
    private fun render(s: Summary?, err: String) {
        // Clearing first keeps a retry or a repeated load from stacking a second copy of the
        // dashboard.
        val ctx = requireContext(); body.removeAllViews()
        body.addView(meCard(ctx, s?.first), lp(ctx))
        if (s == null) body.addView(Ui.errorView(ctx, err) { load() })
        else {
            val st = s.second
            body.addView(heading(ctx, "Overview"))
            // Nine counts, so grid lays them out as three full rows.
            grid(ctx, listOf(
                stat(ctx, "Appointments", st.appts_total, R.color.primary), stat(ctx, "Pending appts", st.appts_pending, R.color.warning),
                stat(ctx, "Today's appts", st.appts_today, R.color.success), stat(ctx, "Applications", st.apps_total, R.color.purple),
                stat(ctx, "Pending apps", st.apps_pending, R.color.warning), stat(ctx, "Active notices", st.notices_active, R.color.info),
                stat(ctx, "Doctors", st.doctors, R.color.accent), stat(ctx, "Open jobs", st.jobs_open, R.color.pink),
                stat(ctx, "Unread messages", st.unread_messages, R.color.danger)))
        }
        // The summary has just refreshed the stored permissions, so the tiles follow the server.
        body.addView(heading(ctx, "Manage"))
        // Each tile is kept only if its key passes Prefs.can with "view". Applications and Jobs
        // both use the "jobs" key, so they show or hide together. sec.open runs at tap time, so
        // each tap opens a new fragment.
        val tiles = sections().filter { Prefs.can(it.key, "view") }.map { sec ->
            Ui.tile(ctx, ctx.getColor(sec.soft)).apply {
                addView(Ui.iconBadge(ctx, sec.icon, ctx.getColor(sec.fg), Color.WHITE).frame, LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)))
                addView(Ui.text(ctx, sec.label, 11.5f, ctx.getColor(R.color.text_main), true).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 6), 0, 0) })
                setOnClickListener { (activity as? MainActivity)?.openFragment(sec.open()) }
            }
        }
        // When no key passes, one message takes the place of the tile grid.
        if (tiles.isEmpty()) body.addView(Ui.emptyView(ctx, "Kono section er permission nei.")) else grid(ctx, tiles)
        // Without a summary there are no recent lists, so drawing stops after the tiles.
        if (s == null) return
        val (appts, apps) = s.third
        if (appts.isNotEmpty()) {
            body.addView(heading(ctx, "Recent Appointments"))
            // trim removes the space left by a blank time, and row then drops any blank entry,
            // such as a missing doctor.
            appts.forEach { a -> body.addView(row(ctx, a.patient, a.status, listOf(a.ref, a.doctor, "${Ui.dateFmt(a.date)} ${a.time}".trim(), a.phone)), lp(ctx)) }
        }
        if (apps.isNotEmpty()) {
            body.addView(heading(ctx, "Recent Applications"))
            apps.forEach { a -> body.addView(row(ctx, a.name, a.status, listOf(a.appNo, a.jobTitle, Ui.dateFmt(a.createdAt))), lp(ctx)) }
        }
    }

    private fun sections(): List<Section> = listOf(
        Section("appointments", "Appointments", R.drawable.ic_booking, R.color.primary, R.color.primary_soft) { AdminAppointmentsFragment() },
        Section("jobs", "Applications", R.drawable.ic_resume, R.color.purple, R.color.purple_soft) { AdminApplicationsFragment() },
        Section("notices", "Notices", R.drawable.ic_notice, R.color.info, R.color.info_soft) { AdminNoticesFragment() },
        Section("messages", "Messages", R.drawable.ic_email, R.color.danger, R.color.danger_soft) { AdminMessagesFragment() },
        Section("doctors", "Doctors", R.drawable.ic_doctor, R.color.accent, R.color.accent_soft) { AdminDoctorsFragment() },
        Section("services", "Services", R.drawable.ic_service, R.color.success, R.color.success_soft) { AdminServicesFragment() },
        Section("gallery", "Gallery", R.drawable.ic_gallery, R.color.pink, R.color.pink_soft) { AdminGalleryFragment() },
        Section("jobs", "Jobs", R.drawable.ic_career, R.color.warning, R.color.warning_soft) { AdminJobsFragment() },
        Section("users", "Users", R.drawable.ic_groups, R.color.primary, R.color.primary_soft) { AdminUsersFragment() },
        Section("settings", "Settings", R.drawable.ic_settings, R.color.text_sub, R.color.chip_bg) { AdminSettingsFragment() })

    // Name and role (from the summary once it arrives, else from the saved session), My Profile and Logout.
    private fun meCard(ctx: Context, u: Api.User?): LinearLayout {
        val card = Ui.card(ctx)
        // Prefers the summary's user name, then the saved name. If both are blank, it shows
        // "Admin".
        card.addView(Ui.text(ctx, (u?.name ?: Prefs.getUserName()).ifBlank { "Admin" }, 16f, ctx.getColor(R.color.text_main), true))
        // SUPER ADMIN replaces the role, as on the login card.
        val role = if (Prefs.isSuperAdmin()) "SUPER ADMIN" else (u?.role ?: Prefs.getUserRole()).uppercase(Locale.ROOT)
        // No chip is added for a blank role. Locale.ROOT keeps the uppercase mapping independent
        // of the device language.
        if (role.isNotBlank()) card.addView(LinearLayout(ctx).apply { addView(Ui.softChip(ctx, role, ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft))) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 6), 0, 0) })
        val acts = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        acts.addView(Ui.btnSmall(ctx, "My Profile", ctx.getColor(R.color.info), ctx.getColor(R.color.info_soft)).apply {
            setOnClickListener { MyProfile.show(requireActivity()) }
        })
        acts.addView(Ui.btnSmall(ctx, "Logout", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft)).apply {
            setOnClickListener {
                // Prefs.logout runs before onAuthChanged, so the activity reacts to a session that
                // is already cleared.
                Ui.confirm(ctx, "Logout?", "Apnar session remove hoye jabe.", "Logout") { Prefs.logout(); (activity as? MainActivity)?.onAuthChanged() }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = Ui.dp(ctx, 8) })
        card.addView(acts, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 12), 0, 0) })
        return card
    }

    // A white tile with the count in the given color, large, above a small label.
    private fun stat(ctx: Context, label: String, n: Int, color: Int): View = Ui.tile(ctx, Color.WHITE).apply {
        addView(Ui.text(ctx, n.toString(), 20f, ctx.getColor(color), true))
        addView(Ui.text(ctx, label, 10.5f, ctx.getColor(R.color.text_sub)).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 4), 0, 0) })
    }

    // Lays the cells out three to a row with equal widths; a short last row keeps empty slots.
    private fun grid(ctx: Context, cells: List<View>) {
        // chunked(3) splits 10 tiles into rows of 3, 3, 3 and 1. The last row gets two blank
        // Views, so its one tile keeps a third of the width.
        cells.chunked(3).forEach { chunk ->
            val r = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // Width 0 with weight 1 shares the row equally. MATCH height inside the wrap-content
            // row lets shorter cells stretch to the row height. Every cell after the first gets an
            // 8dp left gap.
            for (i in 0 until 3) r.addView(if (i < chunk.size) chunk[i] else View(ctx),
                LinearLayout.LayoutParams(0, MATCH, 1f).also { if (i > 0) it.leftMargin = Ui.dp(ctx, 8) })
            body.addView(r, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 8)) })
        }
    }

    // A card with the title and status chip on one line and the joined meta line below.
    private fun row(ctx: Context, title: String, status: String, meta: List<String>): LinearLayout = Ui.card(ctx).apply {
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(Ui.text(ctx, title, 14f, ctx.getColor(R.color.text_main), true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        top.addView(Ui.statusChip(ctx, status))
        addView(top)
        // Blank entries are dropped before joining, so ref, a blank doctor, date and phone give
        // "ref  ·  date  ·  phone" with no empty slot.
        addView(Ui.text(ctx, meta.filter { it.isNotBlank() }.joinToString("  ·  "), 11.5f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, Ui.dp(ctx, 4), 0, 0) })
    }

    // Section headings have 8dp of padding above and below.
    private fun heading(ctx: Context, s: String): View =
        Ui.text(ctx, s, 14f, ctx.getColor(R.color.text_main), true).apply { setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 8), 0, Ui.dp(ctx, 8)) }

    // Builds a new full-width params object with a 10dp bottom margin for each card it is used
    // with.
    private fun lp(ctx: Context) = LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 10)) }
}
