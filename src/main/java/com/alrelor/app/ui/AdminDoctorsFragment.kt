/*
 * Runs the admin doctor list, with an add and edit form, a publish toggle and removal, all built
 * in code. onCreateView shows a locked notice unless Prefs.can("doctors", "view") passes.
 * Otherwise it adds an add button and the list container and calls load, which fetches
 * Api.admDoctors and hands the result to render. showForm shares state with the pickImg launcher:
 * a pick writes pendingImgBase64, pendingImgExt and the imgName label, and the save click sends
 * them with the field map through Api.admSaveDoctor. Each successful change calls load, so the
 * list is redrawn from server data, and callbacks return early once the fragment is detached.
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
 * A file-private constant, so this file and the other admin screens each declare their own.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class AdminDoctorsFragment : Fragment() {

    /**
     * Assigned only when the permission check passes. load and render use it, so they must never
     * run on the locked screen.
     */
    private lateinit var list: LinearLayout
    private var editing: Api.AdmDoctor? = null
    /**
     * The Base64 photo from the open form. showForm resets it to null, so a form without a new
     * pick sends no image data.
     */
    private var pendingImgBase64: String? = null
    /**
     * The extension from the last successful pick, sent beside the Base64 data. It stays "jpg"
     * until the first pick.
     */
    private var pendingImgExt = "jpg"
    /**
     * Created anew by each showForm call. The picker is launched only from that form, so the label
     * exists when a result arrives.
     */
    private lateinit var imgName: TextView

    /**
     * Registered at construction because the Activity Result API needs launchers registered before
     * the fragment starts. A null uri means the user backed out, and nothing changes.
     */
    private val pickImg = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && isAdded) {
            val ctx = requireContext()
            // Returns the encoded data, which is null on a failed read, together with an
            // extension. On failure a toast is shown and any earlier good pick stays in place.
            val img = Ui.imageToBase64(ctx, uri)
            if (img.first != null) {
                pendingImgBase64 = img.first; pendingImgExt = img.second
                imgName.text = "Photo selected (" + img.second.uppercase() + ")"
                imgName.setTextColor(requireContext().getColor(R.color.success))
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

        root.addView(Ui.subHeader(ctx, "Doctors") { (activity as? MainActivity)?.openFragment(AdminFragment()) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // The early return skips creating list and calling load.
        if (!Prefs.can("doctors", "view")) { root.addView(lockedView(ctx)); return scroll }

        root.addView(Ui.btnPrimary(ctx, "+  Add New Doctor").apply { setOnClickListener { showForm(null) } },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list); load(); return scroll
    }

    /**
     * Builds a shield badge with two centered lines, placed 60dp from the top.
     */
    private fun lockedView(ctx: Context): LinearLayout {
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 60), 0, 0)
            addView(Ui.iconBadge(ctx, R.drawable.ic_shield, ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft), 64, 30).frame,
                LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)).also { it.gravity = Gravity.CENTER_HORIZONTAL })
            addView(Ui.text(ctx, "Admin access required", 15f, ctx.getColor(R.color.text_main), true).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 12), 0, 0) })
            addView(Ui.text(ctx, "Doctor add/edit/remove sudhu admin role er jonno. Staff role eta dekhte parbe na.", 12.5f, ctx.getColor(R.color.text_sub)).apply { gravity = Gravity.CENTER; setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 6), Ui.dp(ctx, 20), 0) })
        }
    }

    fun load() {
        val ctx = requireContext(); list.removeAllViews(); list.addView(Ui.loaderView(ctx))
        Api.admDoctors(object : Api.Cb<List<Api.AdmDoctor>> {
            override fun onOk(v: List<Api.AdmDoctor>) { if (isAdded) render(v) }
            override fun onErr(msg: String) { if (!isAdded) return; list.removeAllViews()
                // Passes the error through serverHint, so a 404 or a "response ashe ni" message
                // gets setup text placed before it.
                list.addView(Ui.errorView(ctx, serverHint(msg)) { load() }) }
        })
    }

    // Adds setup instructions when the error suggests the server endpoint is missing.
    private fun serverHint(msg: String): String =
        if (msg.contains("404") || msg.contains("response ashe ni"))
            "Server e admin_doctors.php nei. AcmeClinic_update zip er PHP files gulo public_html/api/mobile/ e upload korun.\n\n$msg"
        else msg

    private fun render(items: List<Api.AdmDoctor>) {
        val ctx = requireContext(); list.removeAllViews()
        if (items.isEmpty()) { list.addView(Ui.emptyView(ctx, "Kono doctor nei. Add korun.")); return }
        for (d in items) {
            val card = Ui.card(ctx)
            val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // A 54dp image with corner radius 27, which is half its size, so it shows as a circle.
            // A blank URL gets the doctor icon instead.
            val pic = Ui.img(ctx, d.photoUrl, 54, 54, 27)
            if (d.photoUrl.isBlank()) pic.setImageResource(R.drawable.ic_doctor)
            top.addView(pic, LinearLayout.LayoutParams(Ui.dp(ctx, 54), Ui.dp(ctx, 54)))
            val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), 0, 0, 0) }
            info.addView(Ui.text(ctx, d.name, 14.5f, ctx.getColor(R.color.text_main), true))
            if (d.specialty.isNotBlank()) info.addView(Ui.text(ctx, d.specialty, 11.5f, ctx.getColor(R.color.accent), true))
            if (d.qualification.isNotBlank()) info.addView(Ui.text(ctx, d.qualification, 11.5f, ctx.getColor(R.color.text_sub)))
            top.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The green LIVE or amber HIDDEN chip follows isPublished.
            top.addView(Ui.softChip(ctx, if (d.isPublished) "LIVE" else "HIDDEN",
                ctx.getColor(if (d.isPublished) R.color.success else R.color.warning), ctx.getColor(if (d.isPublished) R.color.success_soft else R.color.warning_soft)))
            card.addView(top)
            val chips = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // The fee and days chips appear only when their text is non-blank. The fee chip's 6dp
            // right margin separates it from the days chip.
            if (d.fee.isNotBlank()) chips.addView(Ui.softChip(ctx, d.fee, ctx.getColor(R.color.success), ctx.getColor(R.color.success_soft)), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.rightMargin = Ui.dp(ctx, 6) })
            if (d.days.isNotBlank()) chips.addView(Ui.softChip(ctx, d.days, ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)))
            card.addView(chips, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 10), 0, 0) })
            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            actions.addView(Ui.btnSmall(ctx, "Edit", ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)).apply { setOnClickListener { showForm(d) } })
            // The label offers the opposite of the current state. The click sends the negated flag
            // and then reloads instead of patching this card.
            actions.addView(Ui.btnSmall(ctx, if (d.isPublished) "Unpublish" else "Publish",
                ctx.getColor(if (d.isPublished) R.color.warning else R.color.success),
                ctx.getColor(if (d.isPublished) R.color.warning_soft else R.color.success_soft)).apply {
                setOnClickListener {
                    Api.admToggleDoctor(d.id, !d.isPublished, object : Api.Cb<String> {
                        override fun onOk(v: String) { if (!isAdded) return; Ui.toast(ctx, v); load() }
                        override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
                    })
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.leftMargin = Ui.dp(ctx, 8) })
            actions.addView(Ui.btnSmall(ctx, "Remove", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft)).apply {
                setOnClickListener {
                    // The delete request is sent only from the confirm callback. The message names
                    // the doctor.
                    Ui.confirm(ctx, "Remove doctor?", "${d.name} — ei doctor list theke permanently remove hobe.", "Remove") {
                        Api.admDeleteDoctor(d.id, object : Api.Cb<String> {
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

    private fun showForm(d: Api.AdmDoctor?) {
        // Clears any image picked in an earlier form before this one opens.
        val ctx = requireContext(); editing = d; pendingImgBase64 = null
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), 0) }
        // On null d, isNullOrBlank is true, so a new doctor reads "No photo selected". An existing
        // photo URL gives the replace hint.
        imgName = TextView(ctx).apply { text = if (d?.photoUrl.isNullOrBlank()) "  No photo selected (optional)" else "  Photo already set (new select korle replace hobe)"; textSize = 12f; setTextColor(ctx.getColor(R.color.text_sub)); setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 10), 0, 0) }
        val pickBtn = TextView(ctx).apply { text = "  Attach Photo"; textSize = 13f; setTextColor(ctx.getColor(R.color.primary))
            background = Ui.round(ctx, ctx.getColor(R.color.chip_bg), 10); gravity = Gravity.CENTER
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11)); setOnClickListener { pickImg.launch("image/*") } }
        val nm = Ui.field(ctx, "Doctor name", d?.name ?: "")
        val sp = Ui.field(ctx, "e.g. General Medicine", d?.specialty ?: "")
        val deg = Ui.field(ctx, "e.g. MBBS, MD", d?.qualification ?: "")
        val rg = Ui.field(ctx, "Registration no", d?.registrationNo ?: "")
        val ph = Ui.field(ctx, "Phone", d?.phone ?: "", phone = true)
        // Prefills only the digits of the stored fee, so "300 Tk" becomes "300". A new doctor gets
        // an empty field.
        val fee = Ui.field(ctx, "Consultation fee (e.g. 300)", d?.fee?.filter { it.isDigit() } ?: "", number = true)
        val days = Ui.field(ctx, "e.g. Mon, Wed, Fri", d?.days ?: "")
        val ts = Ui.field(ctx, "e.g. 10:00 AM", d?.timeStart ?: "")
        val te = Ui.field(ctx, "e.g. 2:00 PM", d?.timeEnd ?: "")
        val bio = Ui.field(ctx, "Short bio", d?.bio ?: "", multi = true)
        // The heading is "Add Doctor" when d is null and "Edit Doctor" otherwise.
        body.addView(Ui.text(ctx, if (d == null) "Add Doctor" else "Edit Doctor", 15f, ctx.getColor(R.color.text_main), true))
        addLabeled(body, ctx, "Name *", nm); addLabeled(body, ctx, "Specialty", sp)
        addLabeled(body, ctx, "Qualification / degrees", deg)
        body.addView(twoCol(ctx, "Registration no", rg, "Phone", ph))
        body.addView(twoCol(ctx, "Fee", fee, "Consultation days", days))
        body.addView(twoCol(ctx, "Time from", ts, "Time to", te))
        addLabeled(body, ctx, "Bio", bio)
        body.addView(Ui.fieldLabel(ctx, "Photo"))
        body.addView(pickBtn, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 4), 0, 0) }); body.addView(imgName)

        // The positive button gets a null listener here, and the real one is attached only after
        // show, because getButton has no button to return before the dialog is shown.
        val dlg = AlertDialog.Builder(ctx).setView(body).setPositiveButton("SAVE", null).setNegativeButton("Cancel", null).create()
        dlg.show()
        // Own click handler so the dialog stays open when validation fails or saving errors.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = nm.text.toString().trim()
            // The name is checked after trimming. "Al" is refused with a toast and the form stays
            // open, while "Ali" passes.
            if (name.length < 3) { Ui.toast(ctx, "Doctor name din."); return@setOnClickListener }
            // The keys are the form field names sent to the server. Every value is trimmed, and
            // blank inputs go as empty strings rather than being left out.
            val f = mutableMapOf(
                "name" to name, "specialty" to sp.text.toString().trim(),
                "degrees" to deg.text.toString().trim(),
                "registration_no" to rg.text.toString().trim(),
                "phone" to ph.text.toString().trim(), "fee" to fee.text.toString().trim(),
                "consultation_days" to days.text.toString().trim(),
                "time_start" to ts.text.toString().trim(), "time_end" to te.text.toString().trim(),
                "bio" to bio.text.toString().trim()
            )
            // A new doctor sends action "add" with no id. An edit sends "update" plus the doctor's
            // id as text.
            if (d == null) f["action"] = "add" else { f["action"] = "update"; f["id"] = d.id.toString() }
            // pendingImgBase64 is null when no new photo was picked in this form.
            Api.admSaveDoctor(f, pendingImgBase64, pendingImgExt, object : Api.Cb<String> {
                // The form is dismissed only on success. An error opens a separate alert and
                // leaves the inputs in place for a retry.
                override fun onOk(v: String) { if (!isAdded) return; dlg.dismiss(); Ui.toast(ctx, v); load() }
                override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
            })
        }
    }

    /**
     * Puts the label above its field in the parent column.
     */
    private fun addLabeled(p: LinearLayout, ctx: Context, label: String, f: android.widget.EditText) { p.addView(Ui.fieldLabel(ctx, label)); p.addView(f) }
    /**
     * Splits a row into two equal-weight columns, each a label over a field. The right column's
     * 8dp left padding is the gap between them.
     */
    private fun twoCol(ctx: Context, l1: String, f1: android.widget.EditText, l2: String, f2: android.widget.EditText): LinearLayout {
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val left = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
        left.addView(Ui.fieldLabel(ctx, l1)); left.addView(f1)
        val right = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); setPadding(Ui.dp(ctx, 8), 0, 0, 0) }
        right.addView(Ui.fieldLabel(ctx, l2)); right.addView(f2)
        row.addView(left); row.addView(right); return row
    }
}
