/*
 * Builds an appointment-booking screen in code inside a scrolling column, with a tile that opens a
 * status-lookup dialog above a form card. The card holds a doctor spinner, patient fields, a date
 * picker, a grid of time-slot chips and a submit button. Views are kept in lateinit properties
 * that only onCreateView assigns, so every other method assumes the view already exists. The
 * doctor list arrives asynchronously from Api.getDoctors and fills both doctors and the spinner in
 * the same order. submit validates locally, blocks repeat taps with busy, calls
 * Api.bookAppointment and shows the returned reference. The status dialog calls
 * Api.checkAppointmentStatus and draws the reply into its own result column.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.alrelor.app.Api
import com.alrelor.app.R
import com.alrelor.app.ui.Ui.SpinnerAdapter
import com.alrelor.app.ui.Ui.card
import com.alrelor.app.ui.Ui.dp
import com.alrelor.app.ui.Ui.field
import com.alrelor.app.ui.Ui.fieldLabel
import com.alrelor.app.ui.Ui.iconBadge
import com.alrelor.app.ui.Ui.round
import com.alrelor.app.ui.Ui.statusChip
import com.alrelor.app.ui.Ui.styleSpinner
import com.alrelor.app.ui.Ui.text
import com.alrelor.app.ui.Ui.toast

import java.util.Calendar
import java.util.Locale

/**
 * MATCH and WRAP are shorthand for the layout-param size constants used throughout, and LP
 * shortens LinearLayout.LayoutParams.
 */
private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
private typealias LP = LinearLayout.LayoutParams

/** BOOKING: date picker dialog, grid time buttons, styled spinner, status-check tile. */
class BookingFragment : Fragment() {
    /**
     * These views are created in onCreateView, and reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etName: EditText
    private lateinit var etPhone: EditText
    private lateinit var etAge: EditText
    private lateinit var etAddress: EditText
    private lateinit var etReason: EditText
    private lateinit var spDoctor: Spinner
    private lateinit var btnDate: TextView
    private lateinit var slotRow: LinearLayout
    private lateinit var btnSubmit: TextView

    /**
     * Each label is both the value sent to the server and the identity of its chip. The tap
     * handler finds chips by comparing their text with the label, so the labels must stay
     * distinct.
     */
    private val timeSlots = listOf("Morning (9 AM – 12 PM)", "Afternoon (12 PM – 4 PM)", "Evening (4 PM – 8 PM)", "Any Time")
    /**
     * Starts on the first slot, so a time is always chosen even if no chip is ever tapped.
     */
    private var selectedTime = timeSlots[0]
    /**
     * Stays empty until a date is picked, and submit refuses to continue while it is blank. Once
     * set it holds yyyy-MM-dd, for example 2025-03-07.
     */
    var selectedDate = ""
    /**
     * Kept in the same order as the spinner's labels, so spinner position N maps to doctors[N].
     */
    private var doctors: List<Api.Doctor> = emptyList()
    /**
     * True while a booking request is in flight. submit returns at once while it is set, and both
     * booking callbacks clear it.
     */
    private var busy = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)) }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 24)) }
        scroll.addView(col)

        // ── Status-check launcher tile ──
        col.addView(statusCheckTile(ctx, "Check Appointment Status", "Reference no + registered phone diye status dekhun") { showStatusDialog() },
            LP(MATCH, WRAP).also { it.setMargins(0, 0, 0, dp(ctx, 14)) })

        // ── Booking form ──
        val card = card(ctx)
        card.addView(text(ctx, "Book an Appointment", 17f, ctx.getColor(R.color.text_main), true))
        card.addView(text(ctx, "Form fill korun — booking sesh e ekta Reference Number paben, seta diye status check korben.", 12f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, dp(ctx,4),0, dp(ctx,4)) })

        // The spinner has no adapter until the success callback in loadDoctors assigns one.
        spDoctor = Spinner(ctx).apply { background = round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1) }
        styleSpinner(ctx, spDoctor)
        card.addView(fieldLabel(ctx, "Doctor *"))
        card.addView(spDoctor, LP(MATCH, dp(ctx, 48)).also { it.setMargins(0, dp(ctx,4), 0, 0) })

        etName = field(ctx, "Patient full name"); card.addView(fieldLabel(ctx, "Patient Name *")); card.addView(etName, inputLp())
        etPhone = field(ctx, "10-digit mobile", phone = true); card.addView(fieldLabel(ctx, "Mobile Number *")); card.addView(etPhone, inputLp())

        // age + address — weighted row
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        etAge = field(ctx, "Age", number = true)
        row.addView(LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
            addView(fieldLabel(ctx, "Age")); addView(etAge, inputLp()); layoutParams = LinearLayout.LayoutParams(0, WRAP, 1f) })
        etAddress = field(ctx, "Address")
        row.addView(LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx,8), 0, 0, 0)
            addView(fieldLabel(ctx, "Address")); addView(etAddress, inputLp()); layoutParams = LinearLayout.LayoutParams(0, WRAP, 2f) })
        card.addView(row, LP(MATCH, WRAP).also { it.setMargins(0, dp(ctx,10), 0, 0) })

        btnDate = TextView(ctx).apply { text = "  Select Date"; textSize = 13.5f; setTextColor(ctx.getColor(R.color.text_main))
            background = round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx,12), 0, dp(ctx,12), 0); setOnClickListener { pickDate() } }
        card.addView(fieldLabel(ctx, "Preferred Date *"))
        card.addView(btnDate, LP(MATCH, dp(ctx, 48)).also { it.setMargins(0, dp(ctx,4), 0, 0) })

        card.addView(fieldLabel(ctx, "Preferred Time *"))
        slotRow = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // rowLL is the current horizontal row, and a new row starts at every even index, giving
        // two chips per row: indexes 0 and 1 share the first row, 2 and 3 the second. It cannot be
        // null at the addView below, because index 0 always creates a row first.
        var rowLL: LinearLayout? = null
        timeSlots.forEachIndexed { i, s ->
            if (i % 2 == 0) { rowLL = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }; slotRow.addView(rowLL, rowLp(ctx)) }
            val chip = TextView(ctx).apply { text = s; textSize = 11.5f; gravity = Gravity.CENTER
                // At creation only the chip whose label equals selectedTime is highlighted, which
                // is the first slot on a fresh view.
                setPadding(dp(ctx,6), dp(ctx,10), dp(ctx,6), dp(ctx,10)); markSlot(this, s == selectedTime); setOnClickListener {
                    selectedTime = s
                    // A tap re-marks every chip in every row, so exactly one stays highlighted.
                    // The casts rely on slotRow holding only LinearLayout rows of TextView chips.
                    for (ri in 0 until slotRow.childCount) { val r = slotRow.getChildAt(ri) as LinearLayout
                        for (ci in 0 until r.childCount) { val c = r.getChildAt(ci) as TextView; markSlot(c, c.text == s) } }
                } }
            // Zero width with weight 1 splits each row evenly between its chips, and the right and
            // bottom margins space the grid.
            rowLL!!.addView(chip, LinearLayout.LayoutParams(0, WRAP, 1f).also { it.setMargins(0, 0, dp(ctx,6), dp(ctx,6)) })
        }
        card.addView(slotRow, LP(MATCH, WRAP).also { it.setMargins(0, dp(ctx,4), 0, 0) })

        etReason = field(ctx, "Problem / reason (optional)", multi = true)
        card.addView(fieldLabel(ctx, "Reason")); card.addView(etReason, inputLp())

        btnSubmit = TextView(ctx).apply { text = "CONFIRM BOOKING"; textSize = 14.5f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD; background = round(ctx, ctx.getColor(R.color.primary), 12); setPadding(dp(ctx,14), dp(ctx,14), dp(ctx,14), dp(ctx,14))
            setOnClickListener { submit() } }
        card.addView(btnSubmit, LP(MATCH, WRAP).also { it.setMargins(0, dp(ctx,16), 0, 0) })

        col.addView(card)
        // Called after spDoctor exists, because the success callback writes the spinner's adapter.
        loadDoctors()
        return scroll
    }

    private fun rowLp(ctx: Context) = LinearLayout.LayoutParams(MATCH, WRAP)

    /**
     * Lays out an icon badge, then a title and subtitle column that takes the remaining width
     * through weight 1, then a chevron. A tap anywhere on the tile runs onClick.
     */
    private fun statusCheckTile(ctx: Context, title: String, sub: String, onClick: () -> Unit): LinearLayout {
        val tile = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = round(ctx, ctx.getColor(R.color.info_soft), 14); setPadding(dp(ctx,14), dp(ctx,12), dp(ctx,14), dp(ctx,12)) }
        tile.addView(iconBadge(ctx, R.drawable.ic_search, ctx.getColor(R.color.info), Color.WHITE, 38, 18).frame,
            LinearLayout.LayoutParams(dp(ctx,38), dp(ctx,38)))
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx,12), 0, 0, 0) }
        col.addView(text(ctx, title, 13.5f, ctx.getColor(R.color.info), true))
        col.addView(text(ctx, sub, 11f, ctx.getColor(R.color.text_sub)))
        tile.addView(col, LinearLayout.LayoutParams(0, WRAP, 1f))
        tile.addView(text(ctx, "›", 20f, ctx.getColor(R.color.info), true))
        tile.setOnClickListener { onClick() }
        return tile
    }

    /**
     * An active chip gets a primary-colour fill with white bold text, and an inactive one gets the
     * chip background with primary-colour normal text. Used both when chips are built and on every
     * tap.
     */
    private fun markSlot(v: TextView, active: Boolean) {
        val ctx = requireContext()
        v.background = round(ctx, if (active) ctx.getColor(R.color.primary) else ctx.getColor(R.color.chip_bg), 10)
        v.setTextColor(if (active) Color.WHITE else ctx.getColor(R.color.primary))
        v.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
    }
    /**
     * Calls requireContext, so it is only valid while the fragment is attached.
     */
    private fun inputLp() = LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, dp(requireContext(),4), 0, 0) }

    private fun pickDate() {
        // The dialog opens on tomorrow, with Calendar.add rolling over month and year ends.
        // Setting minDate to the current time disables all earlier days.
        val cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_MONTH, 1)
        DatePickerDialog(requireContext(), { _, y, m, d ->
            selectedDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)
            // The two leading spaces match the indent of the "  Select Date" placeholder.
            btnDate.text = "  " + Ui.dateFmt(selectedDate)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).apply {
            datePicker.minDate = System.currentTimeMillis()
        }.show()
    }

    /**
     * On success it stores the list and builds labels as "name — specialty", or just the name when
     * specialty is blank. The isAdded check skips updates once the fragment is detached. Errors
     * leave doctors empty; submit then shows its own message and asks for the list again.
     */
    private fun loadDoctors() {
        Api.getDoctors(object : Api.Cb<List<Api.Doctor>> {
            override fun onOk(v: List<Api.Doctor>) {
                if (!isAdded) return
                doctors = v
                spDoctor.adapter = SpinnerAdapter(requireContext(), v.map { it.name + if (it.specialty.isNotBlank()) " — ${it.specialty}" else "" })
            }
            override fun onErr(msg: String) {}
        })
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and stops: doctors loaded,
     * name of at least 3 characters, phone, then date. Age, address and reason are sent trimmed
     * but unchecked, possibly empty.
     */
    private fun submit() {
        val ctx = requireContext(); if (busy) return
        val name = etName.text.toString().trim(); val phone = etPhone.text.toString().trim()
        val age = etAge.text.toString().trim(); val address = etAddress.text.toString().trim(); val reason = etReason.text.toString().trim()
        if (doctors.isEmpty()) { toast(ctx, "Doctor list load hoy nikhon. Internet check korun."); loadDoctors(); return }
        if (name.length < 3) { toast(ctx, "Patient name likhun (min 3 characters)."); return }
        // The phone must be exactly ten digits starting with 6–9: "9876543210" passes, while
        // "5876543210" and "98765 43210" fail.
        if (!phone.matches(Regex("^[6-9][0-9]{9}$"))) { toast(ctx, "Valid 10-digit mobile number din."); return }
        if (selectedDate.isBlank()) { toast(ctx, "Date select korun."); return }
        // coerceIn clamps the spinner position into the list range, so INVALID_POSITION (-1)
        // becomes 0 and always yields a doctor.
        val doc = doctors[spDoctor.selectedItemPosition.coerceIn(0, doctors.size - 1)]
        hideKeyboard()
        // The busy flag is set and the button dimmed before the request, and each callback
        // restores the label and the full alpha.
        busy = true; btnSubmit.text = "Booking..."; btnSubmit.alpha = 0.6f
        Api.bookAppointment(name, phone, age, address, doc.id, selectedDate, selectedTime, reason,
            object : Api.Cb<Api.BookResult> {
                override fun onOk(v: Api.BookResult) {
                    if (!isAdded) return
                    busy = false; btnSubmit.text = "CONFIRM BOOKING"; btnSubmit.alpha = 1f
                    // selectedDate and selectedTime are read when the reply arrives, while doc is
                    // the doctor captured at submit time.
                    showSuccess(v.refNo, doc.name, selectedDate, selectedTime)
                }
                override fun onErr(msg: String) {
                    if (!isAdded) return
                    busy = false; btnSubmit.text = "CONFIRM BOOKING"; btnSubmit.alpha = 1f
                    // The failure message is shown in a dialog built on the context captured when
                    // submit began.
                    AlertDialog.Builder(ctx).setTitle("Booking failed").setMessage(msg).setPositiveButton("OK", null).show()
                } })
    }

    /**
     * Shows the reference in a dialog, where "Copy & Close" puts it on the clipboard under the
     * label "ref". The form is cleared right after show without waiting for the dialog to close,
     * and the doctor and time choices are left as they were.
     */
    private fun showSuccess(ref: String, doc: String, date: String, time: String) {
        val ctx = requireContext()
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx,8), dp(ctx,8), dp(ctx,8), 0) }
        col.addView(text(ctx, "Appointment Booked!", 16f, ctx.getColor(R.color.success), true))
        col.addView(text(ctx, "Doctor: $doc\nDate: ${Ui.dateFmt(date)}\nTime: $time", 13.5f, ctx.getColor(R.color.text_main))
            .apply { setPadding(0, dp(ctx,10), 0, 0) })
        col.addView(text(ctx, "Your Reference Number", 12f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, dp(ctx,14), 0, 0) })
        col.addView(TextView(ctx).apply { text = ref; textSize = 19f; setTextColor(ctx.getColor(R.color.primary))
            typeface = Typeface.DEFAULT_BOLD; background = round(ctx, ctx.getColor(R.color.chip_bg), 10)
            gravity = Gravity.CENTER; setPadding(dp(ctx,12), dp(ctx,12), dp(ctx,12), dp(ctx,12)) }, LP(MATCH, WRAP).also { it.setMargins(0, dp(ctx,6),0,0) })
        col.addView(text(ctx, "Ei number ta save korun — status check korar jonno lagbe.", 11.5f, ctx.getColor(R.color.text_sub))
            .apply { setPadding(0, dp(ctx,8), 0, 0) })
        AlertDialog.Builder(ctx).setTitle("Success").setView(col)
            .setPositiveButton("Copy & Close") { _, _ ->
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("ref", ref)); toast(ctx, "Reference number copied")
            }.show()
        etName.setText(""); etPhone.setText(""); etAge.setText(""); etAddress.setText(""); etReason.setText(""); selectedDate = ""; btnDate.text = "  Select Date"
    }

    // ── Status check ─────────────────────────────────────────────────────────
    private fun showStatusDialog() {
        // Holds the reference and phone inputs above a result column that later shows a progress
        // bar, the status or an error.
        val ctx = requireContext()
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx,20), dp(ctx,10), dp(ctx,20), 0) }
        val etRef = field(ctx, "Reference No. (e.g. DNH20260101ABC123)")
        val etPh = field(ctx, "Registered mobile number", phone = true)
        col.addView(etRef); col.addView(etPh, LP(MATCH, WRAP).also { it.setMargins(0, dp(ctx,10), 0, 0) })
        val result = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(result, LP(MATCH, WRAP).also { it.setMargins(0, dp(ctx,10), 0, 0) })

        // Check gets a null listener here and the real one after show. Replacing the button's
        // listener stops the dialog's default dismiss-on-click, so results appear inside the
        // still-open dialog. getButton is only usable after show, hence the order.
        val dlg = AlertDialog.Builder(ctx).setTitle("Appointment Status").setView(col)
            .setPositiveButton("Check", null).setNegativeButton("Close", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val ref = etRef.text.toString().trim(); val ph = etPh.text.toString().trim()
            // Both fields must be non-blank, and nothing else is checked locally.
            if (ref.isBlank() || ph.isBlank()) { toast(ctx, "Duitai din."); return@setOnClickListener }
            result.removeAllViews()
            // The progress bar is a placeholder that renderStatus or the error branch removes.
            result.addView(ProgressBar(ctx), LP(dp(ctx,36), dp(ctx,36)).also { it.gravity = Gravity.CENTER_HORIZONTAL })
            Api.checkAppointmentStatus(ref, ph, object : Api.Cb<Api.MyAppointment> {
                // A reply with a blank referenceNo is ignored and leaves the progress bar in
                // place. Replies that arrive after the dialog has closed are dropped.
                override fun onOk(v: Api.MyAppointment) { if (v.referenceNo.isBlank() || !dlg.isShowing) return; renderStatus(result, v) }
                override fun onErr(msg: String) { if (!dlg.isShowing || !isAdded) return
                    result.removeAllViews(); result.addView(text(ctx, msg, 13f, ctx.getColor(R.color.danger))) }
            })
        }
    }

    /**
     * Draws the status chip, then a block of lines in which doctor, date and time appear only when
     * non-blank. For example, doctor "Roy" with a blank specialty gives "Doctor: Roy". A hospital
     * note follows when present, and the status hint comes last.
     */
    private fun renderStatus(result: LinearLayout, v: Api.MyAppointment) {
        val ctx = requireContext()
        result.removeAllViews()
        result.addView(statusChip(ctx, v.status), LP(WRAP, WRAP))
        val lines = mutableListOf("Ref No: ${v.referenceNo}", "Patient: ${v.patientName}")
        if (v.doctorName.isNotBlank()) lines.add("Doctor: ${v.doctorName}" + if (v.specialty.isNotBlank()) " (${v.specialty})" else "")
        if (v.date.isNotBlank()) lines.add("Date: ${Ui.dateFmt(v.date)}")
        if (v.time.isNotBlank()) lines.add("Time: ${v.time}")
        result.addView(text(ctx, lines.joinToString("\n"), 13.5f, ctx.getColor(R.color.text_main)).apply { setPadding(0, dp(ctx,10), 0, 0) })
        if (v.statusNote.isNotBlank()) result.addView(text(ctx, "Note from hospital: ${v.statusNote}", 12.5f, ctx.getColor(R.color.accent), true)
            .apply { setPadding(0, dp(ctx,8), 0, 0) })
        result.addView(text(ctx, statusHint(v.status), 12f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, dp(ctx,8), 0, 0) })
    }

    /**
     * Matching is on the lowercased status, so "Confirmed" and "CONFIRMED" give the same hint. An
     * unknown status returns an empty string, which renderStatus still adds as an empty text view.
     */
    private fun statusHint(s: String): String = when (s.lowercase()) {
        "pending" -> "Your request is awaiting confirmation. Staff will contact you by phone."
        "confirmed" -> "Your appointment is confirmed. Please arrive 10 minutes early."
        "completed" -> "Visit complete hoyeche. Get well soon!"
        "cancelled" -> "Appointment cancelled hoyeche. Abar booking korte paren."
        "rejected" -> "Request reject kora hoyeche. details er jonno hospital e call korun."
        "rescheduled" -> "Appointment rescheduled hoyeche — note dekhun."
        else -> ""
    }
    /**
     * Hides the keyboard using the fragment view's window token. Any exception is swallowed, so
     * the booking request still goes out.
     */
    private fun hideKeyboard() { try { (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
        as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0) } catch (e: Exception) {} }
}
