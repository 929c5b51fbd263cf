/*
 * Builds the home screen entirely in code: a pull-to-refresh layout wraps a scroll view whose
 * single vertical LinearLayout, box, holds everything shown. load() clears box, draws the header
 * of quick-action tiles, then asks Api.getFeed for items. On success render appends a heading and
 * one card per item, picking a body builder by the item's type string. On failure box is cleared
 * again and rebuilt as header plus an error view whose retry calls load(). Because every rebuild
 * starts from removeAllViews, box is the only shared state, and onCreateView must assign box and
 * swipe before the first load.
 */
package com.alrelor.app.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R
import com.alrelor.app.util.ImageLoader

/** Home — top section with quick actions (career, doctors, booking status, call) +
 *  unified feed of recent updates. Header and feed share one ScrollView inside a
 *  pull-to-refresh layout. */
class HomeFragment : Fragment() {

    /**
     * Receives the header and every feed view; it is emptied at the start of each load and again
     * on error, so nothing added here outlives the next reload.
     */
    private lateinit var box: LinearLayout
    /**
     * Assigned in onCreateView before load runs; both API callbacks turn its spinner off, so a
     * pull always ends with the indicator hidden once the latest load's reply arrives.
     */
    private lateinit var swipe: SwipeRefreshLayout
    /** Counts loads, so a reply to an earlier pull that arrives after a newer one began is dropped. */
    private var loads = 0

    /**
     * Nests swipe → scroll → box and returns swipe as the fragment root; load() is called here, so
     * the first fetch starts before the view is attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        swipe = SwipeRefreshLayout(ctx)
        val scroll = ScrollView(ctx).apply {
            // isFillViewport stretches box to at least the scroll view's height, so a short feed,
            // such as the empty message, still fills the screen and the pull gesture works
            // anywhere.
            setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true
        }
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(box)
        swipe.addView(scroll)
        swipe.setColorSchemeColors(ctx.getColor(R.color.primary))
        // A pull reloads everything, header included; the gesture's spinner stays visible until
        // one of the callbacks in load sets isRefreshing to false.
        swipe.setOnRefreshListener { load() }
        load()
        return swipe
    }

    /**
     * The header is drawn synchronously before the fetch, so quick actions are usable while the
     * request is pending or after it fails; the feed arrives later through the callback.
     */
    fun load() {
        val n = ++loads
        box.removeAllViews()
        renderHeader()       // always available — works even if feed below fails
        val ctx = requireContext()
        val loader = Ui.loaderView(ctx)

        Api.getFeed(object : Api.Cb<List<Api.FeedItem>> {
            override fun onOk(v: List<Api.FeedItem>) {
                // The reply can come after the fragment is detached; without this check
                // requireContext inside render would throw.
                if (!isAdded || n != loads) return
                swipe.isRefreshing = false
                // render only appends below the header already in box; it does not clear it first.
                render(v)
            }
            override fun onErr(msg: String) {
                if (!isAdded || n != loads) return
                // Clearing and redrawing the header leaves exactly two children, header then error
                // view, whatever was in box before.
                swipe.isRefreshing = false; box.removeAllViews(); renderHeader()
                val c = requireContext()
                // Retry goes through load, so it clears box and redraws the header rather than
                // appending a second one.
                box.addView(Ui.errorView(c, msg) { load() })   // retry → full reload
            }
        })
    }

    private fun renderHeader() {
        val ctx = requireContext()

        // Builds one quick-action tile (round bubble, icon badge, label) and appends it to row;
        // onClick runs when the tile is tapped.
        fun act(
            ctx: Context, row: LinearLayout, iconRes: Int, label: String,
            accent: Int, bubble: Int, onClick: () -> Unit
        ) {
            val tile = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                background = Ui.round(ctx, bubble, 14)
                setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 10), Ui.dp(ctx, 2), Ui.dp(ctx, 10))
                isClickable = true
                setOnClickListener { onClick() }
            }
            val badge = Ui.iconBadge(ctx, iconRes, accent, Color.WHITE, 34, 17)
            tile.addView(badge.frame, LinearLayout.LayoutParams(Ui.dp(ctx, 34), Ui.dp(ctx, 34)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            tile.addView(
                Ui.text(ctx, label, 9.5f, accent, true).apply {
                    gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 5), 0, 0)
                }
            )
            // Width 0 with weight 1f splits the row equally: with the four tiles added below, each
            // gets a quarter of the width, less 4dp margin on each side.
            row.addView(
                tile, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(Ui.dp(ctx, 4), Ui.dp(ctx, 12), Ui.dp(ctx, 4), 0)
                }
            )
        }

        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(ctx, ctx.getColor(R.color.primary), 18)
            setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 16))
        }
        // Prefs.getAppName() is read on every header render, so a changed name appears after the next
        // reload.
        header.addView(Ui.text(ctx, "Welcome to ${Prefs.getAppName()}", 18f, Color.WHITE, true))
        header.addView(Ui.text(
            ctx, "Hospital · Nursing Home — quality healthcare for your family", 12f, 0xFFD7E7F5.toInt()
        ).apply { setPadding(0, Ui.dp(ctx, 4), 0, 0) })

        val tiles = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        // Tab indices passed to openTab must match MainActivity's tab order; if the host activity
        // is not a MainActivity, the safe cast yields null and the tap does nothing.
        act(ctx, tiles, R.drawable.ic_career, "Career",
            ctx.getColor(R.color.primary), 0xCCFFFFFF.toInt()) { (activity as? MainActivity)?.openTab(6) }
        act(ctx, tiles, R.drawable.ic_doctor, "Doctors",
            ctx.getColor(R.color.accent), 0xCCFFFFFF.toInt()) { (activity as? MainActivity)?.openTab(1) }
        act(ctx, tiles, R.drawable.ic_search, "Status",
            ctx.getColor(R.color.warning), 0xCCFFFFFF.toInt()) { StatusDialog.showBooking(requireActivity()) }
        act(ctx, tiles, R.drawable.ic_call, "Call",
            ctx.getColor(R.color.success), 0xCCFFFFFF.toInt()) {
            // The phone is read at tap time rather than at render, so a later change to
            // Prefs.getSitePhone() is picked up; a blank number falls back to openTab(4) instead of
            // dialling.
            val ph = Prefs.getSitePhone()
            if (ph.isNotBlank()) Ui.callIntent(requireContext(), ph) else (activity as? MainActivity)?.openTab(4)
        }
        header.addView(tiles)
        box.addView(
            header,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, Ui.dp(ctx, 14)) }
        )
    }

    /**
     * Appends a heading row, then either the empty message or one clickable card per item, in list
     * order.
     */
    private fun render(items: List<Api.FeedItem>) {
        val ctx = requireContext()

        val head = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        // Width 0 with weight 1 lets the title take the spare space and pushes the refresh hint to
        // the right edge.
        head.addView(
            Ui.text(ctx, "Recent Updates", 16f, ctx.getColor(R.color.text_main), true),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        head.addView(
            Ui.text(ctx, "swipe down to refresh", 10.5f, ctx.getColor(R.color.text_hint))
        )
        box.addView(
            head,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(Ui.dp(ctx, 2), 0, Ui.dp(ctx, 2), Ui.dp(ctx, 10)) }
        )

        // With no items the heading still shows, followed by the empty view; returning here skips
        // the card loop.
        if (items.isEmpty()) {
            box.addView(Ui.emptyView(ctx, "Ekhono kono update nei. Notice/Doctor/Service add korlei ekhane dekhabe."))
            return
        }

        items.forEach { item ->
            // Each feed item is one merged card: header + kind body + footer.
            val card = Ui.card(ctx)

            // ── header: themed icon + page name + time + type chip ──
            val header = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            // Icon, colours and chip label all come from DetailDialog keyed by item.type, so the
            // header styling follows the same type string that picks the body below.
            header.addView(
                Ui.iconBadge(
                    ctx, DetailDialog.typeIcon(item.type), DetailDialog.typeColor(ctx, item.type),
                    DetailDialog.typeSoft(item.type), 40, 20
                ).frame,
                LinearLayout.LayoutParams(Ui.dp(ctx, 40), Ui.dp(ctx, 40))
            )
            val who = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(Ui.dp(ctx, 10), 0, 0, 0)
            }
            // The name line shows the app name for every item, not anything taken from the item;
            // the line below shows its relative creation time.
            who.addView(Ui.text(ctx, Prefs.getAppName(), 13.5f, ctx.getColor(R.color.text_main), true))
            who.addView(Ui.text(ctx, Ui.timeAgo(item.createdAt), 11f, ctx.getColor(R.color.text_sub)))
            // Weight 1 lets this column absorb the free width so the type chip sits flush right.
            header.addView(who, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            header.addView(
                Ui.softChip(
                    ctx, DetailDialog.typeLabel(item.type), DetailDialog.typeColor(ctx, item.type),
                    DetailDialog.typeSoft(item.type)
                )
            )
            // After this header, a body builder is chosen by exact, case-sensitive match on
            // item.type; any other value, including an empty one, falls through to simpleBody.
            card.addView(
                header,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, Ui.dp(ctx, 10)) }
            )

            // ── kind-specific body ──
            when (item.type) {
                "notice" -> noticeBody(card, item)
                "doctor" -> doctorBody(card, item)
                "service" -> serviceBody(card, item)
                "gallery" -> galleryBody(card, item)
                "job" -> jobBody(card, item)
                else -> simpleBody(card, item)
            }

            // ── footer: tap hint ──
            val foot = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            foot.addView(
                Ui.text(
                    ctx, "Tap to view details", 11.5f, ctx.getColor(R.color.primary), true
                )
            )
            // Passes a transparent soft colour for the badge, unlike the typed badges above, which take
            // theirs from DetailDialog.
            foot.addView(Ui.iconBadge(ctx, R.drawable.ic_chevron_right, ctx.getColor(R.color.primary), Color.TRANSPARENT, 18, 10).frame)
            card.addView(
                foot,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, Ui.dp(ctx, 10), 0, 0) }
            )

            // Tapping anywhere on the card opens the detail view through MainActivity; with any
            // other host activity the tap does nothing.
            card.setOnClickListener { (activity as? MainActivity)?.openFeedDetail(item) }
            card.isClickable = true
            // The ripple is set as the foreground so touch feedback draws over the card's children
            // instead of being hidden behind them.
            card.foreground = Ui.ripple(ctx)

            box.addView(
                card,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) }
            )
        }
    }

    // ── per-type bodies (add into the shared card) ──

    private fun bodyTitle(card: LinearLayout, title: String) {
        val ctx = requireContext()
        // Blank titles add no view, so no empty gap appears above the body text.
        if (title.isNotBlank()) card.addView(Ui.text(ctx, title, 15.5f, ctx.getColor(R.color.text_main), true))
    }

    /**
     * maxLines caps the preview: 4 by default, 3 for doctor, service and job, 2 for gallery; blank
     * text adds nothing.
     */
    private fun bodyText(card: LinearLayout, txt: String, maxLines: Int = 4) {
        val ctx = requireContext()
        if (txt.isBlank()) return
        card.addView(Ui.text(ctx, txt, 13.5f, 0xFF3C4043.toInt()).apply {
            setPadding(0, Ui.dp(ctx, 5), 0, 0); this.maxLines = maxLines
        })
    }

    private fun bodyImage(card: LinearLayout, url: String) {
        val ctx = requireContext()
        if (url.isBlank()) return
        // The image slot is a fixed 180dp tall at full width, regardless of the image's own
        // proportions.
        card.addView(
            Ui.img(ctx, url, LinearLayout.LayoutParams.MATCH_PARENT, 0, 12),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 180)).apply {
                setMargins(0, Ui.dp(ctx, 10), 0, 0)
            }
        )
    }

    /**
     * Title, text, image: the same order and limits as simpleBody.
     */
    private fun noticeBody(card: LinearLayout, item: Api.FeedItem) {
        bodyTitle(card, item.title)
        bodyText(card, item.text)
        bodyImage(card, item.imageUrl)
    }

    /**
     * Adds no image even when imageUrl is set; the optional subtitle uses the accent colour.
     */
    private fun doctorBody(card: LinearLayout, item: Api.FeedItem) {
        val ctx = requireContext()
        bodyTitle(card, item.title)
        if (item.subtitle.isNotBlank()) {
            card.addView(Ui.text(ctx, item.subtitle, 12.5f, ctx.getColor(R.color.accent), true).apply {
                setPadding(0, Ui.dp(ctx, 3), 0, 0)
            })
        }
        bodyText(card, item.text, 3)
    }

    /**
     * Like doctorBody but with a purple, slightly smaller subtitle and an image after the text.
     */
    private fun serviceBody(card: LinearLayout, item: Api.FeedItem) {
        val ctx = requireContext()
        bodyTitle(card, item.title)
        if (item.subtitle.isNotBlank()) {
            card.addView(Ui.text(ctx, item.subtitle, 12f, ctx.getColor(R.color.purple), true).apply {
                setPadding(0, Ui.dp(ctx, 3), 0, 0)
            })
        }
        bodyText(card, item.text, 3)
        bodyImage(card, item.imageUrl)
    }

    /**
     * Puts the image before the text and limits the caption to 2 lines.
     */
    private fun galleryBody(card: LinearLayout, item: Api.FeedItem) {
        bodyTitle(card, item.title)
        bodyImage(card, item.imageUrl)
        bodyText(card, item.text, 2)
    }

    /**
     * Same layout as doctorBody, with the subtitle in the success colour.
     */
    private fun jobBody(card: LinearLayout, item: Api.FeedItem) {
        val ctx = requireContext()
        bodyTitle(card, item.title)
        if (item.subtitle.isNotBlank()) {
            card.addView(Ui.text(ctx, item.subtitle, 12.5f, ctx.getColor(R.color.success), true).apply {
                setPadding(0, Ui.dp(ctx, 3), 0, 0)
            })
        }
        bodyText(card, item.text, 3)
    }

    /**
     * Fallback for unrecognised types.
     */
    private fun simpleBody(card: LinearLayout, item: Api.FeedItem) {
        bodyTitle(card, item.title)
        bodyText(card, item.text)
        bodyImage(card, item.imageUrl)
    }
}

/**
 * File-private short name for MATCH_PARENT, used only within this file.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
