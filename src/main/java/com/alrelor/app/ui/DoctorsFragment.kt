/*
 * Lists doctors fetched from Api as cards inside a pull-to-refresh scroll. onCreateView builds the
 * SwipeRefreshLayout, ScrollView and box chain and starts the first load. load puts a loader in
 * box and asks Api for doctors, and its callback either renders cards or shows an error view whose
 * retry calls load again. Every load, error and render clears box first, so box holds one state at
 * a time: loader, error, empty message or the list. Each card's button switches MainActivity to
 * tab 3.
 */
package com.alrelor.app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.R

/**
 * Doctors list, loaded through the API; each card's Book button opens the Booking tab.
 */
class DoctorsFragment : Fragment() {

    /**
     * Both are set in onCreateView before the first load, and load and render use them, so calling
     * load before onCreateView throws because they are unset.
     */
    private lateinit var box: LinearLayout
    private lateinit var swipe: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        swipe = SwipeRefreshLayout(ctx)
        // isFillViewport stretches box to the viewport height even when it holds only the loader
        // or a short message.
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(box)
        swipe.addView(scroll)
        swipe.setColorSchemeColors(ctx.getColor(R.color.primary))
        // A pull runs load again, and both callbacks turn isRefreshing off once the reply arrives.
        swipe.setOnRefreshListener { load() }
        // The first load starts while the view is built, and the swipe layout returned here
        // becomes the fragment's view.
        load()
        return swipe
    }

    fun load() {
        // Clearing first means a refresh replaces the current cards with the loader until the
        // reply comes.
        box.removeAllViews(); box.addView(Ui.loaderView(requireContext()))
        Api.getDoctors(object : Api.Cb<List<Api.Doctor>> {
            // The reply can come after the fragment is detached, so it returns early then.
            override fun onOk(v: List<Api.Doctor>) { if (!isAdded) return; swipe.isRefreshing = false; render(v) }
            override fun onErr(msg: String) {
                if (!isAdded) return; swipe.isRefreshing = false
                // The retry action calls load again, which swaps the error view for the loader.
                box.removeAllViews(); box.addView(Ui.errorView(requireContext(), msg) { load() })
            }
        })
    }

    private fun render(all: List<Api.Doctor>) {
        // render is reached only from onOk after its isAdded check, so requireContext has a
        // context here.
        val ctx = requireContext(); box.removeAllViews()

        // ---------------- Page Header ----------------
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(ctx, ctx.getColor(R.color.primary), 16)
            setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18), Ui.dp(ctx, 18))
            addView(Ui.text(ctx, "Our Doctors", 19f, Color.WHITE, bold = true))
            addView(Ui.text(ctx, "Specialist doctors, their days and timings. Tap Book to fix an appointment.", 12f, 0xFFD7E7F5.toInt()).apply {
                setPadding(0, Ui.dp(ctx, 4), 0, 0)
            })
        }
        box.addView(header, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, 0, Ui.dp(ctx, 14))
        })
        // With no doctors, the header stays and one empty message follows it. The early return
        // skips the card loop.
        if (all.isEmpty()) {
            box.addView(Ui.emptyView(ctx, "Kono doctor add kora hoyni. Admin panel theke add korun.")); return
        }

        // ---- Doctor cards: photo + name, specialty, qualification; schedule, fee, Book ----
        all.forEach { d ->
            val card = Ui.card(ctx)
            val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val pic = Ui.img(ctx, d.photoUrl, 64, 64, 32)
            // Without a photo the doctor icon stands in.
            if (d.photoUrl.isBlank()) pic.setImageResource(R.drawable.ic_doctor)
            head.addView(pic, LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)))
            val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), 0, 0, 0) }
            info.addView(Ui.text(ctx, d.name, 15f, ctx.getColor(R.color.text_main), bold = true))
            if (d.specialty.isNotBlank()) info.addView(Ui.text(ctx, d.specialty, 12f, ctx.getColor(R.color.accent), bold = true).apply { setPadding(0, Ui.dp(ctx, 3), 0, 0) })
            if (d.qualification.isNotBlank()) info.addView(Ui.text(ctx, d.qualification, 11.5f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, Ui.dp(ctx, 3), 0, 0) })
            head.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(head)

            // Days and hours share one row; blank parts are left out, e.g. "Mon, Wed · 10:00 AM – 2:00 PM".
            val hours = listOf(d.timeStart, d.timeEnd).filter { it.isNotBlank() }.joinToString(" – ")
            val sched = listOf(d.days, hours).filter { it.isNotBlank() }.joinToString(" · ")
            if (sched.isNotBlank()) card.addView(Ui.metaRow(ctx, R.drawable.ic_clock, ctx.getColor(R.color.primary), sched),
                LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 12), 0, 0) })
            // The fee arrives already formatted by Api.fmtFee; blank when the server sent none.
            if (d.fee.isNotBlank()) card.addView(Ui.metaRow(ctx, R.drawable.ic_money, ctx.getColor(R.color.success), "Fee: ${d.fee}"),
                LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 6), 0, 0) })

            // The as? cast makes the click do nothing when the host activity is not MainActivity.
            val book = Ui.btnPrimary(ctx, "Book Appointment").apply { setOnClickListener { (activity as? MainActivity)?.openTab(3) } }
            card.addView(book, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, Ui.dp(ctx, 12), 0, 0) })
            box.addView(card, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(ctx, 10)) })
        }
    }
}

/**
 * Top-level private values are file-private, so this does not clash with the MATCH declared in
 * DetailDialog.kt in the same package.
 */
private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
