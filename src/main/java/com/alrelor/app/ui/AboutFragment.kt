/*
 * Shows the About screen: a header over a pull-to-refresh scroll area that is filled from
 * Api.getAbout. onCreateView builds the fixed views and then calls load, which puts Ui.loaderView
 * into box and starts the request. The success callback hands the data to render. The error
 * callback replaces box with Ui.errorView and passes a lambda that calls load again. render
 * rebuilds box from scratch each time, with one card per section and then a contact card. Both
 * callbacks return early once the fragment is no longer added, so detached views are never
 * touched.
 */
package com.alrelor.app.ui

import android.view.ViewGroup
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.R

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class AboutFragment : Fragment() {

    /**
     * Both are assigned in onCreateView; load and render must not run before it.
     */
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var box: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        swipe = SwipeRefreshLayout(ctx)

        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg))
            isFillViewport = true
        }
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(box)
        swipe.addView(scroll)
        swipe.setColorSchemeColors(ctx.getColor(R.color.primary))
        // A pull calls load, and its callbacks set isRefreshing back to false.
        swipe.setOnRefreshListener { load() }

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Header whose action switches MainActivity to tab 4.
        root.addView(
            Ui.subHeader(ctx, "About Us") { (activity as? MainActivity)?.openTab(4) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 4))
            }
        )
        // Height 0 with weight 1 gives the refresh area all the height left under the header.
        root.addView(swipe, LinearLayout.LayoutParams(MATCH, 0, 1f))

        // The first fetch starts while the view is being created; the result arrives later through
        // the callbacks.
        load()
        return root
    }

    fun load() {
        // Earlier content is cleared first, so repeated loads never stack cards.
        box.removeAllViews()
        box.addView(Ui.loaderView(requireContext()))
        Api.getAbout(object : Api.Cb<Api.AboutData> {
            override fun onOk(v: Api.AboutData) {
                // The response can arrive after the fragment has detached, when requireContext
                // would throw, so the callback stops here.
                if (!isAdded) return
                swipe.isRefreshing = false
                render(v)
            }

            override fun onErr(msg: String) {
                if (!isAdded) return
                swipe.isRefreshing = false
                box.removeAllViews()
                // The lambda calls load again, which restarts the whole cycle from a cleared box.
                box.addView(Ui.errorView(requireContext(), msg) { load() })
            }
        })
    }

    private fun render(data: Api.AboutData) {
        val ctx = requireContext()
        // render always starts from an empty box, so it can run any number of times.
        box.removeAllViews()

        // No early return here, so the contact card below is still built when there are no
        // sections.
        if (data.sections.isEmpty()) {
            box.addView(
                Ui.emptyView(
                    ctx,
                    "About info nei. Website admin > About theke add korun."
                )
            )
        }

        // One card per section: an optional heading row with a tinted icon chip,
        // an optional image and the body text. Chip colours cycle through three themes.
        data.sections.forEachIndexed { i, sec ->
            val card = Ui.card(ctx)

            if (sec.heading.isNotBlank()) {
                val head = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                // i % 3 picks the colour pair; for example, the fourth section (i = 3) gets
                // primary again.
                val (tint, soft) = when (i % 3) {
                    0 -> R.color.primary to R.color.primary_soft
                    1 -> R.color.accent to R.color.accent_soft
                    else -> R.color.purple to R.color.purple_soft
                }
                val chip = Ui.iconBadge(ctx, R.drawable.ic_about, ctx.getColor(tint), ctx.getColor(soft), 32, 16)
                head.addView(chip.frame, LinearLayout.LayoutParams(Ui.dp(ctx, 32), Ui.dp(ctx, 32)))
                head.addView(
                    Ui.text(ctx, sec.heading, 15f, ctx.getColor(R.color.text_main), true)
                        .apply { setPadding(Ui.dp(ctx, 10), 0, 0, 0) }
                )
                card.addView(
                    head,
                    LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { setMargins(0, 0, 0, Ui.dp(ctx, 6)) }
                )
            }

            if (sec.imageUrl.isNotBlank()) {
                card.addView(
                    Ui.img(ctx, sec.imageUrl, MATCH, 160, 12),
                    LinearLayout.LayoutParams(MATCH, Ui.dp(ctx, 160)).apply { setMargins(0, Ui.dp(ctx, 8), 0, 0) }
                )
            }

            if (sec.content.isNotBlank()) {
                card.addView(
                    Ui.text(ctx, sec.content, 13f, 0xFF3C4043.toInt())
                        .apply { setPadding(0, Ui.dp(ctx, 8), 0, 0) }
                )
            }

            box.addView(
                card,
                LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { setMargins(0, 0, 0, Ui.dp(ctx, 12)) }
            )
        }

        // Contact card: phone, email, address and website rows, each shown only when set.
        val contact = Ui.card(ctx)
        // The heading is always added, even when every contact field is blank.
        contact.addView(Ui.text(ctx, "Contact Us", 15.5f, ctx.getColor(R.color.text_main), true))
        if (data.phone.isNotBlank()) {
            contact.addView(contactRow(R.drawable.ic_call, ctx.getColor(R.color.success), data.phone) {
                Ui.callIntent(requireContext(), data.phone)
            })
        }
        if (data.email.isNotBlank()) {
            contact.addView(contactRow(R.drawable.ic_email, ctx.getColor(R.color.primary), data.email) {
                // The address gets a mailto: prefix so it opens as an email URI.
                Ui.openUrl(requireContext(), "mailto:${data.email}")
            })
        }
        if (data.address.isNotBlank()) {
            // Passing null leaves the address row without a click listener.
            contact.addView(contactRow(R.drawable.ic_location, ctx.getColor(R.color.danger), data.address, null))
        }
        if (data.website.isNotBlank()) {
            contact.addView(contactRow(R.drawable.ic_link, ctx.getColor(R.color.purple), data.website) {
                Ui.openUrl(requireContext(), data.website)
            })
        }
        // The contact card has no bottom margin because it is always the last child.
        box.addView(contact, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Tinted icon + text row for the contact block; tappable when an
     *  [onClick] is supplied. */
    private fun contactRow(iconRes: Int, tint: Int, text: String, onClick: (() -> Unit)?): LinearLayout {
        val ctx = requireContext()
        val row = Ui.metaRow(ctx, iconRes, tint, text, 0xFF3C4043.toInt()).apply {
            setPadding(0, Ui.dp(ctx, 12), 0, 0)
        }
        onClick?.let { cb -> row.setOnClickListener { cb() } }
        return row
    }
}
