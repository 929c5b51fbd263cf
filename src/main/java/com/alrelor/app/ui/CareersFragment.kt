/*
 * Builds the careers screen in code: a scrolling vertical container whose header and status-check
 * card are made first, then load() inserts a loader at index 1 between them, and render() swaps
 * that loader for a banner, a steps card and one expandable card per job. An open job's card opens
 * an apply form. The form shares pendingResumeUri and resumeNameView with the resume picker
 * registered in onCreate. On submit it copies the picked document into the cache, validates name,
 * phone and size, and sends everything through Api.applyJob. A separate dialog queries an
 * application's status by number and phone and redraws a result area in place. Network callbacks
 * check isAdded before touching views, because a reply can arrive after the fragment has detached.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.R
import com.alrelor.app.UiFix

import java.io.File

/**
 * Careers screen: lists job openings, offers an in-app apply form with
 * resume upload, and an application status check (app no + phone).
 */
class CareersFragment : Fragment() {

    /**
     * Root column inside the scroll view. Index 0 is the header. Index 1 is taken by the loader
     * while a fetch runs, and the status card sits after it. Everything render() builds is
     * appended at the end.
     */
    private lateinit var box: LinearLayout
    /**
     * Holds the last list passed to render().
     */
    private var jobs: List<Api.Job> = emptyList()
    /**
     * Set when an apply form opens and read when SUBMIT is pressed. The job that is sent is
     * therefore the one whose form was opened most recently.
     */
    private var applyJobId = 0
    /**
     * Blocks a second submission while an apply request is outstanding. Both Api.applyJob
     * callbacks clear it.
     */
    private var busyApply = false
    /**
     * Content URI returned by the picker. It is reset to null each time a form opens, so a resume
     * picked for an earlier job is not reused, and submit refuses to proceed while it is null.
     */
    private var pendingResumeUri: android.net.Uri? = null
    /**
     * Label in the current apply form that shows the picked file's name. It is rebuilt with every
     * form.
     */
    private lateinit var resumeNameView: android.widget.TextView
    private lateinit var pickResume: androidx.activity.result.ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity Result launchers must be registered before the fragment reaches STARTED, so
        // this happens in onCreate rather than when the apply dialog opens. The callback writes
        // into resumeNameView, which showApplyDialog() assigns before the picker can be launched;
        // a screen recreated while the picker was open has no dialog, and so no view, to write to.
        pickResume = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.GetContent()
        ) { uri ->
            if (uri != null && isAdded) {
                // Stored before the label is checked, so the chosen file is kept even when there
                // is no label to update.
                pendingResumeUri = uri
                val name = fileName(uri)
                // Before any form has been built the lateinit view is unassigned, and reading it
                // would throw. This check ends the callback quietly instead.
                if (!::resumeNameView.isInitialized) return@registerForActivityResult
                // A blank display name falls back to fixed text, so the label never shows only
                // spaces.
                resumeNameView.text = "  " + name.ifBlank { "Resume selected" }
                resumeNameView.setTextColor(requireContext().getColor(R.color.success))
            }
        }
    }

    /**
     * The view tree is rebuilt on every call, and box is reassigned to the new column. The header
     * and status card are added before load(), because load() inserts its loader at index 1.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg))
            // Stretches the column to the full screen height when the content is shorter than the
            // screen.
            isFillViewport = true
        }
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(box)

        // The header action switches the host to tab 4. Under any host other than MainActivity,
        // the as? cast yields null and the click does nothing.
        box.addView(Ui.subHeader(ctx, "Careers") {
            (activity as? MainActivity)?.openTab(4)
        }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // Application status check tool
        val statusCard = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            background = Ui.round(ctx, ctx.getColor(R.color.info_soft), 14)
            setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12))
            addView(Ui.iconBadge(ctx, R.drawable.ic_search, ctx.getColor(R.color.info), Color.WHITE, 38, 18).frame, android.widget.LinearLayout.LayoutParams(Ui.dp(ctx, 38), Ui.dp(ctx, 38)))
            val col = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(Ui.dp(ctx, 12), 0, 0, 0)
                addView(Ui.text(ctx, "Check Application Status", 13.5f, ctx.getColor(R.color.info), true))
                addView(Ui.text(ctx, "Application no + phone diye status dekhun", 11f, ctx.getColor(R.color.text_sub)))
            }
            addView(col, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Ui.text(ctx, "›", 20f, ctx.getColor(R.color.info), true))
            // The whole card is the tap target for the status dialog, not just the arrow.
            setOnClickListener { showJobStatusDialog() }
        }
        box.addView(statusCard, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, 0, 0, Ui.dp(ctx, 14)) })

        // Must run after the header and status card exist, since the loader is inserted between
        // them at index 1.
        load()
        return scroll
    }

    /**
     * Inserts a loader at index 1, then requests the job list. For example, children [header,
     * status] become [header, loader, status]. On failure the loader is removed and an error view
     * is appended: [header, status, error]. Retry drops that last child and calls load() again,
     * which restores [header, loader, status].
     */
    private fun load() {
        val ctx = requireContext()
        box.addView(Ui.loaderView(ctx), 1)
        Api.getJobs(object : Api.Cb<List<Api.Job>> {
            // requireContext() inside render() throws once the fragment is detached, so late
            // replies are dropped.
            override fun onOk(v: List<Api.Job>) { if (isAdded) render(v) }
            override fun onErr(msg: String) {
                if (!isAdded) return
                if (box.childCount > 1) box.removeViewAt(1)
                // The retry handler treats the last child as the error view it just appended.
                box.addView(Ui.errorView(requireContext(), msg) { box.removeViewAt(box.childCount - 1); load() })
            }
        })
    }

    /**
     * Replaces the loader with the content for list and keeps the list in jobs. It appends, never
     * clears, so it relies on load() having put the loader at index 1.
     */
    private fun render(list: List<Api.Job>) {
        val ctx = requireContext()
        // Removes the loader that load() inserted. The status card then moves back to index 1.
        if (box.childCount > 1) box.removeViewAt(1)
        jobs = list
        // An empty list shows only the empty-state view. No banner or section header is drawn.
        if (list.isEmpty()) {
            box.addView(Ui.emptyView(ctx, "Ekhon kono opening nei. Pore abar dekhun."))
            return
        }

        // Live stats
        val openCount = jobs.count { !it.expired }
        // A job with vacancy 0 or less still counts as one post. For example, open jobs with
        // vacancies 3 and 0 give 3 + 1 = 4 total posts.
        val totalVacancy = jobs.filter { !it.expired }.sumOf {
            if (it.vacancy > 0) it.vacancy else 1
        }

        // Top banner
        box.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            background = Ui.round(ctx, ctx.getColor(R.color.primary), 16)
            setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 16))
            addView(Ui.text(ctx, "We are hiring!", 19f, Color.WHITE, true))
            addView(Ui.text(ctx, "Careers — Join Our Team at Acme Health, Lakeview. Tap View More for details, then Apply Now.", 12f, 0xFFD7E7F5.toInt()).apply {
                setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 10))
            })
            // 3-stat row
            val statsRow = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
            statsRow.addView(renderStatTile(ctx, openCount.toString(), "Open roles"),
                android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { rightMargin = Ui.dp(ctx, 6) })
            statsRow.addView(renderStatTile(ctx, totalVacancy.toString(), "Total posts"),
                android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { rightMargin = Ui.dp(ctx, 6) })
            // The third tile shows fixed text; it is not derived from the data.
            statsRow.addView(renderStatTile(ctx, "~2 min", "Apply time"),
                android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(statsRow, android.widget.LinearLayout.LayoutParams(
                MATCH, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // "How it works" card
        box.addView(Ui.card(ctx).apply {
            addView(Ui.text(ctx, "How it works", 13.5f, ctx.getColor(R.color.text_main), true))
            val row = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
            // Each label gets a numbered circle from i + 1, so the four steps read 1 to 4.
            listOf("Apply online", "HR screening", "Interview", "Result & offer").forEachIndexed { i, label ->
                row.addView(android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    gravity = android.view.Gravity.CENTER
                    addView(TextView(ctx).apply {
                        text = (i + 1).toString(); textSize = 13f; setTextColor(Color.WHITE)
                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                        background = Ui.circle(ctx, ctx.getColor(R.color.primary))
                        gravity = android.view.Gravity.CENTER
                    }, android.widget.LinearLayout.LayoutParams(Ui.dp(ctx, 30), Ui.dp(ctx, 30)))
                    addView(Ui.text(ctx, label, 9.5f, ctx.getColor(R.color.text_sub)).apply {
                        gravity = android.view.Gravity.CENTER; setPadding(0, Ui.dp(ctx, 4), 0, 0)
                    })
                }, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(row, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, Ui.dp(ctx, 10), 0, 0) })
        }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // Section header: "Open Positions" + job count chip
        box.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(Ui.text(ctx, "Open Positions", 15.5f, ctx.getColor(R.color.text_main), true))
            // The chip counts every job, expired ones included, unlike the Open roles tile. With 5
            // jobs of which 2 have expired, the chip shows 5 and the tile shows 3.
            addView(Ui.softChip(ctx, jobs.size.toString(), ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)),
                android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { leftMargin = Ui.dp(ctx, 8) })
        }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, 0, 0, Ui.dp(ctx, 10)) })

        // Per-job cards
        jobs.forEach { job ->
            box.addView(Ui.card(ctx).apply {
                addView(Ui.text(ctx, job.title, 15.5f, ctx.getColor(R.color.text_main), true))
                // Blank department or location entries are dropped before joining. If both are
                // blank, the subtitle line is skipped entirely.
                val sub = listOf(job.department, job.location).filter { it.isNotBlank() }
                if (sub.isNotEmpty()) addView(Ui.text(ctx, sub.joinToString("  ·  "), 12f, ctx.getColor(R.color.primary), true)
                    .apply { setPadding(0, Ui.dp(ctx, 3), 0, 0) })
                if (job.employmentType.isNotBlank()) addView(Ui.metaRow(ctx, R.drawable.ic_career, ctx.getColor(R.color.info), job.employmentType)
                    .apply { setPadding(0, Ui.dp(ctx, 8), 0, 0) })
                if (job.salary.isNotBlank()) addView(Ui.metaRow(ctx, R.drawable.ic_money, ctx.getColor(R.color.success), job.salary)
                    .apply { setPadding(0, Ui.dp(ctx, 6), 0, 0) })
                // The row appears only for a positive vacancy. 1 shows "1 post" and 3 shows "3
                // posts".
                if (job.vacancy > 0) addView(Ui.metaRow(ctx, R.drawable.ic_groups, ctx.getColor(R.color.purple), job.vacancy.toString() + if (job.vacancy > 1) " posts" else " post")
                    .apply { setPadding(0, Ui.dp(ctx, 6), 0, 0) })
                // The expired flag picks both the colour and the prefix: danger with "Closed on",
                // or warning with "Apply by".
                if (job.deadline.isNotBlank()) addView(Ui.metaRow(ctx, R.drawable.ic_event,
                    ctx.getColor(if (job.expired) R.color.danger else R.color.warning),
                    (if (job.expired) "Closed on " else "Apply by ") + Ui.dateFmt(job.deadline))
                    .apply { setPadding(0, Ui.dp(ctx, 6), 0, 0) })

                if (job.description.isNotBlank()) {
                    // The preview is capped at three lines. The hidden detail section repeats the
                    // full, uncapped text.
                    addView(Ui.text(ctx, job.description, 12.5f, ctx.getColor(R.color.text_sub))
                        .apply { setPadding(0, Ui.dp(ctx, 8), 0, 0); maxLines = 3 })
                }

                // View More toggle — reveals full description & requirements inline
                val moreBtn = Ui.text(ctx, "View More  ▾", 12.5f, ctx.getColor(R.color.primary), true).apply {
                    setPadding(0, Ui.dp(ctx, 10), 0, 0)
                }
                // Starts as GONE. It holds the full description, any requirements and the closing
                // note, and moreBtn toggles it.
                val detail = android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    visibility = android.view.View.GONE
                    if (job.description.isNotBlank()) addView(Ui.text(ctx, job.description, 12.5f, 0xFF3C4043.toInt())
                        .apply { setPadding(0, Ui.dp(ctx, 8), 0, 0) })
                    if (job.requirements.isNotBlank()) {
                        addView(Ui.text(ctx, "Requirements / eligibility", 12.5f, ctx.getColor(R.color.text_main), true)
                            .apply { setPadding(0, Ui.dp(ctx, 10), 0, 0) })
                        addView(Ui.text(ctx, job.requirements, 12f, ctx.getColor(R.color.text_sub))
                            .apply { setPadding(0, Ui.dp(ctx, 4), 0, 0) })
                    }
                    addView(Ui.text(ctx, "Shortlisted candidates are called directly by our HR team — keep your phone handy. We never ask for any application fee.", 11.5f, ctx.getColor(R.color.text_sub))
                        .apply { setPadding(0, Ui.dp(ctx, 8), 0, 0) })
                }
                moreBtn.setOnClickListener {
                    // The new state is read from the current visibility, so no separate flag has
                    // to be kept in step with the view.
                    val opening = detail.visibility != android.view.View.VISIBLE
                    detail.visibility = if (opening) android.view.View.VISIBLE else android.view.View.GONE
                    moreBtn.text = if (opening) "View Less  ▴" else "View More  ▾"
                }
                addView(moreBtn)
                addView(detail)

                // Footer: View More (outlined) + Apply Now (solid)
                addView(android.widget.LinearLayout(ctx).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    // View More — outlined
                    addView(Ui.btnOutline(ctx, "VIEW MORE", ctx.getColor(R.color.primary)).apply {
                        textSize = 12.5f
                        // Forwards to moreBtn, so both controls run the same toggle and the inline
                        // label text stays in sync.
                        setOnClickListener { moreBtn.performClick() }
                    }, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { rightMargin = Ui.dp(ctx, 8) })
                    // Only open jobs get a button that opens the form. Expired jobs get a button
                    // with no click listener set.
                    if (!job.expired) {
                        // Apply Now — solid
                        addView(Ui.btnPrimary(ctx, "APPLY NOW").apply {
                            // Each card's listener captures its own job, and showApplyDialog()
                            // reads that job's id and title.
                            textSize = 12.5f; setOnClickListener { showApplyDialog(job) }
                        }, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    } else {
                        addView(Ui.btn(ctx, "APPLICATIONS CLOSED",
                            ctx.getColor(R.color.danger_soft), ctx.getColor(R.color.danger)),
                            android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    }
                }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(0, Ui.dp(ctx, 12), 0, 0) })
            }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        }

    }

    /** White translucent stat tile inside the hero banner. */
    private fun renderStatTile(ctx: Context, num: String, label: String): LinearLayout {
        // Builds a tile with the number above its label. The background colour 0x33FFFFFF is white
        // at an alpha of 0x33.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            background = Ui.round(ctx, 0x33FFFFFF, 12)
            setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 10), Ui.dp(ctx, 6), Ui.dp(ctx, 10))
            addView(Ui.text(ctx, num, 16f, Color.WHITE, true))
            addView(Ui.text(ctx, label, 9.5f, 0xFFD7E7F5.toInt()).apply { gravity = android.view.Gravity.CENTER })
        }
    }

    /** Multi-field apply form with resume upload. */
    private fun showApplyDialog(j: Api.Job) {
        // Shared state is reset before the form is built. The picker callback and the submit
        // handler both read these fields later.
        val ctx = requireContext()
        applyJobId = j.id
        // Clears any earlier pick, so each form starts with no resume attached.
        pendingResumeUri = null

        val sc = ScrollView(ctx)
        val form = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), 0)
        }
        sc.addView(form)
        val nameF = Ui.field(ctx, "Full name")
        val phoneF = Ui.field(ctx, "Mobile number")
        val waF = Ui.field(ctx, "WhatsApp (optional)")
        val emailF = Ui.field(ctx, "Email (optional)")
        val genderSpin = Spinner(ctx)
        // Entry 0 is a placeholder. At submit, position 0 is sent as an empty gender.
        val genders = listOf("Gender (optional)", "Male", "Female", "Other")
        genderSpin.adapter = Ui.SpinnerAdapter(ctx, genders)
        genderSpin.setPopupBackgroundDrawable(UiFix.popupBg(ctx))
        Ui.styleSpinner(ctx, genderSpin)
        genderSpin.background = Ui.round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1)
        val qualF = Ui.field(ctx, "Qualification (e.g. GNM, B.Sc Nursing)")
        val expF = Ui.field(ctx, "Experience (years)", number = true)
        val addrF = Ui.field(ctx, "Address")
        val coverF = Ui.field(ctx, "Cover note (short)", multi = true)

        // Resume picker (PDF / DOC / DOCX, up to 5 MB)
        val pickBtn = android.widget.TextView(ctx).apply {
            text = "  Attach Resume"
            textSize = 13f
            setTextColor(ctx.getColor(R.color.primary))
            background = Ui.round(ctx, ctx.getColor(R.color.chip_bg), 10)
            gravity = android.view.Gravity.CENTER
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11))
            // Results come back through pickResume in onCreate, not through this listener.
            setOnClickListener { pickResume.launch("*/*") }
        }
        // Reassigned with every form, so the picker callback always updates the label in the
        // newest form.
        resumeNameView = android.widget.TextView(ctx).apply {
            text = "  No file selected (PDF/DOC/DOCX, max 5 MB)"
            textSize = 12f
            setTextColor(ctx.getColor(R.color.danger))
            setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 10), 0, 0)
        }

        form.addView(Ui.text(ctx, "Apply: " + j.title, 15f, ctx.getColor(R.color.text_main), true))
        form.addView(Ui.fieldLabel(ctx, "Full Name *")); form.addView(nameF)
        form.addView(Ui.fieldLabel(ctx, "Mobile *")); form.addView(phoneF)
        // WhatsApp + Email side-by-side
        val waEmailRow = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            val waCol = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addView(Ui.fieldLabel(ctx, "WhatsApp")); addView(waF)
            }
            val emCol = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(Ui.dp(ctx, 8), 0, 0, 0)
                addView(Ui.fieldLabel(ctx, "Email")); addView(emailF)
            }
            addView(waCol); addView(emCol)
        }
        form.addView(waEmailRow)
        form.addView(Ui.fieldLabel(ctx, "Gender")); form.addView(genderSpin,
            LinearLayout.LayoutParams(MATCH, Ui.dp(ctx, 46)).apply { setMargins(0, Ui.dp(ctx, 4), 0, 0) })
        form.addView(Ui.fieldLabel(ctx, "Qualification")); form.addView(qualF)
        // Experience + Address side-by-side
        val expAddrRow = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            val expCol = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addView(Ui.fieldLabel(ctx, "Experience (yrs)")); addView(expF)
            }
            val addrCol = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                layoutParams = android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(Ui.dp(ctx, 8), 0, 0, 0)
                addView(Ui.fieldLabel(ctx, "Address")); addView(addrF)
            }
            addView(expCol); addView(addrCol)
        }
        form.addView(expAddrRow)
        form.addView(Ui.fieldLabel(ctx, "Cover note")); form.addView(coverF)
        form.addView(Ui.fieldLabel(ctx, "Resume (PDF/DOC/DOCX, max 5 MB) *")); form.addView(pickBtn,
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 4), 0, 0) })
        form.addView(resumeNameView)

        // The buttons are created with null listeners, and SUBMIT's listener is replaced after
        // show(), since getButton returns null before then. The default handler would dismiss the
        // dialog on every click, so a failed validation could not keep the form open.
        val dlg = AlertDialog.Builder(ctx)
            .setView(sc).setPositiveButton("SUBMIT", null).setNegativeButton("Cancel", null).create()
        dlg.show()
        // Checks run in order: busy flag, name length, phone, resume copy, size. The first failure
        // shows a toast and leaves the form open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (busyApply) return@setOnClickListener
            val name = nameF.text.toString().trim()
            val phone = phoneF.text.toString().trim()
            if (name.length < 3) { Ui.toast(ctx, "Full name likhun."); return@setOnClickListener }
            // Requires exactly ten digits, starting with 6 to 9. "9876543210" passes; "5876543210"
            // and "98765" fail.
            if (!phone.matches(Regex("^[6-9][0-9]{9}$"))) { Ui.toast(ctx, "Valid 10-digit mobile din."); return@setOnClickListener }
            // The copy happens on every press, so each attempt writes a new cache file. A null
            // result covers both a missing pick and a failed copy.
            val resume = pendingResumeUri?.let { copyToCache(it) }
            if (resume == null) { Ui.toast(ctx, "Resume attach korun (PDF/DOC/DOCX)."); return@setOnClickListener }
            // The limit is 5 × 1024 × 1024 = 5,242,880 bytes, measured on the copied file.
            if (resume.length() > 5 * 1024 * 1024) { Ui.toast(ctx, "Resume 5 MB er boro."); return@setOnClickListener }
            // Set only after every check has passed, so a failed validation never leaves the
            // button locked.
            busyApply = true
            // The placeholder at position 0 maps to an empty string. Any other choice sends its
            // label text.
            val gender = if (genderSpin.selectedItemPosition > 0) genderSpin.selectedItem.toString() else ""
            // The job id goes both in this map and as the first argument to Api.applyJob.
            val fields = mapOf(
                "job_id" to applyJobId.toString(),
                "full_name" to name, "phone" to phone,
                "whatsapp" to waF.text.toString().trim(),
                "email" to emailF.text.toString().trim(),
                "gender" to gender, "qualification" to qualF.text.toString().trim(),
                "experience_years" to expF.text.toString().trim(),
                "address" to addrF.text.toString().trim(),
                "cover_note" to coverF.text.toString().trim()
            )
            Api.applyJob(applyJobId, fields, resume, object : Api.Cb<Api.ApplyResult> {
                override fun onOk(v: Api.ApplyResult) {
                    // If the fragment has detached, the callback returns before touching the
                    // dialog or the context.
                    if (!isAdded) return
                    busyApply = false
                    // The form closes only on success. On failure it stays open with its entries
                    // intact, so the user can press SUBMIT again.
                    dlg.dismiss()
                    AlertDialog.Builder(ctx).setTitle("Application Submitted")
                        .setMessage("Application Number:\n\n${v.appNo}\n\nEi number save korun — status check korar jonno lagbe.")
                        .setPositiveButton("Copy & Close") { _, _ ->
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Copies only the application number, as plain text, so it can be
                            // pasted into the status dialog later.
                            cm.setPrimaryClip(ClipData.newPlainText("appno", v.appNo))
                            Ui.toast(ctx, "Application number copied")
                        }.show()
                }
                override fun onErr(msg: String) {
                    if (!isAdded) return
                    busyApply = false
                    // The failure alert opens on top of the still-open form.
                    AlertDialog.Builder(ctx).setTitle("Failed").setMessage(msg).setPositiveButton("OK", null).show()
                }
            })
        }
    }

    /** Copy a picked content:// file into the app cache (API needs a real File). */
    private fun copyToCache(uri: android.net.Uri): File? {
        // Copies the picked content into a new cache file and returns it. It returns null if the
        // stream cannot be opened or anything throws. The extension comes from the display name:
        // "My CV.Final.DOCX" gives "docx", and a name without a dot gives "pdf". Non-alphanumeric
        // characters are dropped and at most 5 characters are kept.
        return try {
            val name = fileName(uri).ifBlank { "resume.pdf" }
            val ext = name.substringAfterLast('.', "pdf").lowercase(java.util.Locale.ROOT).filter { it.isLetterOrDigit() }.take(5)
            // The millisecond timestamp gives each attempt its own file name instead of
            // overwriting an earlier copy.
            val out = File(requireContext().cacheDir, "resume_${System.currentTimeMillis()}.$ext")
            // openInputStream may return null. The elvis then returns null, because use yields the
            // copied byte count whenever a stream exists.
            requireContext().contentResolver.openInputStream(uri)?.use { i ->
                out.outputStream().use { o -> i.copyTo(o) }
            } ?: return null
            out
        } catch (e: Exception) { null }
    }

    /**
     * Returns the provider's display name when available, otherwise the URI's last path segment.
     * It may return an empty string, which callers replace with their own defaults.
     */
    private fun fileName(uri: android.net.Uri): String {
        return try {
            val name = requireContext().contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                // The column index is -1 when the provider lacks the column, and moveToFirst fails
                // on an empty cursor. Both cases yield "".
                if (idx >= 0 && c.moveToFirst()) c.getString(idx) ?: "" else ""
            } ?: ""
            name.ifBlank { uri.lastPathSegment ?: "" }
        } catch (e: Exception) { uri.lastPathSegment ?: "" }
    }

    // --- Application status check (app no + phone) -------------------------
    private fun showJobStatusDialog() {
        // Uses the same pattern as the apply form: the Check listener is replaced after show(), so
        // the dialog stays open and resArea is redrawn for each lookup.
        val ctx = requireContext()
        val wrap = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), 0)
        }
        val appNoF = Ui.field(ctx, "Application No. (e.g. DNA261109A1B2C3)")
        val phoneF = Ui.field(ctx, "Mobile number")
        wrap.addView(appNoF)
        wrap.addView(phoneF, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, Ui.dp(ctx, 10), 0, 0) })
        val resArea = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        wrap.addView(resArea, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, Ui.dp(ctx, 10), 0, 0) })
        val dlg = AlertDialog.Builder(ctx).setTitle("Application Status").setView(wrap)
            .setPositiveButton("Check", null).setNegativeButton("Close", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Upper-cased with Locale.ROOT, so lower-case input is sent in upper case whatever the
            // device locale.
            val appNo = appNoF.text.toString().trim().uppercase(java.util.Locale.ROOT)
            val phone = phoneF.text.toString().trim()
            // Both fields must be non-blank before any request is made.
            if (appNo.isBlank() || phone.isBlank()) { Ui.toast(ctx, "Duitai din."); return@setOnClickListener }
            // Any earlier result or error is cleared, and a spinner stands in until the reply
            // arrives.
            resArea.removeAllViews()
            val spin = ProgressBar(ctx)
            resArea.addView(spin, LinearLayout.LayoutParams(Ui.dp(ctx, 36), Ui.dp(ctx, 36)).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })
            Api.checkJobStatus(appNo, phone, object : Api.Cb<Api.MyApplication> {
                override fun onOk(v: Api.MyApplication) {
                    // Ignores replies that arrive after the dialog was closed or the fragment
                    // detached.
                    if (!dlg.isShowing || !isAdded) return
                    resArea.removeAllViews()
                    resArea.addView(Ui.statusChip(ctx, v.status), LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    val infoLines = mutableListOf<String>()
                    infoLines.add("Application No: ${v.applicationNo}")
                    infoLines.add("Name: ${v.fullName}")
                    // The post line is skipped when the title is blank. The department is added in
                    // parentheses only when it is set.
                    if (v.jobTitle.isNotBlank()) infoLines.add("Post: ${v.jobTitle}" + if (v.department.isNotBlank()) " (${v.department})" else "")
                    if (v.createdAt.isNotBlank()) infoLines.add("Applied: ${Ui.dateFmt(v.createdAt)}")
                    resArea.addView(Ui.text(ctx, infoLines.joinToString("\n"), 13.5f, ctx.getColor(R.color.text_main))
                        .apply { setPadding(0, Ui.dp(ctx, 10), 0, 0) })
                    // An unknown status yields "", which still adds an empty text view below the
                    // details.
                    val hint = jobHint(v.status)
                    resArea.addView(Ui.text(ctx, hint, 12f, ctx.getColor(R.color.text_sub))
                        .apply { setPadding(0, Ui.dp(ctx, 8), 0, 0) })
                }
                override fun onErr(msg: String) {
                    if (!dlg.isShowing || !isAdded) return
                    resArea.removeAllViews()
                    resArea.addView(Ui.text(ctx, msg, 13f, ctx.getColor(R.color.danger)))
                }
            })
        }
    }

    /**
     * Maps a status to a hint, ignoring case, so "Shortlisted" and "shortlisted" match the same
     * branch. Any other status returns an empty string.
     */
    private fun jobHint(status: String): String = when (status.lowercase()) {
        "shortlisted" -> "Apni shortlist hoyechen! Interview call er opekkha korun."
        "interview" -> "Interview schedule hoyeche — hospital theke call asbe."
        "selected" -> "Congratulations! Apni selected. Contact korun."
        "rejected" -> "Ei bar selected hon o nai. Bhabishyate abar apply korun."
        "reviewing" -> "Application review cholche. Ektu opekkha korun."
        "pending" -> "Application review cholche. Result pele jana jabe."
        else -> ""
    }
}

/**
 * A file-private shorthand for MATCH_PARENT, used in the layout params throughout this file.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
