/*
 * Manages job postings on a screen built in code. onCreateView checks Prefs.can("jobs", "view")
 * and shows a locked notice on failure. Otherwise it adds an add button and the list container and
 * calls load, which fetches Api.admJobs and passes the result to render for one card per job.
 * showForm and the pickImg launcher share pendingImgBase64, pendingImgExt and imgName. The save
 * click sends the trimmed field map and any picked image through Api.admSaveJob. Each successful
 * save, toggle or delete calls load, so cards always reflect server data, and every callback
 * returns early once the fragment is detached.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R

/**
 * A file-private constant, so each admin screen can declare the same name.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

/** Job openings (admin_jobs.php): list, add / edit with an optional image, publish toggle, delete. */
class AdminJobsFragment : Fragment() {

    /**
     * Assigned only after the permission check passes. load and render use it right away.
     */
    private lateinit var list: LinearLayout
    /**
     * Null means no new image goes with the save. showForm resets it for every form, and a good
     * pick sets it.
     */
    private var pendingImgBase64: String? = null
    /**
     * The extension from the last successful pick, sent beside the Base64 data. It stays "jpg"
     * until the first pick.
     */
    private var pendingImgExt = "jpg"
    /**
     * Recreated by each showForm call, so the picker result updates the label in the open dialog.
     */
    private lateinit var imgName: TextView

    // Registered as a property initializer, as AndroidX requires; imgName is set by showForm, the
    // only place the picker is launched from.
    private val pickImg = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && isAdded) {
            // Runs only when a URI came back and the fragment is still attached. Backing out of
            // the picker gives a null URI.
            val ctx = requireContext()
            // Returns the encoded data, which is null on a failed read, together with an
            // extension.
            val img = Ui.imageToBase64(ctx, uri)
            // A failed read keeps an earlier good pick.
            if (img.first != null) {
                pendingImgBase64 = img.first; pendingImgExt = img.second
                // An extension of "png" shows as "Image selected (PNG)" in the success color.
                imgName.text = "Image selected (" + img.second.uppercase() + ")"
                imgName.setTextColor(ctx.getColor(R.color.success))
            } else Ui.toast(ctx, "Image read kora gelo na.")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(root)
        root.addView(Ui.subHeader(ctx, "Jobs") { (activity as? MainActivity)?.openFragment(AdminFragment()) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // Returns before list is assigned, so load() must not run in this state.
        if (!Prefs.can("jobs", "view")) { root.addView(lockedView(ctx)); return scroll }

        // Opens an empty form. A null job means the save sends "add".
        root.addView(Ui.btnPrimary(ctx, "+  Add New Job").apply { setOnClickListener { showForm(null) } },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list); load(); return scroll
    }

    /**
     * A centered shield badge with a title and a short notice, placed 60dp from the top.
     */
    private fun lockedView(ctx: Context): LinearLayout {
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 60), 0, 0)
            addView(Ui.iconBadge(ctx, R.drawable.ic_shield, ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft), 64, 30).frame,
                LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)).also { it.gravity = Gravity.CENTER_HORIZONTAL })
            addView(Ui.text(ctx, "Admin access required", 15f, ctx.getColor(R.color.text_main), true).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 12), 0, 0) })
            addView(Ui.text(ctx, "Jobs dekhar permission apnar nei. Admin ke bolun.", 12.5f, ctx.getColor(R.color.text_sub)).apply { gravity = Gravity.CENTER; setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 6), Ui.dp(ctx, 20), 0) })
        }
    }

    fun load() {
        // Clears the old cards and shows a loader until a callback replaces it.
        val ctx = requireContext(); list.removeAllViews(); list.addView(Ui.loaderView(ctx))
        Api.admJobs(object : Api.Cb<List<Api.AdmJob>> {
            // Replies after the fragment is detached are dropped.
            override fun onOk(v: List<Api.AdmJob>) { if (isAdded) render(v) }
            // The retry closure calls load again and starts a fresh request.
            override fun onErr(msg: String) { if (!isAdded) return; list.removeAllViews(); list.addView(Ui.errorView(ctx, msg) { load() }) }
        })
    }

    private fun render(items: List<Api.AdmJob>) {
        val ctx = requireContext(); list.removeAllViews()
        // An empty server list shows one placeholder and no cards.
        if (items.isEmpty()) { list.addView(Ui.emptyView(ctx, "Kono job nei. Add korun.")); return }
        for (j in items) {
            val card = Ui.card(ctx)
            val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // Width 0 with weight 1 gives the title all the space the status chip leaves.
            top.addView(Ui.text(ctx, j.title, 14.5f, ctx.getColor(R.color.text_main), true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            top.addView(Ui.softChip(ctx, if (j.isPublished) "LIVE" else "HIDDEN",
                ctx.getColor(if (j.isPublished) R.color.success else R.color.warning), ctx.getColor(if (j.isPublished) R.color.success_soft else R.color.warning_soft)))
            card.addView(top)
            // Blank parts are skipped, so department "Nursing", a blank location and type
            // "Full-time" give "Nursing  ·  Full-time". If all three are blank, no line is added.
            val sub = listOf(j.department, j.location, j.employmentType).filter { it.isNotBlank() }.joinToString("  ·  ")
            if (sub.isNotBlank()) card.addView(Ui.text(ctx, sub, 11.5f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, Ui.dp(ctx, 4), 0, 0) })
            // The image is shown only when a URL is set, full width and 100dp tall with 10dp
            // rounded corners.
            if (j.imageUrl.isNotBlank()) card.addView(Ui.img(ctx, j.imageUrl, MATCH, 100, 10),
                LinearLayout.LayoutParams(MATCH, Ui.dp(ctx, 100)).also { it.setMargins(0, Ui.dp(ctx, 10), 0, 0) })
            val chips = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // Only counts above 1 get the plural: 3 shows "3 posts", while 1 and 0 show "post".
            chips.addView(Ui.softChip(ctx, "${j.vacancyCount} " + if (j.vacancyCount > 1) "posts" else "post", ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)))
            // "15000 – 25000", or just the bound that is set.
            val salary = listOf(j.salaryMin, j.salaryMax).filter { it.isNotBlank() }.joinToString(" – ")
            // The salary chip is added only when at least one bound is set.
            if (salary.isNotBlank()) chips.addView(Ui.softChip(ctx, salary, ctx.getColor(R.color.success), ctx.getColor(R.color.success_soft)), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = Ui.dp(ctx, 6) })
            // The deadline chip shows "Last: " followed by the formatted date, and only when a
            // deadline is set.
            if (j.deadline.isNotBlank()) chips.addView(Ui.softChip(ctx, "Last: " + Ui.dateFmt(j.deadline), ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft)), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = Ui.dp(ctx, 6) })
            card.addView(chips, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 10), 0, 0) })
            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // Opens the form filled from this job, so its save sends "update" with the job's id.
            actions.addView(Ui.btnSmall(ctx, "Edit", ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)).apply { setOnClickListener { showForm(j) } })
            actions.addView(Ui.btnSmall(ctx, if (j.isPublished) "Unpublish" else "Publish",
                ctx.getColor(if (j.isPublished) R.color.warning else R.color.success),
                ctx.getColor(if (j.isPublished) R.color.warning_soft else R.color.success_soft)).apply {
                setOnClickListener {
                    // Sends the opposite of the rendered state, then reloads from the server.
                    Api.admToggleJob(j.id, !j.isPublished, object : Api.Cb<String> {
                        override fun onOk(v: String) { if (!isAdded) return; Ui.toast(ctx, v); load() }
                        override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
                    })
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = Ui.dp(ctx, 8) })
            // The delete request is sent only from the confirm callback, and the message names the
            // job title.
            actions.addView(Ui.btnSmall(ctx, "Delete", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft)).apply {
                setOnClickListener {
                    Ui.confirm(ctx, "Delete job?", "${j.title} — ei job permanently remove hobe.", "Delete") {
                        Api.admDeleteJob(j.id, object : Api.Cb<String> {
                            override fun onOk(v: String) { if (!isAdded) return; Ui.toast(ctx, v); load() }
                            override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
                        })
                    }
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = Ui.dp(ctx, 8) })
            card.addView(actions, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 12), 0, 0) })
            list.addView(card, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        }
    }

    private fun showForm(j: Api.AdmJob?) {
        // An image picked for an earlier form is not sent with this one.
        val ctx = requireContext(); pendingImgBase64 = null
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), 0) }
        // On null j, isNullOrBlank is true, so a new job reads "No image selected". An existing
        // image URL gives the replace hint.
        imgName = TextView(ctx).apply { text = if (j?.imageUrl.isNullOrBlank()) "  No image selected (optional)" else "  Image already set (new select korle replace hobe)"; textSize = 12f; setTextColor(ctx.getColor(R.color.text_sub)); setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 10), 0, 0) }
        val pickBtn = TextView(ctx).apply { text = "  Attach Image"; textSize = 13f; setTextColor(ctx.getColor(R.color.primary))
            background = Ui.round(ctx, ctx.getColor(R.color.chip_bg), 10); gravity = Gravity.CENTER
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11)); setOnClickListener { pickImg.launch("image/*") } }
        // Each field is prefilled from the job when editing and left empty when adding.
        val title = Ui.field(ctx, "Job title", j?.title ?: "")
        val dept = Ui.field(ctx, "e.g. Nursing", j?.department ?: "")
        val loc = Ui.field(ctx, "Location", j?.location ?: "")
        val type = Ui.field(ctx, "Full-time / Part-time", j?.employmentType ?: "")
        // A new job starts with "1". An edit shows the stored count as text.
        val vac = Ui.field(ctx, "1", j?.vacancyCount?.toString() ?: "1", number = true)
        val sMin = Ui.field(ctx, "e.g. 15000", j?.salaryMin ?: "", number = true)
        val sMax = Ui.field(ctx, "e.g. 25000", j?.salaryMax ?: "", number = true)
        val sNote = Ui.field(ctx, "e.g. Negotiable", j?.salaryNote ?: "")
        // The deadline is typed as free text. The hint shows the expected pattern, but the value
        // is only trimmed before sending, with no parsing.
        val dl = Ui.field(ctx, "YYYY-MM-DD", j?.deadline ?: "")
        val desc = Ui.field(ctx, "Job description", j?.description ?: "", multi = true)
        val req = Ui.field(ctx, "Requirements", j?.requirements ?: "", multi = true)
        // The heading is "Add Job" when j is null and "Edit Job" otherwise.
        body.addView(Ui.text(ctx, if (j == null) "Add Job" else "Edit Job", 15f, ctx.getColor(R.color.text_main), true))
        addLabeled(body, ctx, "Title *", title)
        body.addView(twoCol(ctx, "Department", dept, "Location", loc))
        body.addView(twoCol(ctx, "Employment type", type, "Vacancies", vac))
        body.addView(twoCol(ctx, "Salary min", sMin, "Salary max", sMax))
        body.addView(twoCol(ctx, "Salary note", sNote, "Deadline", dl))
        addLabeled(body, ctx, "Description", desc); addLabeled(body, ctx, "Requirements", req)
        body.addView(Ui.fieldLabel(ctx, "Image"))
        body.addView(pickBtn, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 4), 0, 0) }); body.addView(imgName)

        // The form is wrapped in a ScrollView because eleven inputs and the image row can be
        // taller than the dialog. getButton works only after show, which is why the listener is
        // attached below it.
        val dlg = AlertDialog.Builder(ctx).setView(ScrollView(ctx).apply { addView(body) }).setPositiveButton("SAVE", null).setNegativeButton("Cancel", null).create()
        dlg.show()
        // Own handler after show(), so the dialog stays open on a failed check or a save error.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Only the title is validated. Every other field may be sent empty.
            val t = title.text.toString().trim()
            // The title is checked after trimming. "IT" is refused with a toast and the form stays
            // open, while "Dev" passes.
            if (t.length < 3) { Ui.toast(ctx, "Job title din."); return@setOnClickListener }
            // The keys are the form field names sent to the server. vacancy_count goes as the raw
            // trimmed text, which can be blank.
            val f = mutableMapOf(
                "title" to t, "department" to dept.text.toString().trim(), "location" to loc.text.toString().trim(),
                "employment_type" to type.text.toString().trim(), "vacancy_count" to vac.text.toString().trim(),
                "salary_min" to sMin.text.toString().trim(), "salary_max" to sMax.text.toString().trim(),
                "salary_note" to sNote.text.toString().trim(), "description" to desc.text.toString().trim(),
                "requirements" to req.text.toString().trim(), "deadline" to dl.text.toString().trim()
            )
            // "update" carries the id; "add" sends none.
            if (j == null) f["action"] = "add" else { f["action"] = "update"; f["id"] = j.id.toString() }
            // pendingImgBase64 is null when no image was picked in this form, so only the fields
            // are sent.
            Api.admSaveJob(f, pendingImgBase64, pendingImgExt, object : Api.Cb<String> {
                // The form is dismissed only on success. An error opens a separate alert and
                // leaves the inputs in place for a retry.
                override fun onOk(v: String) { if (!isAdded) return; dlg.dismiss(); Ui.toast(ctx, v); load() }
                override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
            })
        }
    }

    /**
     * Adds the label and then the field, so the label sits above its input.
     */
    private fun addLabeled(p: LinearLayout, ctx: Context, label: String, f: EditText) { p.addView(Ui.fieldLabel(ctx, label)); p.addView(f) }
    /**
     * Used for the four side-by-side pairs in the form. Each column is a label over its field.
     */
    private fun twoCol(ctx: Context, l1: String, f1: EditText, l2: String, f2: EditText): LinearLayout {
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Equal weights split the row; the right column's left padding is the gap.
        val left = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        left.addView(Ui.fieldLabel(ctx, l1)); left.addView(f1)
        val right = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); setPadding(Ui.dp(ctx, 8), 0, 0, 0) }
        right.addView(Ui.fieldLabel(ctx, l2)); right.addView(f2)
        row.addView(left); row.addView(right); return row
    }
}
