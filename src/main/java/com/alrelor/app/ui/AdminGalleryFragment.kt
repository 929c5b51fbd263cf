/*
 * Admin screen for managing gallery photos, built entirely in code as a scrolling column. If
 * Prefs.can("gallery", "view") fails, it shows only an access notice. Otherwise it shows an upload
 * button and a list that load fills from Api.admGallery. Each card can toggle publish state or
 * delete the photo, and after every change it calls load again so the list is rebuilt from server
 * data. Uploading pairs showAdd with the pickImg launcher: a pick stores the image's Base64 and
 * extension in the pending fields and updates imgName, and the dialog's upload button reads those
 * fields. API callbacks check isAdded before touching views or dialogs.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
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
import java.util.Calendar
import java.util.Locale

/**
 * Private to this file, so copies in other files don't clash.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

/**
 * Fragment that lists, toggles, deletes and uploads gallery photos for admins.
 */
class AdminGalleryFragment : Fragment() {

    /**
     * Assigned only after the permission check passes, so load and render run only when access was
     * granted.
     */
    private lateinit var list: LinearLayout
    /**
     * Null means no image has been chosen in the current dialog, and the upload click refuses to
     * send while it is null.
     */
    private var pendingImgBase64: String? = null
    /**
     * Extension sent with the Base64 data; it stays "jpg" until a successful pick replaces it.
     */
    private var pendingImgExt: String = "jpg"
    /**
     * Created by showAdd and written by pickImg, so the picker is only launched from the upload
     * dialog.
     */
    private lateinit var imgName: TextView

    /**
     * Registered as a property because the Activity Result API requires launchers to be registered
     * before the fragment starts.
     */
    private val pickImg = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || !isAdded) return@registerForActivityResult
        // Returns the encoded data and its extension; a null string means the image could not be
        // read, which leads to the toast branch.
        val (b64, ext) = Ui.imageToBase64(requireContext(), uri)
        if (b64 != null) {
            pendingImgBase64 = b64
            pendingImgExt = ext
            imgName.text = "Photo selected (${ext.uppercase()})"
            imgName.setTextColor(requireContext().getColor(R.color.success))
        } else Ui.toast(requireContext(), "Image read kora gelo na.")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24)) }
        scroll.addView(col)
        // The header's back action replaces this screen with AdminFragment.
        col.addView(Ui.subHeader(ctx, "Gallery") { (activity as? MainActivity)?.openFragment(AdminFragment()) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // Returns early with a notice, so list is never assigned and no gallery request is made.
        if (!Prefs.can("gallery", "view")) {
            col.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 60), 0, 0)
                addView(Ui.iconBadge(ctx, R.drawable.ic_shield, ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft), 64, 30).frame,
                    LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)).apply { gravity = Gravity.CENTER_HORIZONTAL })
                addView(Ui.text(ctx, "Admin access required", 15f, ctx.getColor(R.color.text_main), true).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 12), 0, 0) })
            }); return scroll
        }
        col.addView(Ui.btnPrimary(ctx, "+  Upload Photo").apply { setOnClickListener { showAdd() } },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        // Container that load and render clear and refill.
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(list)
        // Called only after list is assigned, because load touches it immediately.
        load(); return scroll
    }

    fun load() {
        // Replaces the current content with a loader that stays until one of the callbacks runs.
        val ctx = requireContext(); list.removeAllViews(); list.addView(Ui.loaderView(ctx))
        Api.admGallery(object : Api.Cb<List<Api.AdmGalleryItem>> {
            override fun onOk(value: List<Api.AdmGalleryItem>) { if (isAdded) render(value) }
            // The error view's retry action calls load again and starts a fresh request.
            override fun onErr(message: String) { if (!isAdded) return; list.removeAllViews(); list.addView(Ui.errorView(ctx, message) { load() }) }
        })
    }

    private fun render(items: List<Api.AdmGalleryItem>) {
        val ctx = requireContext(); list.removeAllViews()
        // An empty server list shows a placeholder instead of cards.
        if (items.isEmpty()) { list.addView(Ui.emptyView(ctx, "Gallery khali. Photo upload korun.")); return }
        for (g in items) {
            val card = Ui.card(ctx)
            card.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(Ui.img(ctx, g.thumbUrl, 76, 76, 12), LinearLayout.LayoutParams(Ui.dp(ctx, 76), Ui.dp(ctx, 76)))
                // Given width 0 and weight 1, so the text column fills the space between the 76dp
                // thumbnail and the status chip.
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), 0, 0, 0)
                    addView(Ui.text(ctx, g.title.ifBlank { "Untitled" }, 14f, ctx.getColor(R.color.text_main), true))
                    if (g.category.isNotBlank()) addView(Ui.text(ctx, g.category, 11.5f, ctx.getColor(R.color.purple), true).apply { setPadding(0, Ui.dp(ctx, 2), 0, 0) })
                    if (g.eventDate.isNotBlank()) addView(Ui.text(ctx, Ui.dateFmt(g.eventDate), 11f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, Ui.dp(ctx, 2), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Green LIVE for published items, amber HIDDEN otherwise.
                addView(Ui.softChip(ctx, if (g.isPublished) "LIVE" else "HIDDEN",
                    ctx.getColor(if (g.isPublished) R.color.success else R.color.warning),
                    ctx.getColor(if (g.isPublished) R.color.success_soft else R.color.warning_soft)))
            })
            card.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // The button offers the opposite of the current state, so a published item shows
                // Hide in warning colors.
                addView(Ui.btnSmall(ctx, if (g.isPublished) "Hide" else "Show",
                    ctx.getColor(if (g.isPublished) R.color.warning else R.color.success),
                    ctx.getColor(if (g.isPublished) R.color.warning_soft else R.color.success_soft)).apply {
                    // Sends the negated flag, then reloads the whole list rather than editing this
                    // card, so the shown state always comes from the server.
                    setOnClickListener { Api.admToggleGallery(g.id, !g.isPublished, object : Api.Cb<String> {
                        override fun onOk(value: String) { if (isAdded) { Ui.toast(ctx, value); load() } }
                        override fun onErr(message: String) { if (isAdded) AlertDialog.Builder(ctx).setMessage(message).setPositiveButton("OK", null).show() }
                    }) }
                })
                addView(Ui.btnSmall(ctx, "Delete", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft)).apply {
                    // Asks for confirmation first, using "Ei photo" as the message when the title
                    // is blank.
                    setOnClickListener { Ui.confirm(ctx, "Delete photo?", g.title.ifBlank { "Ei photo" }, "Delete") {
                        Api.admDeleteGallery(g.id, object : Api.Cb<String> {
                            override fun onOk(value: String) { if (isAdded) { Ui.toast(ctx, value); load() } }
                            override fun onErr(message: String) { if (isAdded) AlertDialog.Builder(ctx).setMessage(message).setPositiveButton("OK", null).show() }
                        })
                    } }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Ui.dp(ctx, 8) })
            }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 12), 0, 0) })
            // Cards are stacked with a 12dp bottom margin each.
            list.addView(card, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        }
    }

    private fun showAdd() {
        // Clears any earlier pick so this dialog needs its own image before upload.
        val ctx = requireContext(); pendingImgBase64 = null
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 10), Ui.dp(ctx, 20), 0) }
        val fTitle = Ui.field(ctx, "Photo title")
        val fDesc = Ui.field(ctx, "Description (optional)", multi = true)
        val fCat = Ui.field(ctx, "Category (e.g. Event, Camp)")
        // Captured by both the date listener and the upload click; it stays empty when no date is
        // picked.
        var eventDate = ""
        val dateBtn = TextView(ctx).apply {
            text = "  Event date (optional)"; textSize = 13.5f; setTextColor(ctx.getColor(R.color.text_main))
            background = Ui.round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1); gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), 0)
            // DatePickerDialog months start at 0, hence m + 1, and Locale.US keeps ASCII digits:
            // month index 2 and day 7 become "-03-07" after the four-digit year.
            setOnClickListener { val c = Calendar.getInstance(); DatePickerDialog(ctx, { _, y, m, d ->
                eventDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d); text = "  ${Ui.dateFmt(eventDate)}"
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show() }
        }
        // Red text with an asterisk until pickImg replaces it with the success color and the
        // chosen extension.
        imgName = TextView(ctx).apply { text = "  No photo selected *"; textSize = 12f; setTextColor(ctx.getColor(R.color.danger)); setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 10), 0, 0) }
        val pickBtn = TextView(ctx).apply {
            text = "  Select Photo *"; textSize = 13f; setTextColor(ctx.getColor(R.color.primary))
            background = Ui.round(ctx, ctx.getColor(R.color.chip_bg), 10); gravity = Gravity.CENTER
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11))
            // Opens the content picker filtered to any image MIME type.
            setOnClickListener { pickImg.launch("image/*") }
        }
        col.addView(Ui.text(ctx, "Upload Photo", 15f, ctx.getColor(R.color.text_main), true))
        col.addView(Ui.fieldLabel(ctx, "Title")); col.addView(fTitle)
        col.addView(Ui.fieldLabel(ctx, "Description")); col.addView(fDesc)
        col.addView(Ui.fieldLabel(ctx, "Category")); col.addView(fCat)
        col.addView(Ui.fieldLabel(ctx, "Event date"))
        col.addView(dateBtn, LinearLayout.LayoutParams(MATCH, Ui.dp(ctx, 46)).apply { setMargins(0, Ui.dp(ctx, 4), 0, 0) })
        col.addView(Ui.fieldLabel(ctx, "Photo *"))
        col.addView(pickBtn, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 4), 0, 0) })
        col.addView(imgName)
        // The positive button gets a null listener here, and a real one is attached after show,
        // once the button exists.
        val dlg = AlertDialog.Builder(ctx).setTitle("Upload Photo").setView(col).setPositiveButton("UPLOAD", null).setNegativeButton("Cancel", null).create()
        dlg.show()
        // Own click listener so the dialog stays open when validation fails
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The title is trimmed and may be empty, and render shows empty titles as "Untitled".
            val title = fTitle.text.toString().trim()
            // A selected photo is the only required input checked before sending.
            if (pendingImgBase64 == null) { Ui.toast(ctx, "Photo select korun."); return@setOnClickListener }
            Api.admAddGallery(title, fDesc.text.toString().trim(), fCat.text.toString().trim(), eventDate,
                pendingImgBase64 ?: "", pendingImgExt, object : Api.Cb<String> {
                // The dialog closes only on success, so after an error the form keeps its inputs
                // for a retry; on success the list reloads.
                override fun onOk(value: String) { if (!isAdded) return; dlg.dismiss(); Ui.toast(ctx, value); load() }
                override fun onErr(message: String) { if (isAdded) AlertDialog.Builder(ctx).setMessage(message).setPositiveButton("OK", null).show() }
            })
        }
    }
}
