package com.alrelor.app.ui

import android.app.AlertDialog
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
import com.alrelor.app.R

/*
 * Declares only a file-private MATCH constant, the MATCH_PARENT layout value.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class AdminNoticesFragment : Fragment() {

    private lateinit var imgName: TextView
    private lateinit var list: LinearLayout
    private var pendingImgBase64: String? = null
    private var pendingImgExt    = "jpg"

    private val pickImg = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // The picker result can come back after the fragment is detached, when requireContext()
        // would throw.
        if (!isAdded) return@registerForActivityResult
        val ctx = requireContext()
        val (b64, ext) = Ui.imageToBase64(ctx, uri)
        if (b64 != null) {
            pendingImgBase64 = b64
            pendingImgExt    = ext
            imgName.text = "Image selected (${ext.uppercase()})"
            imgName.setTextColor(requireContext().getColor(R.color.success))
        } else Ui.toast(ctx, "Image read kora gelo na.")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg))
            isFillViewport = true
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx,12), Ui.dp(ctx,12), Ui.dp(ctx,12), Ui.dp(ctx,24))
        }
        scroll.addView(root)

        // If the activity is not a MainActivity, the safe cast gives null and the back action does
        // nothing.
        root.addView(Ui.subHeader(ctx, "Notices") { (activity as? MainActivity)?.openFragment(AdminFragment()) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0,0,0,Ui.dp(ctx,12)) })

        root.addView(Ui.btnPrimary(ctx, "+  Add New Notice").apply {
            setOnClickListener { showAdd() }
            layoutParams = LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0,0,0,Ui.dp(ctx,12)) }
        })

        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        load()
        return scroll
    }

    fun load() {
        val ctx = requireContext()
        // The loader replaces the old rows until render() or the error view clears the list again.
        list.removeAllViews()
        list.addView(Ui.loaderView(ctx))
        Api.admNotices(object : Api.Cb<List<Api.AdmNotice>> {
            override fun onOk(v: List<Api.AdmNotice>) {
                // The request can finish after the fragment is removed, so the result is dropped
                // in that case.
                if (!isAdded) return
                render(v)
            }
            override fun onErr(msg: String) {
                if (!isAdded) return
                list.removeAllViews()
                list.addView(Ui.errorView(ctx, msg) { load() })
            }
        })
    }

    private fun render(items: List<Api.AdmNotice>) {
        val ctx = requireContext()
        list.removeAllViews()
        if (items.isEmpty()) {
            list.addView(Ui.emptyView(ctx, "Kono notice nei. Add korun."))
            return
        }
        for (n in items) {
            val card = Ui.card(ctx)
            val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // A width of 0 with weight 1 lets the title take the free space, which keeps the chip
            // at the right edge.
            top.addView(Ui.text(ctx, n.title, 14f, ctx.getColor(R.color.text_main), true).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
            top.addView(Ui.softChip(ctx, if (n.isActive) "ACTIVE" else "OFF",
                ctx.getColor(if (n.isActive) R.color.success else R.color.danger),
                ctx.getColor(if (n.isActive) R.color.success_soft else R.color.danger_soft)))
            card.addView(top)
            if (n.content.isNotBlank()) card.addView(Ui.text(ctx, n.content, 12f, ctx.getColor(R.color.text_sub)).apply { setPadding(0,Ui.dp(ctx,6),0,0); maxLines=2 })
            // Images are shown only when mediaType is exactly "image". Other media is not
            // previewed.
            if (n.mediaUrl.isNotBlank() && n.mediaType == "image")
                card.addView(Ui.img(ctx, n.mediaUrl, MATCH, 100, 10).apply {
                    layoutParams = LinearLayout.LayoutParams(MATCH, Ui.dp(ctx,100)).apply { setMargins(0,Ui.dp(ctx,10),0,0) }
                })
            card.addView(Ui.text(ctx, Ui.dateFmt(n.createdAt), 10.5f, ctx.getColor(R.color.text_hint)).apply { setPadding(0,Ui.dp(ctx,8),0,0) })

            val actRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            actRow.addView(Ui.btnSmall(ctx, if (n.isActive) "Turn OFF" else "Turn ON",
                ctx.getColor(if (n.isActive) R.color.warning else R.color.success),
                ctx.getColor(if (n.isActive) R.color.warning_soft else R.color.success_soft)).apply {
                setOnClickListener {
                    // Sends the opposite of the state shown on this card, then reloads from the
                    // server instead of updating the card in place.
                    Api.admToggleNotice(n.id, !n.isActive, object : Api.Cb<String> {
                        override fun onOk(v: String) { if (!isAdded) return; Ui.toast(ctx, v); load() }
                        override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK",null).show() }
                    })
                }
            })
            val delBtn = Ui.btnSmall(ctx, "Delete", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft))
            delBtn.setOnClickListener {
                Ui.confirm(ctx, "Delete notice?", n.title, "Delete") {
                    Api.admDeleteNotice(n.id, object : Api.Cb<String> {
                        override fun onOk(v: String) { if (!isAdded) return; Ui.toast(ctx, v); load() }
                        override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK",null).show() }
                    })
                }
            }
            actRow.addView(delBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = Ui.dp(ctx,8) })
            card.addView(actRow, LinearLayout.LayoutParams(MATCH,ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0,Ui.dp(ctx,12),0,0) })
            list.addView(card, LinearLayout.LayoutParams(MATCH,ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0,0,0,Ui.dp(ctx,12)) })
        }
    }

    private fun showAdd() {
        val ctx = requireContext()
        // Clears any image left from an earlier dialog so it is not sent with this notice.
        // pendingImgExt keeps its old value, but it only matters when a base64 image is set, and
        // every successful pick sets both.
        pendingImgBase64 = null

        val form = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx,20),Ui.dp(ctx,10),Ui.dp(ctx,20),0) }

        val etTitle   = Ui.field(ctx, "Notice title")
        val etContent = Ui.field(ctx, "Notice content / details", multi = true)
        val etLink    = Ui.field(ctx, "External link (optional)")
        // A new label is made for each dialog, and pickImg writes to whichever one is current. The
        // picker can only be launched from this dialog, so the lateinit is set before the result
        // arrives.
        imgName = TextView(ctx).apply { text = "  No image selected (max 2 MB)"; textSize = 12f; setTextColor(ctx.getColor(R.color.text_sub)); setPadding(Ui.dp(ctx,6),Ui.dp(ctx,10),0,0) }

        val pickBtn = TextView(ctx).apply {
            text = "  Attach Photo"
            textSize = 13f
            setTextColor(ctx.getColor(R.color.primary))
            background = Ui.round(ctx, ctx.getColor(R.color.chip_bg), 10)
            gravity = Gravity.CENTER
            setPadding(Ui.dp(ctx,12),Ui.dp(ctx,11),Ui.dp(ctx,12),Ui.dp(ctx,11))
            setOnClickListener { pickImg.launch("image/*") }
        }

        form.addView(Ui.fieldLabel(ctx, "Title *"))
        form.addView(etTitle)
        form.addView(Ui.fieldLabel(ctx, "Content"))
        form.addView(etContent)
        form.addView(Ui.fieldLabel(ctx, "Link"))
        form.addView(etLink)
        form.addView(Ui.fieldLabel(ctx, "Photo"))
        form.addView(pickBtn, LinearLayout.LayoutParams(MATCH,ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0,Ui.dp(ctx,4),0,0) })
        form.addView(imgName)

        val dlg = AlertDialog.Builder(ctx).setTitle("Add Notice").setView(form)
            .setPositiveButton("PUBLISH", null)
            .setNegativeButton("Cancel", null)
            .create()
        dlg.show()

        // Set after show() because getButton() returns null before then. Passing null to
        // setPositiveButton and attaching the listener here stops the dialog closing on its own,
        // so a failed check leaves the form open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val title   = etTitle.text.toString().trim()
            val content = etContent.text.toString().trim()
            val link    = etLink.text.toString().trim()
            // The length check runs after trimming, so "  ab " is rejected.
            if (title.length < 3)  { Ui.toast(ctx, "Title din."); return@setOnClickListener }
            // At least one of content or link is required. An image on its own is not enough.
            if (content.isBlank() && link.isBlank()) { Ui.toast(ctx, "Content ba link din."); return@setOnClickListener }
            Api.admAddNotice(title, content, link, pendingImgBase64, pendingImgExt, object : Api.Cb<String> {
                // The dialog closes only on success, so on error the typed fields stay in place
                // for a retry.
                override fun onOk(v: String) { if (!isAdded) return; dlg.dismiss(); Ui.toast(ctx, v); load() }
                override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK",null).show() }
            })
        }
    }
}
