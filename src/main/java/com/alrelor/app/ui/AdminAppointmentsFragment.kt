/*
 * Builds an admin list of appointments in code and lets the user filter it by status, search it,
 * and change one appointment's status and note. The filter and q fields hold the current query. A
 * chip tap or a search action updates one of them and calls load. load clears list, shows a loader
 * and asks Api.admAppointments for the first page, and render rebuilds one card per appointment.
 * showUpdate opens a dialog whose Save sends the chosen status and note and reloads the list on
 * success. Callbacks check isAdded before they touch views.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.R
import com.alrelor.app.UiFix
import com.alrelor.app.ui.Ui.dp

/**
 * Short name for LayoutParams.MATCH_PARENT.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class AdminAppointmentsFragment : Fragment() {

    /**
     * The empty entry means no status filter and becomes the "All" chip. The order here sets the
     * chip order and, once the empty entry is dropped, the order of choices in the update dialog.
     */
    private val statuses = listOf("", "pending", "confirmed", "rescheduled", "completed", "cancelled", "rejected")
    /**
     * Starts on "pending", so the first load asks only for pending appointments.
     */
    private var filter = "pending"
    /**
     * Changes only when the search field's editor action fires, not on each keystroke.
     */
    private var q = ""
    /**
     * chipRow and list are assigned in onCreateView before rebuildChips and load first run, and
     * both of those touch them.
     */
    private lateinit var chipRow: LinearLayout
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 24)) }
        scroll.addView(content)
        content.addView(Ui.subHeader(ctx, "Appointments") { (activity as? MainActivity)?.openFragment(AdminFragment()) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(ctx, 12)) })

        // search
        val search = Ui.field(ctx, "Search: name / ref no / phone")
        // Returning false leaves the editor action unconsumed, so the keyboard's default handling
        // still runs after the reload starts.
        search.setOnEditorActionListener { _, _, _ -> q = search.text.toString().trim(); load(); false }
        content.addView(search, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(ctx, 10)) })

        // status chips
        chipRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val hscroll = HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chipRow) }
        content.addView(hscroll, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(ctx, 12)) })
        rebuildChips(ctx)

        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        load()
        return scroll
    }

    /**
     * Removes and recreates every chip so that only the one whose status equals filter is drawn
     * filled in primary with white text. A status such as "confirmed" is labeled "Confirmed".
     */
    private fun rebuildChips(ctx: android.content.Context) {
        chipRow.removeAllViews()
        statuses.forEach { s ->
            val label = if (s.isBlank()) "All" else s.replaceFirstChar { it.uppercase() }
            val chip = TextView(ctx).apply {
                text = "  $label  "; textSize = 12f
                setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8))
                includeFontPadding = false
                val on = filter == s
                setTextColor(if (on) android.graphics.Color.WHITE else ctx.getColor(R.color.primary))
                typeface = Typeface.DEFAULT_BOLD
                background = Ui.round(ctx, if (on) ctx.getColor(R.color.primary) else ctx.getColor(R.color.chip_bg), 20)
                // Sets the filter, redraws the chips to move the highlight, then reloads. Tapping
                // the chip that is already selected still reloads.
                setOnClickListener { filter = s; rebuildChips(ctx); load() }
            }
            chipRow.addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(ctx, 6) })
        }
    }

    fun load() {
        val ctx = requireContext()
        list.removeAllViews()
        list.addView(Ui.loaderView(ctx))
        // Requests page 1 with the current filter and search text. A blank filter is passed as is
        // for "All".
        Api.admAppointments(filter, q, 1, object : Api.Cb<List<Api.AdmAppointment>> {
            override fun onOk(v: List<Api.AdmAppointment>) { if (!isAdded) return; render(v) }
            // The retry closure calls load again with whatever filter and q hold at the time of
            // the tap.
            override fun onErr(msg: String) { if (!isAdded) return; list.removeAllViews(); list.addView(Ui.errorView(ctx, msg) { load() }) }
        })
    }

    private fun render(items: List<Api.AdmAppointment>) {
        val ctx = requireContext()
        list.removeAllViews()
        // The empty message names the active filter, or "all" when the filter is blank.
        if (items.isEmpty()) { list.addView(Ui.emptyView(ctx, "Kono appointment nei (filter: ${if (filter.isBlank()) "all" else filter}).")); return }
        items.forEach { a ->
            val c = Ui.card(ctx)
            // top row: NAME + status
            val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            top.addView(Ui.text(ctx, a.patient, 14.5f, ctx.getColor(R.color.text_main), true).apply {
                // Width 0 with weight 1 lets the patient name take all the space the status chip
                // leaves.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            top.addView(Ui.statusChip(ctx, a.status))
            c.addView(top)
            c.addView(Ui.text(ctx, a.ref, 11f, ctx.getColor(R.color.text_hint)).apply { setPadding(0, dp(ctx, 3), 0, 0) })
            if (a.doctor.isNotBlank())
                c.addView(Ui.metaRow(ctx, R.drawable.ic_doctor, ctx.getColor(R.color.accent), a.doctor).apply { setPadding(0, dp(ctx, 8), 0, 0) })
            // The time follows a dot separator only when it is non-blank, so a blank time leaves
            // just the formatted date.
            c.addView(Ui.metaRow(ctx, R.drawable.ic_event, ctx.getColor(R.color.primary),
                "${Ui.dateFmt(a.date)}${if (a.time.isNotBlank()) "  ·  ${a.time}" else ""}").apply { setPadding(0, dp(ctx, 6), 0, 0) })
            // With age 34 the line reads "34 yrs  ·  " followed by the phone. A null age leaves
            // only the phone.
            c.addView(Ui.metaRow(ctx, R.drawable.ic_call, ctx.getColor(R.color.success),
                "${if (a.age != null) "${a.age} yrs  ·  " else ""}${a.phone}").apply { setPadding(0, dp(ctx, 6), 0, 0) })
            if (a.reason.isNotBlank()) c.addView(Ui.text(ctx, a.reason, 12f, ctx.getColor(R.color.text_sub)).apply {
                setPadding(0, dp(ctx, 8), 0, 0); maxLines = 2
            })
            // actions
            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            actions.addView(Ui.btnSmall(ctx, "Update Status", android.graphics.Color.WHITE, ctx.getColor(R.color.primary)).apply {
                setOnClickListener { showUpdate(a) }
            })
            // The Call button appears only for a non-blank phone, and it takes the context at tap
            // time.
            if (a.phone.isNotBlank())
                actions.addView(Ui.btnSmall(ctx, "Call", ctx.getColor(R.color.accent), 0xFFDFF3F0.toInt()).apply {
                    setOnClickListener { Ui.callIntent(requireContext(), a.phone) }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(ctx, 8) })
            c.addView(actions, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(ctx, 12), 0, 0) })
            list.addView(c, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(ctx, 12)) })
        }
    }

    private fun showUpdate(a: Api.AdmAppointment) {
        val ctx = requireContext()
        // Drops the blank "All" entry, leaving the six real statuses in list order.
        val choices = statuses.filter { it.isNotBlank() }
        val labels = choices.map { it.replaceFirstChar { c -> c.uppercase() } }
        // indexOf gives -1 for a status not in the list, such as an empty one, and coerceAtLeast
        // turns that into 0, so "pending" is preselected.
        var sel = choices.indexOf(a.status).coerceAtLeast(0)

        val spinner = Spinner(ctx).apply {
            val spinnerAdapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, labels)
            UiFix.dropDown(spinnerAdapter)
            adapter = spinnerAdapter
            setPopupBackgroundDrawable(UiFix.popupBg(ctx))
            setSelection(sel)
        }
        val items = labels.toTypedArray()
        spinner.background = Ui.round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1)

        val note = Ui.field(ctx, "Patient note / instructions", a.note)

        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 10), dp(ctx, 20), 0)
            addView(Ui.text(ctx, "${a.patient} · ${a.ref}", 13f, ctx.getColor(R.color.text_main), true))
            addView(note, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(ctx, 10), 0, 0) })
        }
        // index of the status picked in the single-choice list
        val picked = intArrayOf(sel)
        // The single-choice list starts at sel and is given picked, a one-element array that the
        // Save handler reads. coerceIn keeps that index within 0 to 5 before choices is indexed.
        AlertDialog.Builder(ctx)
            .setTitle("Update Status")
            .setSingleChoiceItems(items, sel, AdmChoiceClick(picked))
            .setView(body)
            .setPositiveButton("Save") { _, _ ->
                Api.admUpdateAppointment(a.id, choices[picked[0].coerceIn(0, choices.size - 1)], note.text.toString().trim(),
                    object : Api.Cb<String> {
                        // On success, load runs with the current filter, so an appointment moved
                        // to another status leaves a filtered list.
                        override fun onOk(v: String) { if (isAdded) { Ui.toast(ctx, v); load() } }
                        // The update dialog has already closed through the builder's button
                        // handling, so a save error appears in a separate alert.
                        override fun onErr(msg: String) { if (isAdded) AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
                    })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
