/*
 * Lists job applications for admins, filtered by status chips and a search box, with actions on
 * each card to update status, open the resume or call. filter and q hold the current query. The
 * search field's editor action or a chip tap changes one of them and calls load, which asks
 * Api.admApplications for page 1 and passes the list to render. rebuildChips redraws every chip,
 * so only the chip matching filter looks selected. showUpdate sends the chosen status and note
 * through Api.admUpdateApplication and reloads the list on success.
 */
package com.alrelor.app.ui

import android.view.ViewGroup
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.R
import com.alrelor.app.UiFix

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class AdminApplicationsFragment : Fragment() {

    /**
     * The blank entry is labelled "All" among the chips and is dropped from the choices in
     * showUpdate.
     */
    private val statuses = listOf("", "pending", "reviewing", "shortlisted", "selected", "rejected")
    /**
     * Starts at "pending", so the first load asks only for that status.
     */
    private var filter = "pending"
    private var q = ""
    private lateinit var chipRow: LinearLayout
    private lateinit var list: LinearLayout
    /**
     * Set each time showUpdate opens a dialog; the Save handler reads the note from it.
     */
    private var hrNoteInput: android.widget.EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val sv = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        sv.addView(root)

        root.addView(
            Ui.subHeader(ctx, "Job Applications") { (activity as? MainActivity)?.openFragment(AdminFragment()) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) }
        )

        root.addView(
            Ui.field(ctx, "Search: name / application no / phone").apply {
                // The text is trimmed into q before reloading. Returning false leaves the IME
                // action's default handling in place.
                setOnEditorActionListener { _, _, _ -> q = text.toString().trim(); load(); false }
            },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 0, 0, Ui.dp(ctx, 10)) }
        )

        chipRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(
            android.widget.HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false
                addView(chipRow)
            },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) }
        )
        // Must run after chipRow exists; it touches only chipRow, not list.
        rebuildChips(ctx)

        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        load()
        return sv
    }

    private fun rebuildChips(ctx: Context) {
        chipRow.removeAllViews()
        for (s in statuses) {
            // For example, "shortlisted" becomes "Shortlisted".
            val label = if (s.isBlank()) "All" else s.replaceFirstChar { it.uppercase() }
            val tv = TextView(ctx).apply {
                text = "  $label  "; textSize = 12f; setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8), Ui.dp(ctx, 8))
                includeFontPadding = false
                val sel = (filter == s)
                setTextColor(if (sel) Color.WHITE else ctx.getColor(R.color.primary))
                typeface = Typeface.DEFAULT_BOLD
                background = Ui.round(ctx, if (sel) ctx.getColor(R.color.primary) else ctx.getColor(R.color.chip_bg), 20)
                // Each chip captures its own s. A tap redraws every chip so the highlight moves,
                // then reloads with the new filter.
                setOnClickListener { filter = s; rebuildChips(ctx); load() }
            }
            chipRow.addView(tv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = Ui.dp(ctx, 6) })
        }
    }

    fun load() {
        val ctx = requireContext()
        list.removeAllViews()
        list.addView(Ui.loaderView(ctx))
        // The page argument is fixed at 1, so only the first page is ever requested.
        Api.admApplications(filter, q, 1, object : Api.Cb<List<Api.AdmApplication>> {
            override fun onOk(v: List<Api.AdmApplication>) { if (!isAdded) return; render(v) }
            override fun onErr(msg: String) {
                if (!isAdded) return
                list.removeAllViews()
                // The retry lambda calls load again with the same filter and q.
                list.addView(Ui.errorView(ctx, msg) { load() })
            }
        })
    }

    private fun render(items: List<Api.AdmApplication>) {
        val ctx = requireContext()
        list.removeAllViews()
        // The message names the active filter and shows a blank filter as "all".
        if (items.isEmpty()) { list.addView(Ui.emptyView(ctx, "Kono application nei (filter: ${if (filter.isBlank()) "all" else filter}).")); return }

        items.forEach { a ->
            val card = Ui.card(ctx)

            // Name + status chip
            val topRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            topRow.addView(Ui.text(ctx, a.name, 14.5f, ctx.getColor(R.color.text_main), true).apply {
                // Width 0 with weight 1 lets the name take the free space and pushes the status
                // chip to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            topRow.addView(Ui.statusChip(ctx, a.status))
            card.addView(topRow)

            // App No + phone
            card.addView(Ui.text(ctx, "${a.appNo}  ·  ${a.phone}", 11f, ctx.getColor(R.color.text_hint)).apply {
                setPadding(0, Ui.dp(ctx, 3), 0, 0)
            })

            // Job title
            if (a.jobTitle.isNotBlank()) {
                card.addView(Ui.text(ctx, "Post: ${a.jobTitle}", 12f, ctx.getColor(R.color.primary), true).apply {
                    setPadding(0, Ui.dp(ctx, 6), 0, 0)
                })
            }

            // Qualification, experience and gender on one line
            val metaParts = mutableListOf<String>()
            if (a.qualification.isNotBlank()) metaParts.add(a.qualification)
            // An experience of "0" is left out; for example, qualification "BSc", experience "0"
            // and gender "Male" give "BSc  ·  Male".
            if (a.experience.isNotBlank() && a.experience != "0") metaParts.add("${a.experience} yrs exp")
            if (a.gender.isNotBlank()) metaParts.add(a.gender)
            if (metaParts.isNotEmpty()) {
                card.addView(Ui.text(ctx, metaParts.joinToString("  ·  "), 12f, ctx.getColor(R.color.text_sub)).apply {
                    setPadding(0, Ui.dp(ctx, 6), 0, 0)
                })
            }

            // Buttons
            val btnRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            btnRow.addView(Ui.btnSmall(ctx, "Update Status", Color.WHITE, ctx.getColor(R.color.primary)).apply {
                setOnClickListener { showUpdate(a) }
            })
            // Resume and Call buttons appear only when their field is non-blank, so a row may hold
            // just "Update Status".
            if (a.resumeUrl.isNotBlank()) {
                btnRow.addView(
                    Ui.btnSmall(ctx, "Resume", ctx.getColor(R.color.info), ctx.getColor(R.color.info_soft)).apply {
                        setOnClickListener { Ui.openUrl(requireContext(), a.resumeUrl) }
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Ui.dp(ctx, 8) }
                )
            }
            if (a.phone.isNotBlank()) {
                btnRow.addView(
                    Ui.btnSmall(ctx, "Call", ctx.getColor(R.color.accent), 0xFFDFF3F0.toInt()).apply {
                        setOnClickListener { Ui.callIntent(requireContext(), a.phone) }
                    },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Ui.dp(ctx, 8) }
                )
            }
            card.addView(btnRow, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 12), 0, 0) })

            // Detail on tap
            card.setOnClickListener { detail(a) }

            list.addView(card, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        }
    }

    private fun detail(a: Api.AdmApplication) {
        val ctx = requireContext()
        val sb = StringBuilder()
        // Number, name and phone are always listed; every other line is added only when non-blank.
        sb.append("Application No: ${a.appNo}\n")
        sb.append("Name: ${a.name}\n")
        sb.append("Phone: ${a.phone}\n")
        if (a.email.isNotBlank()) sb.append("Email: ${a.email}\n")
        if (a.qualification.isNotBlank()) sb.append("Qualification: ${a.qualification}\n")
        // Unlike the card's meta line, an experience of "0" is still shown here, as "0 yrs".
        if (a.experience.isNotBlank()) sb.append("Experience: ${a.experience} yrs\n")
        if (a.address.isNotBlank()) sb.append("Address: ${a.address}\n")
        if (a.coverNote.isNotBlank()) sb.append("\nCover note:\n${a.coverNote}\n")
        sb.append("\nStatus: ${Ui.statusLabel(a.status)}\n")
        if (a.createdAt.isNotBlank()) sb.append("Applied: ${Ui.dateFmt(a.createdAt)}")

        android.app.AlertDialog.Builder(ctx)
            .setTitle("Application Details")
            .setMessage(sb.toString())
            .setPositiveButton("Close", null)
            .show()
    }

    private fun showUpdate(a: Api.AdmApplication) {
        val ctx = requireContext()
        // Dropping the blank entry leaves five statuses, and labels matches choices index for
        // index.
        val choices = statuses.filter { it.isNotBlank() }
        val labels = choices.map { it.replaceFirstChar { c -> c.uppercase() } }

        val spinner = Spinner(ctx)
        val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, labels)
        UiFix.dropDown(adapter)
        spinner.adapter = adapter
        spinner.setPopupBackgroundDrawable(UiFix.popupBg(ctx))
        // A status not in choices makes indexOf return -1, which is clamped to 0, so the first
        // choice is preselected; the same index seeds selected.
        val initial = choices.indexOf(a.status).coerceAtLeast(0)
        spinner.setSelection(initial)
        // Holds the index chosen in the dialog's single-choice list
        val selected = intArrayOf(initial)
        spinner.background = Ui.round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1)

        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), 0)
        }
        wrap.addView(Ui.text(ctx, "${a.name} · ${a.appNo}", 13f, ctx.getColor(R.color.text_main), true))
        val hrInput = android.widget.EditText(ctx).apply { hint = "HR Note (optional)" }
        wrap.addView(hrInput, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Overwritten by every dialog, so it always points at the most recently opened note field.
        hrNoteInput = hrInput

        // selected is handed to AdmChoiceClick. Save reads selected[0] and clamps it to the
        // choices range before looking up the status to send.
        AlertDialog.Builder(ctx)
            .setTitle("Update Status")
            .setSingleChoiceItems(labels.toTypedArray(), selected[0], AdmChoiceClick(selected))
            .setView(wrap)
            .setPositiveButton("Save") { _, _ ->
                val st = choices[selected[0].coerceIn(0, choices.size - 1)]
                // A missing input sends an empty note.
                Api.admUpdateApplication(a.id, st, hrNoteInput?.text?.toString() ?: "",
                    object : Api.Cb<String> {
                        // The reload keeps the current filter and q, so an application whose new
                        // status no longer matches the filter drops out of the list.
                        override fun onOk(v: String) { if (!isAdded) return; Ui.toast(ctx, v); load() }
                        override fun onErr(msg: String) {
                            if (!isAdded) return
                            // Errors open a plain dialog and leave the current list in place.
                            AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show()
                        }
                    })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
