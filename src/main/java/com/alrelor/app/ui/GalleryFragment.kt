/*
 * Shows a pull-to-refresh, two-column grid of gallery photos, and opens a larger view in a dialog
 * when a photo is tapped. onCreateView builds a header above a SwipeRefreshLayout that wraps a
 * scrolling vertical box, then calls load. load puts a loader in the box and asks Api.getGallery;
 * its callback either hands the list to render or shows an error view with a retry. render filters
 * the list, stores it in items and lays it out in rows of cell views. The box and swipe fields are
 * set in onCreateView and must exist before load or render runs.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.R
import com.alrelor.app.ui.Ui.dp
import com.alrelor.app.ui.Ui.dpF
import com.alrelor.app.ui.Ui.emptyView
import com.alrelor.app.ui.Ui.errorView
import com.alrelor.app.ui.Ui.img
import com.alrelor.app.ui.Ui.loaderView
import com.alrelor.app.ui.Ui.round
import com.alrelor.app.ui.Ui.subHeader
import com.alrelor.app.ui.Ui.text
import com.alrelor.app.util.ImageLoader

class GalleryFragment : Fragment() {

    /**
     * Holds whichever of the loader, error, empty or grid views is shown; each state clears it
     * first.
     */
    private lateinit var box: LinearLayout
    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Filtered gallery list, replaced on each render.
     */
    private var items: List<Api.GalleryItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        swipe = SwipeRefreshLayout(ctx)
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 24)) }
        scroll.addView(box)
        swipe.addView(scroll)
        swipe.setColorSchemeColors(ctx.getColor(R.color.primary))
        // A pull runs load again, which clears the grid and shows the loader; the spinner is
        // turned off only in the Api callback.
        swipe.setOnRefreshListener { load() }

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The header's action asks the host activity to open tab 4, and does nothing if the host
        // is not a MainActivity.
        root.addView(subHeader(ctx, "Photo Gallery") { (activity as? MainActivity)?.openTab(4) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 4)) })
        // Height 0 with weight 1 lets the refresh area take all the space below the header.
        root.addView(swipe, LinearLayout.LayoutParams(MATCH, 0, 1f))
        load()
        return root
    }

    fun load() {
        box.removeAllViews(); box.addView(loaderView(requireContext()))
        Api.getGallery(object : Api.Cb<List<Api.GalleryItem>> {
            override fun onOk(v: List<Api.GalleryItem>) {
                // The reply can arrive after the fragment is detached; the isAdded check stops
                // requireContext from throwing and keeps views that are no longer shown from being
                // touched.
                if (!isAdded) return; swipe.isRefreshing = false; render(v) }
            override fun onErr(msg: String) {
                if (!isAdded) return; swipe.isRefreshing = false; box.removeAllViews()
                box.addView(errorView(requireContext(), msg) { load() }) }
        })
    }

    private fun render(list: List<Api.GalleryItem>) {
        val ctx = requireContext(); box.removeAllViews()
        // Videos and items with a blank thumbnail are dropped, so a list that holds only videos
        // ends in the empty view.
        items = list.filter { it.type != "video" && it.thumbUrl.isNotBlank() }
        if (items.isEmpty()) { box.addView(emptyView(ctx, "Gallery khali ache. Admin panel theke photo add korun.")); return }

        // 2-column grid
        var i = 0
        // Each pass builds one row from items i and i+1 with equal weights. With 5 items, rows
        // start at i = 0, 2 and 4, and the last row pairs item 4 with an empty View so that it
        // keeps half the width.
        while (i < items.size) {
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // Only the left cell gets an 8dp right margin, which makes the gap between the
            // columns.
            row.addView(cell(items[i]), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(0, 0, dp(ctx,8), dp(ctx,8)) })
            if (i + 1 < items.size) row.addView(cell(items[i + 1]), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(0,0,0,dp(ctx,8)) })
            else row.addView(View(ctx), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            box.addView(row, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT))
            i += 2
        }
    }

    private fun cell(g: Api.GalleryItem): LinearLayout {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; background = round(ctx, Color.WHITE, 12); elevation = dpF(ctx, 1.5f)
            setPadding(dp(ctx, 6), dp(ctx, 6), dp(ctx, 6), dp(ctx, 8))
            addView(img(ctx, g.thumbUrl, 0, 0, 9), LinearLayout.LayoutParams(MATCH, dp(ctx, 118)))
            if (g.title.isNotBlank()) addView(text(ctx, g.title, 11.5f, ctx.getColor(R.color.text_main), true).apply { maxLines = 1; setPadding(dp(ctx, 2), dp(ctx, 6), 0, 0) })
            // A tap opens a dialog that loads mediaUrl rather than thumbUrl, fitted on a black
            // background, with the item's title and a Close button.
            setOnClickListener {
                AlertDialog.Builder(ctx).apply {
                    val iv = img(ctx, g.mediaUrl, 0, 0, 6).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.BLACK)
                        setPadding(dp(ctx, 6), dp(ctx, 20), dp(ctx, 6), dp(ctx, 20))
                    }
                    val viewer = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
                        addView(iv, LinearLayout.LayoutParams(MATCH, dp(ctx, 430)))
                    }
                    setView(viewer); setTitle(g.title); setPositiveButton("Close", null); show()
                }
            }
        }
    }
}

/**
 * Short name for MATCH_PARENT, private to this file so the copies in other files do not clash.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
