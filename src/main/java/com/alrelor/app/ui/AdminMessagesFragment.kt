/*
 * Shows admin messages as cards in a scrolling column. onCreateView builds the frame and a holder
 * layout, then load fetches messages through Api and passes them to render, which rebuilds the
 * holder. Every path clears the holder first, so it shows one state at a time: loader, error with
 * retry, empty text, or the cards. Marking a message read calls Api and then reloads the whole
 * list, so a card's unread state is redrawn only from fresh server data. Callbacks check isAdded
 * first, so views are not touched once the fragment has left its activity.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.R

/**
 * Short name for LayoutParams.MATCH_PARENT.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class AdminMessagesFragment : Fragment() {
    /**
     * Holds the loader, error, empty or card views; it is assigned in onCreateView, so load must
     * not run before that.
     */
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = ScrollView(ctx).apply {
            // isFillViewport stretches the body to the screen height, so short content such as the
            // loader still fills the background.
            setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true
        }
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        root.addView(body)
        // The header's back action opens AdminFragment; it does nothing when the host activity is
        // not a MainActivity.
        val hero = Ui.subHeader(ctx, "Messages") {
            (activity as? MainActivity)?.openFragment(AdminFragment())
        }
        body.addView(hero, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx,12)) })
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        load()
        return root
    }

    /**
     * Also called by MarkReadCallback after a successful mark-read.
     */
    internal fun load() {
        val ctx = requireContext(); list.removeAllViews(); list.addView(Ui.loaderView(ctx))
        Api.admMessages(object : Api.Cb<List<Api.AdmMessage>> {
            // Results that arrive after the fragment is detached are dropped here, because
            // requireContext in render would throw.
            override fun onOk(v: List<Api.AdmMessage>) { if (!isAdded) return; render(v) }
            override fun onErr(msg: String) { if (!isAdded) return
                // Retry from the error view calls load again, which clears the error and shows the
                // loader.
                list.removeAllViews(); list.addView(Ui.errorView(ctx, msg) { load() }) }
        })
    }

    private fun render(items: List<Api.AdmMessage>) {
        val ctx = requireContext(); list.removeAllViews()
        if (items.isEmpty()) { list.addView(Ui.emptyView(ctx, "Kono message nei.")); return }
        items.forEach { m ->
            val card = Ui.card(ctx)
            val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
            // The dot uses the line colour only when status is exactly "read" and the info colour
            // for any other value, unknown ones included.
            val dot = View(ctx).apply { background = Ui.circle(ctx, ctx.getColor(if (m.status == "read") R.color.line else R.color.info)) }
            head.addView(dot, LinearLayout.LayoutParams(Ui.dp(ctx,9), Ui.dp(ctx,9)))
            head.addView(Ui.text(ctx, m.name, 14f, ctx.getColor(R.color.text_main), true).apply {
                // Width 0 with weight 1 lets the name take all the space left of the optional call
                // badge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = Ui.dp(ctx, 10) }
            })
            if (m.phone.isNotBlank()) {
                val call = Ui.iconBadge(ctx, R.drawable.ic_call, ctx.getColor(R.color.success),
                    ctx.getColor(R.color.success_soft), 32, 15)
                // The context is fetched at tap time rather than reusing the captured ctx.
                call.frame.setOnClickListener { Ui.callIntent(requireContext(), m.phone) }
                head.addView(call.frame)
            }
            card.addView(head)
            if (m.subject.isNotBlank()) {
                card.addView(Ui.text(ctx, m.subject, 12.5f, ctx.getColor(R.color.primary), true).apply {
                    setPadding(0, Ui.dp(ctx, 8), 0, 0)
                })
            }
            if (m.message.isNotBlank()) {
                card.addView(Ui.text(ctx, m.message, 12.5f, ctx.getColor(R.color.text_sub)).apply {
                    setPadding(0, Ui.dp(ctx, 4), 0, 0); maxLines = 3
                })
            }
            card.addView(Ui.text(ctx,
                (if (m.email.isNotBlank()) m.email + "  ·  " else "") + Ui.dateFmt(m.createdAt),
                10.5f, ctx.getColor(R.color.text_hint)).apply { setPadding(0, Ui.dp(ctx, 8), 0, 0) })

            // The button shows for any status other than "read". On success, the toast shows the
            // server's reply string and load rebuilds every card, so the button goes away only
            // when the server now reports "read".
            if (m.status != "read") {
                val read = Ui.btnSmall(ctx, "Mark as read", ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft))
                read.setOnClickListener {
                    Api.admMarkMessageRead(m.id, object : Api.Cb<String> {
                        override fun onOk(v: String) { if (!isAdded) return
                            Ui.toast(ctx, v); load() }
                        override fun onErr(msg: String) { if (!isAdded) return
                            AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
                    })
                }
                card.addView(read, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx,10), 0, 0) })
            }
            // The preview caps the message at three lines, so tapping the card shows the full
            // text; subject, phone and email are added only when they are non-blank.
            card.setOnClickListener {
                AlertDialog.Builder(ctx).setTitle("Message from ${m.name}")
                    .setMessage((if (m.subject.isNotBlank()) m.subject + "\n\n" else "") + m.message +
                        (if (m.phone.isNotBlank()) "\n\nPhone: ${m.phone}" else "") +
                        (if (m.email.isNotBlank()) "\nEmail: ${m.email}" else ""))
                    .setPositiveButton("Close", null).show()
            }
            list.addView(card, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) })
        }
    }
}
