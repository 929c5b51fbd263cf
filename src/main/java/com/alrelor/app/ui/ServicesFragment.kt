/*
 * Fetches medical services through `Api.getServices` and shows them on a pull-to-refresh scrolling
 * page, one section per category with a card for each service. `onCreateView` builds the view tree
 * and starts the first `load`. `load` shows a loader and, when the callback returns, either hands
 * the list to `render` or shows an error view whose retry calls `load` again. The fields `box` and
 * `swipe` are shared by all three methods, so `onCreateView` must run before any load. `render`
 * rebuilds the whole page each time it runs.
 */
package com.alrelor.app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.alrelor.app.Api
import com.alrelor.app.R
import com.alrelor.app.util.ImageLoader

/**
 * Medical services, loaded through the API and grouped by category.
 */
class ServicesFragment : Fragment() {

    /**
     * The one container that `load` and `render` clear and refill; as a `lateinit`, touching it
     * before `onCreateView` throws.
     */
    private lateinit var box: LinearLayout
    private lateinit var swipe: SwipeRefreshLayout
    private val items = mutableListOf<Api.Service>()

    /**
     * Nests the views as refresh layout, then scroll view, then `box`, and returns the refresh
     * layout as the root. The first `load` runs only after both `lateinit` fields are assigned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        swipe = SwipeRefreshLayout(ctx)
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg))
            // Stretches `box` to at least the visible height when its content is shorter than the
            // screen.
            isFillViewport = true
        }
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(box)
        swipe.addView(scroll)
        swipe.setColorSchemeColors(ctx.getColor(R.color.primary))
        // Pull-to-refresh goes through the same `load` path as the first display.
        swipe.setOnRefreshListener { load() }
        load()
        return swipe
    }

    /**
     * Replaces the page with a loader before the request starts. Both callbacks stop early when
     * the fragment is no longer added, because a late response would otherwise call
     * `requireContext`, which throws once the fragment is detached.
     */
    fun load() {
        box.removeAllViews(); box.addView(Ui.loaderView(requireContext()))
        Api.getServices(object : Api.Cb<List<Api.Service>> {
            override fun onOk(v: List<Api.Service>) { if (!isAdded) return; swipe.isRefreshing = false; render(v) }
            override fun onErr(msg: String) {
                if (!isAdded) return; swipe.isRefreshing = false
                val ctx = requireContext(); box.removeAllViews()
                box.addView(Ui.errorView(ctx, msg) { load() })
            }
        })
    }

    /**
     * Clears `box` and rebuilds everything from the header down, so repeated refreshes never stack
     * old content.
     */
    private fun render(all: List<Api.Service>) {
        val ctx = requireContext(); box.removeAllViews()

        // ---------------- Page Header ----------------
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(ctx, ctx.getColor(R.color.primary), 16)
            setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18))
            addView(Ui.text(ctx, "Medical Services", 19f, Color.WHITE, bold = true))
            addView(Ui.text(ctx, "Services confirmed by Acme Clinic. For availability, please contact us.", 12f, 0xFFD7E7F5.toInt()).apply {
                setPadding(0, Ui.dp(ctx, 4), 0, 0)
            })
        }
        box.addView(header, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 0, Ui.dp(ctx, 14))
        })
        // An empty list still gets the header, then the empty message, and returns before any
        // category work.
        if (all.isEmpty()) {
            box.addView(Ui.emptyView(ctx, "Kono service add kora hoyni. Admin panel theke add korun.")); return
        }

        // Group by category; blank categories fall under "General"
        val groups = all.groupBy { it.category.trim().ifBlank { "General" } }
        // `groupBy` keeps categories in first-seen order and services in list order. Trimming
        // merges "Lab " with "Lab", but case still matters, so "lab" stays a separate section.
        // `catIdx` counts finished sections to pick colours and the top margin.
        var catIdx = 0
        groups.forEach { (cat, list) ->
            // ---- Category header: accent icon badge + name + count pill ----
            val catRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            // Rotate a small palette per category.
            val accent = categoryColor(catIdx)
            // Uses the same index as `accent`, so the badge and the count pill share one palette
            // slot.
            val soft = categorySoft(catIdx)
            catRow.addView(Ui.iconBadge(ctx, R.drawable.ic_service, accent, soft, sizeDp = 34, iconDp = 17).frame, LinearLayout.LayoutParams(Ui.dp(ctx, 34), Ui.dp(ctx, 34)))
            catRow.addView(Ui.text(ctx, cat, 15.5f, ctx.getColor(R.color.text_main), bold = true).apply {
                setPadding(Ui.dp(ctx, 10), 0, 0, 0)
                // Zero width with weight 1 lets the name fill the leftover space, which pushes the
                // count pill to the far end.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            catRow.addView(Ui.softChip(ctx, list.size.toString(), accent, soft))
            box.addView(catRow, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The first section gets no top margin because the header above it already has
                // 14dp of bottom margin.
                setMargins(0, if (catIdx == 0) 0 else Ui.dp(ctx, 10), 0, Ui.dp(ctx, 8))
            })
            // ---- Service cards: image banner + name, description, expandable details ----
            list.forEach { s ->
                val card = Ui.card(ctx)
                // The 140dp image banner is added only when there is a URL, so cards without one
                // start at the name.
                if (s.imageUrl.isNotBlank()) {
                    card.addView(Ui.img(ctx, s.imageUrl, MATCH, 140, 12), LinearLayout.LayoutParams(MATCH, Ui.dp(ctx, 140)).apply {
                        setMargins(0, 0, 0, Ui.dp(ctx, 10))
                    })
                }
                card.addView(Ui.text(ctx, s.name, 14.5f, ctx.getColor(R.color.text_main), bold = true))
                if (s.description.isNotBlank()) card.addView(Ui.text(ctx, s.description, 12.5f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, Ui.dp(ctx, 4), 0, 0) })
                // "Learn more" expandable details (only when details are present)
                if (s.details.isNotBlank()) {
                    // Starts hidden and is shown by the "Learn more" toggle below.
                    val detail = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        visibility = android.view.View.GONE
                        background = Ui.round(ctx, 0xFFF7F8FA.toInt(), 10)
                        setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 10))
                        addView(Ui.text(ctx, s.details, 12.5f, 0xFF3C4043.toInt()))
                    }
                    card.addView(detail, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 10), 0, 0) })
                    val learn = Ui.text(ctx, "Learn more  ▾", 12.5f, ctx.getColor(R.color.primary), bold = true).apply {
                        setPadding(0, Ui.dp(ctx, 10), 0, 0)
                    }
                    learn.setOnClickListener {
                        // Open or closed is read from the panel's current visibility. No separate
                        // flag is kept, so each card toggles on its own.
                        val open = detail.visibility == android.view.View.VISIBLE
                        detail.visibility = if (open) android.view.View.GONE else android.view.View.VISIBLE
                        learn.text = if (open) "Learn more  ▾" else "Hide details  ▴"
                    }
                    card.addView(learn)
                }
                // Featured flag shown as a small chip on the service card
                if (s.isFeatured) {
                    val badge = Ui.softChip(ctx, "Popular", ctx.getColor(R.color.warning), 0xFFFDF1D8.toInt())
                    card.addView(badge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 10), 0, 0) })
                }
                box.addView(card, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 10)) })
            }
            // Advances after each section, so a sixth category (index 5) reuses the first colour
            // pair.
            catIdx++
        }
    }

    // A small rotating palette so each category section reads differently.
    private fun categoryColor(i: Int): Int = when (i % 5) {
        // The slot is the index modulo 5: index 7 gives 7 % 5 = 2, the third colour.
        0 -> 0xFF0B5FA5.toInt()
        1 -> 0xFF0E9F8A.toInt()
        2 -> 0xFF7B5EA7.toInt()
        3 -> 0xFF1A73E8.toInt()
        else -> 0xFFC2185B.toInt()
    }
    /**
     * Uses the same modulo as `categoryColor`, so each light tint stays paired with its accent.
     */
    private fun categorySoft(i: Int): Int = when (i % 5) {
        0 -> 0xFFE3EDF8.toInt()
        1 -> 0xFFDFF3F0.toInt()
        2 -> 0xFFEEE8F6.toInt()
        3 -> 0xFFE5EFFB.toInt()
        else -> 0xFFF9E4EC.toInt()
    }
}

/**
 * File-level shorthand for match-parent sizing in the layout params above.
 */
private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
