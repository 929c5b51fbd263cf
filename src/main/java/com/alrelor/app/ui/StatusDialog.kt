/*
 * Builds a status-lookup dialog entirely in code, in one of two modes: booking (kind
 * "appointment") or job application (any other kind). When the user taps the check button, the
 * handler validates the reference and phone fields, calls the matching Api lookup and routes both
 * result types through a single callback that reuses the same message line, result box and button.
 * The typed Api callbacks only forward to that shared callback, so success and error handling are
 * written once. Views are created, wired and stacked into the root first; the window is sized and
 * shown only after setContentView.
 */
package com.alrelor.app.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import com.alrelor.app.Api
import com.alrelor.app.R

/** Dialog that checks the status of a booking or a job application. */
object StatusDialog {

    fun showBooking(activity: Activity) = show(activity, "appointment")
    fun showApplication(activity: Activity) = show(activity, "job")

    /**
     * Only the exact string "appointment" selects booking mode; every other value, including a
     * typo, produces the job-application variant.
     */
    fun show(activity: Activity, kind: String) {
        // Exceptions thrown while building or showing the dialog are swallowed here, so a failure
        // leaves no dialog on screen. The click handler runs later, outside this block.
        runCatching {
            val isAppt = kind == "appointment"
            val dialog = Dialog(activity).apply {
                // Android requires window features to be requested before content is set, so this
                // call has to come before the later setContentView.
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setCanceledOnTouchOutside(true)
            }

            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.round(activity, Color.WHITE, 20)
                setPadding(Ui.dp(activity, 18), Ui.dp(activity, 18), Ui.dp(activity, 18), Ui.dp(activity, 18))
            }

            // header: icon + title + close
            val header = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            header.addView(Ui.iconBadge(activity, if (isAppt) R.drawable.ic_booking else R.drawable.ic_resume,
                activity.getColor(R.color.primary), activity.getColor(R.color.primary_soft), 40, 20).frame,
                LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 40)))
            val title = Ui.text(activity, if (isAppt) "Check Booking Status" else "Check Application Status", 16f, activity.getColor(R.color.text_main), true).apply {
                setPadding(Ui.dp(activity, 10), 0, 0, 0)
            }
            header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The close badge is built the same way as the header icon but dismisses the dialog
            // when tapped.
            val close = Ui.iconBadge(activity, R.drawable.ic_close, activity.getColor(R.color.text_sub), 0xFFE3E7EC.toInt(), 32, 15)
            close.frame.setOnClickListener { dialog.dismiss() }
            header.addView(close.frame)
            root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(activity, 6)) })

            root.addView(Ui.text(activity, if (isAppt) "Booking korar somoy paya reference number ar phone number din." else "Apply korar somoy paya application number ar phone number din.", 12f, activity.getColor(R.color.text_sub)))

            // inputs
            val etRef = Ui.field(activity, if (isAppt) "Reference number (e.g. DNH2026...)" else "Application number (e.g. DNA26...)")
            val etPhone = Ui.field(activity, "Mobile number", phone = true)
            root.addView(Ui.fieldLabel(activity, if (isAppt) "Reference Number" else "Application Number"))
            root.addView(etRef)
            root.addView(Ui.fieldLabel(activity, "Mobile Number"))
            root.addView(etPhone)

            // result / message area
            val msg = Ui.text(activity, "", 12.5f, activity.getColor(R.color.danger)).apply { setPadding(0, Ui.dp(activity, 8), 0, 0) }
            val resultBox = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.round(activity, 0xFFF7F8FA.toInt(), 12)
                setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12), Ui.dp(activity, 14), Ui.dp(activity, 12))
                // The result box stays hidden until a lookup succeeds, and it is hidden again at
                // the start of each new check.
                visibility = View.GONE
            }

            val check = Ui.btnPrimary(activity, "Check Status")
            check.setOnClickListener {
                // Input is trimmed and upper-cased, so " dnh12 " is sent as "DNH12".
                val ref = etRef.text.toString().trim().uppercase()
                // Only the digits are kept: "017-1234-5678" becomes "01712345678" (11 digits),
                // which passes the 10..12 range check below.
                val digits = etPhone.text.toString().filter { it.isDigit() }
                // Clearing the previous outcome first keeps an old error or result from staying on
                // screen beside the new one.
                msg.text = ""; resultBox.visibility = View.GONE
                when {
                    // The reference is checked first, so when both fields are bad only the
                    // reference message is shown.
                    ref.length < 4 -> msg.text = if (isAppt) "Puro reference number likhun." else "Puro application number likhun."
                    digits.length !in 10..12 -> msg.text = "Valid 10-digit mobile number din."
                    else -> {
                        // The button is marked busy while the request is pending. Both onOk and
                        // onErr restore it to its normal state.
                        check.isClickable = false; check.alpha = .6f; check.text = "Checking..."
                        // Typing the callback as Any lets a single callback serve both lookups.
                        // renderResult then picks a layout by the runtime type of the value.
                        val cb = object : Api.Cb<Any> {
                            override fun onOk(v: Any) {
                                // When the activity is finishing, the result is dropped without
                                // touching any views.
                                if (activity.isFinishing) return
                                fun restore() { check.isClickable = true; check.alpha = 1f; check.text = "Check Status" }
                                restore()
                                renderResult(v)
                            }
                            override fun onErr(m: String) {
                                if (activity.isFinishing) return
                                check.isClickable = true; check.alpha = 1f; check.text = "Check Status"
                                msg.text = m
                            }
                            private fun renderResult(v: Any) {
                                // Existing rows are removed before new ones are added, so repeated
                                // checks do not stack results.
                                resultBox.removeAllViews(); resultBox.visibility = View.VISIBLE
                                if (v is Api.MyAppointment) {
                                    // status chip
                                    val chip = Ui.statusChip(activity, v.status)
                                    resultBox.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(activity, 8)) })
                                    // Blank values produce no row at all, so missing fields just
                                    // drop out of the card.
                                    fun row(label: String, value: String) {
                                        if (value.isBlank()) return
                                        val r = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6)) }
                                        r.addView(Ui.text(activity, label, 11f, activity.getColor(R.color.text_hint)))
                                        r.addView(Ui.text(activity, value, 13.5f, activity.getColor(R.color.text_main)))
                                        resultBox.addView(r)
                                    }
                                    row("Reference", v.referenceNo); row("Patient", v.patientName)
                                    // Doctor and specialty are joined only when they are
                                    // non-blank: ("A", "") gives "A", and two blanks give "",
                                    // which row then skips.
                                    row("Doctor", listOf(v.doctorName, v.specialty).filter { it.isNotBlank() }.joinToString(" · "))
                                    row("Date", v.date)
                                    if (v.time.isNotBlank()) row("Time", v.time)
                                    if (v.statusNote.isNotBlank()) row("Note", v.statusNote)
                                } else if (v is Api.MyApplication) {
                                    resultBox.addView(Ui.statusChip(activity, v.status), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(activity, 8)) })
                                    fun row(label: String, value: String) {
                                        if (value.isBlank()) return
                                        val r = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 6)) }
                                        r.addView(Ui.text(activity, label, 11f, activity.getColor(R.color.text_hint)))
                                        r.addView(Ui.text(activity, value, 13.5f, activity.getColor(R.color.text_main)))
                                        resultBox.addView(r)
                                    }
                                    row("Application No", v.applicationNo); row("Name", v.fullName); row("Post", v.jobTitle)
                                    if (v.department.isNotBlank()) row("Department", v.department)
                                    // A creation date is passed through Ui.dateFmt only when it is
                                    // non-blank.
                                    if (v.createdAt.isNotBlank()) row("Applied on", Ui.dateFmt(v.createdAt))
                                }
                            }
                        }
                        // The typed adapters forward to cb, so both Api calls end in the same
                        // busy-reset and rendering code.
                        if (isAppt) Api.checkAppointmentStatus(ref, digits, object : Api.Cb<Api.MyAppointment> {
                            override fun onOk(v: Api.MyAppointment) = cb.onOk(v); override fun onErr(m: String) = cb.onErr(m) })
                        else Api.checkJobStatus(ref, digits, object : Api.Cb<Api.MyApplication> {
                            override fun onOk(v: Api.MyApplication) = cb.onOk(v); override fun onErr(m: String) = cb.onErr(m) })
                    }
                }
            }
            // The order of these addView calls sets the vertical order: button, then message, then
            // result box.
            root.addView(check, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(activity, 14), 0, 0) })
            root.addView(msg)
            root.addView(resultBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(activity, 10), 0, 0) })

            dialog.setContentView(root)
            // For example, if Ui.dp returns 132 on a screen 1080 pixels wide, the dialog window is
            // 948 pixels wide.
            val w = activity.resources.displayMetrics.widthPixels - Ui.dp(activity, 44)
            dialog.window?.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
            // A transparent window background lets the root's rounded white shape show its own
            // corners instead of a rectangular frame.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        }
    }
}
