package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R
import com.alrelor.app.UiFix

/*
 * Declares only a file-private MATCH constant, the MATCH_PARENT layout value.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class AdminServicesFragment : Fragment() {
    private lateinit var list: LinearLayout
    private var categories: List<Api.AdmCategory> = emptyList()
    private var editing: Api.AdmService? = null
    private var pendingImgBase64: String? = null
    private var pendingImgExt = "jpg"
    private lateinit var imgName: TextView
    /**
     * The launcher is registered as a property initializer so it exists before the fragment is
     * created, as the Activity Result API requires. imgName is only assigned in showForm, and the
     * picker is only launched from that form, so it is set by the time a result arrives.
     */
    private val pickImg =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null && isAdded) {
                val ctx = requireContext()
                val (b64, ext) = Ui.imageToBase64(ctx, uri)
                if (b64 != null) {
                    pendingImgBase64 = b64
                    pendingImgExt = ext
                    imgName.text = "Image selected (" + ext.uppercase() + ")"
                    imgName.setTextColor(requireContext().getColor(R.color.success))
                } else Ui.toast(ctx, "Image read kora gelo na.")
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(root)
        root.addView(
            Ui.subHeader(ctx, "Services") {
                (activity as? MainActivity)?.openFragment(AdminFragment())
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        // Without view permission the method returns before list is assigned. load() must never
        // run in that case, because list is lateinit and reading it would throw.
        if (!Prefs.can("services", "view")) {
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(0, Ui.dp(ctx, 60), 0, 0)
            }
            val badge = Ui.iconBadge(
                ctx,
                R.drawable.ic_shield,
                ctx.getColor(R.color.danger),
                ctx.getColor(R.color.danger_soft),
                64,
                30
            )
            box.addView(
                badge.frame,
                LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                })
            box.addView(
                Ui.text(
                    ctx,
                    "Admin access required",
                    15f,
                    ctx.getColor(R.color.text_main),
                    true
                ).apply {
                    gravity = Gravity.CENTER;
                    setPadding(0, Ui.dp(ctx, 12), 0, 0)
                })
            root.addView(box)
            return scroll
        }
        val add = Ui.btnPrimary(ctx, "+  Add New Service")
        add.setOnClickListener { showForm(null) }
        root.addView(add, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list); load()
        return scroll
    }

    fun load() {
        val ctx = requireContext()
        // The loader occupies the list until either callback replaces it.
        list.removeAllViews(); list.addView(Ui.loaderView(ctx))
        Api.admServices(object : Api.Cb<Pair<List<Api.AdmService>, List<Api.AdmCategory>>> {
            override fun onOk(v: Pair<List<Api.AdmService>, List<Api.AdmCategory>>) {
                // Callbacks may run after the fragment is gone, so each one checks isAdded before
                // touching views.
                if (!isAdded) return; categories = v.second; render(v.first)
            }

            override fun onErr(msg: String) {
                // The retry action on the error view simply calls load() again, which shows the
                // loader anew.
                if (!isAdded) return; list.removeAllViews(); list.addView(
                    Ui.errorView(
                        ctx,
                        msg
                    ) { load() })
            }
        })
    }

    private fun render(items: List<Api.AdmService>) {
        val ctx = requireContext(); list.removeAllViews()
        // An empty result shows the empty view instead of cards.
        if (items.isEmpty()) {
            list.addView(Ui.emptyView(ctx, "Kono service nei. Add korun.")); return
        }
        for (s in items) {
            val card = Ui.card(ctx)
            val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val name = Ui.text(ctx, s.name, 14.5f, ctx.getColor(R.color.text_main), true)
            // Zero width with weight 1 lets the name fill the remaining row space and keeps the
            // status chip pushed to the right edge.
            name.layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
            top.addView(name)
            top.addView(
                Ui.softChip(
                    ctx,
                    if (s.isPublished) "LIVE" else "HIDDEN",
                    ctx.getColor(if (s.isPublished) R.color.success else R.color.warning),
                    ctx.getColor(if (s.isPublished) R.color.success_soft else R.color.warning_soft)
                )
            )
            card.addView(top)

            // Blank category or description values add no view, so cards vary in height.
            if (s.category.isNotBlank()) {
                card.addView(
                    Ui.softChip(
                        ctx,
                        s.category,
                        ctx.getColor(R.color.purple),
                        ctx.getColor(R.color.purple_soft)
                    ),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, Ui.dp(ctx, 8), 0, 0) })
            }

            if (s.description.isNotBlank()) card.addView(
                Ui.text(ctx, s.description, 12f, ctx.getColor(R.color.text_sub)).apply {
                    setPadding(0, Ui.dp(ctx, 8), 0, 0); maxLines = 2
                })
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            val edit = Ui.btnSmall(
                ctx,
                "Edit",
                ctx.getColor(R.color.primary),
                ctx.getColor(R.color.primary_soft)
            )
            edit.setOnClickListener { showForm(s) }; row.addView(edit)
            val toggle = Ui.btnSmall(
                ctx,
                if (s.isPublished) "Unpublish" else "Publish",
                ctx.getColor(if (s.isPublished) R.color.warning else R.color.success),
                ctx.getColor(if (s.isPublished) R.color.warning_soft else R.color.success_soft)
            )
            // Sends the opposite of the state this card was rendered with. After success the whole
            // list is reloaded, so label and chip reflect the server's answer rather than a local
            // flip.
            toggle.setOnClickListener {
                Api.admToggleService(
                    s.id,
                    !s.isPublished,
                    object : Api.Cb<String> {
                        override fun onOk(v: String) {
                            if (isAdded) {
                                Ui.toast(
                                    ctx,
                                    v
                                ); load()
                            }
                        }

                        override
    fun onErr(msg: String) {
                            if (isAdded) AlertDialog.Builder(ctx).setMessage(msg)
                                .setPositiveButton(
                                    "OK",
                                    null
                                ).show()
                        }
                    })
            }
            row.addView(
                toggle,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = Ui.dp(ctx, 8)
                })
            val del = Ui.btnSmall(
                ctx,
                "Remove",
                ctx.getColor(R.color.danger),
                ctx.getColor(R.color.danger_soft)
            )
            // The delete request is only sent after the user confirms in the dialog.
            del.setOnClickListener { Ui.confirm(ctx, "Remove service?", s.name, "Remove") {
                Api.admDeleteService(
                    s.id,
                    object : Api.Cb<String> {
                        override fun onOk(v: String) {
                            if (isAdded) {
                                Ui.toast(
                                    ctx,
                                    v
                                ); load()
                            }
                        }

                        override
    fun onErr(msg: String) {
                            if (isAdded) AlertDialog.Builder(ctx).setMessage(msg)
                                .setPositiveButton(
                                    "OK",
                                    null
                                ).show()
                        }
                    })
            } }
            row.addView(
                del, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = Ui.dp(ctx, 8)
                })
            card.addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, Ui.dp(ctx, 12), 0, 0) })
            list.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        }
    }

    private fun showForm(s: Api.AdmService?) {
        // Clears any image picked for an earlier form so it is not uploaded with this one.
        // pendingImgExt keeps its last value and is passed along even when no image is pending.
        val ctx = requireContext(); editing = s; pendingImgBase64 = null
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                Ui.dp(ctx, 20),
                Ui.dp(ctx, 10),
                Ui.dp(ctx, 20),
                0
            )
        }
        imgName = TextView(ctx).apply {
            // If no new image is picked, pendingImgBase64 stays null and the existing image is not
            // replaced.
            text = if (s?.imageUrl?.isNotBlank() == true) "  Image already set (new select korle replace hobe)" else "  No image selected (optional)"
            textSize = 12f; setTextColor(ctx.getColor(R.color.text_sub)); setPadding(
            Ui.dp(ctx, 6),
            Ui.dp(ctx, 10),
            0,
            0
        )
        }
        val pick = TextView(ctx).apply {
            text = "  Attach Image"; textSize = 13f; setTextColor(
            ctx.getColor(
                R.color.primary
            )
        );
            background = Ui.round(
                ctx,
                ctx.getColor(R.color.chip_bg),
                10
            ); gravity = Gravity.CENTER; setPadding(
            Ui.dp(
                ctx,
                12
            ), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 11)
        );
            setOnClickListener { pickImg.launch("image/*") }
        }
        val name = Ui.field(ctx, "Service name", s?.name ?: "");

        // Category spinner; position 0 is the placeholder entry
        val catNames = categories.map { it.name }.toMutableList();
        // Inserting the placeholder at index 0 shifts every real category by one position relative
        // to categories.
        catNames.add(0, "— Select category —")
        val spinner = Spinner(ctx)
        val spinAdapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, catNames)
        UiFix.dropDown(spinAdapter)
        spinner.adapter = spinAdapter
        spinner.setPopupBackgroundDrawable(UiFix.popupBg(ctx))
        spinner.background = Ui.round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1)

        if (s != null && !s.category.isNullOrBlank()) {
            val idx = catNames.indexOf(s.category);
            // indexOf gives -1 when the stored name is not in the list and 0 only for the
            // placeholder, so only a real match changes the selection.
            if (idx > 0) spinner.setSelection(idx)
        }

        val newCat = Ui.field(ctx, "Notun category name (optional)");
        val desc = Ui.field(ctx, "Short description", s?.description ?: "", multi = true);
        val details = Ui.field(ctx, "Full details (Learn more e dekhabe)", s?.details ?: "", multi = true)

        form.addView(Ui.text(ctx, if (s == null) "Add Service" else "Edit Service", 15f, ctx.getColor(R.color.text_main), true))
        form.addView(Ui.fieldLabel(ctx, "Name *"))
        form.addView(name)
        form.addView(Ui.fieldLabel(ctx, "Category"))

        val spinParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Ui.dp(ctx, 46)
        ).apply { setMargins(0, Ui.dp(ctx, 4), 0, 0) }
        form.addView(spinner, spinParams)

        form.addView(Ui.fieldLabel(ctx, "Or new category"))
        form.addView(newCat)
        form.addView(Ui.fieldLabel(ctx, "Description"))
        form.addView(desc)
        form.addView(Ui.fieldLabel(ctx, "Details"))
        form.addView(details)
        form.addView(Ui.fieldLabel(ctx, "Image"))
        form.addView(pick, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(0, Ui.dp(ctx, 4), 0, 0) })
        form.addView(imgName)

        val dlg = AlertDialog.Builder(ctx).setView(form)
            .setPositiveButton("SAVE", null)
            .setNegativeButton("Cancel", null)
            .create()

        dlg.show()
        // The click listener is replaced only after show(), because getButton returns null before
        // the dialog is shown. Setting it here also stops the SAVE button from closing the dialog
        // by itself, so a failed check or a failed request leaves the form open with its input
        // intact.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val n = name.text.toString().trim()
            // Names shorter than 3 characters after trimming are rejected and nothing is sent.
            if (n.length < 3) {
                Ui.toast(ctx, "Service name din."); return@setOnClickListener
            }
            val nc = newCat.text.toString().trim()
            val sp = spinner.selectedItemPosition
            // Position 0 is the placeholder, so spinner positions are one ahead of the categories
            // list. For example, position 2 maps to categories[1], and position 0 yields no
            // category.
            val chosen = if (sp > 0) categories[sp - 1] else null

            val fields = mutableMapOf(
                "name" to n,
                "description" to desc.text.toString().trim(),
                "details" to details.text.toString().trim()
            )
            // Category precedence: typed new name first, then spinner choice, then the service's
            // existing category name when editing. If none applies, no category key is sent at
            // all.
            if (nc.isNotBlank()) fields["new_category"] = nc
            else if (chosen != null) fields["category_id"] = chosen.id.toString()
            else if (s != null && !s.category.isNullOrBlank()) fields["category_name"] = s.category

            // New services are sent with action "add" and no id; edits use "update" plus the
            // service id.
            if (s == null) fields["action"] = "add" else {
                fields["action"] = "update"; fields["id"] = s.id.toString()
            }
            Api.admSaveService(
                fields,
                pendingImgBase64,
                pendingImgExt,
                object : Api.Cb<String> {
                    override fun onOk(v: String) {
                        // The dialog is dismissed only on success, then the list is reloaded so
                        // the new or changed card appears. On error it stays open behind the
                        // message.
                        if (!isAdded) return; dlg.dismiss(); Ui.toast(ctx, v); load()
                    }

                    override
    fun onErr(msg: String) {
                        if (isAdded) AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton(
                            "OK",
                            null
                        ).show()
                    }
                })
        }
    }
}
