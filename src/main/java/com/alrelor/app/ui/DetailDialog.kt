/*
 * Shows one feed item in a modal card: a header with a type badge, label and close control, a
 * scrolling body built from the item's non-blank fields, and an optional action button. The four
 * type helpers map the same keys ("service", "doctor", "job", "notice", "gallery") to a label,
 * icon, color and soft color, and each has its own fallback for any other key. show calls all
 * four, and since they are public, other screens can reuse them for the same styling.
 */
package com.alrelor.app.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import com.alrelor.app.Api
import com.alrelor.app.Prefs
import com.alrelor.app.R

object DetailDialog {

    /**
     * Any Throwable thrown while building or showing the dialog is swallowed, so on failure the
     * caller gets no dialog and no signal. The action button appears only when ctaLabel is
     * non-blank. onCta may be null even then, and the button then only closes the dialog.
     */
    fun show(activity: Activity, item: Api.FeedItem, ctaLabel: String?, onCta: (() -> Unit)?) {
        try {
            val dialog = Dialog(activity)
            // Window features must be requested before setContentView below, or Android throws,
            // and here that would silently abort show.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Tapping outside closes the dialog just as the close control does, and neither runs
            // onCta.
            dialog.setCanceledOnTouchOutside(true)

            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.round(activity, Color.WHITE, 20)
                setPadding(Ui.dp(activity, 18), Ui.dp(activity, 16), Ui.dp(activity, 18), Ui.dp(activity, 18))
            }

            // Header row: type badge + type label/app name + close button
            val header = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val badge = Ui.iconBadge(activity, typeIcon(item.type), typeColor(activity, item.type),
                typeSoft(item.type), 40, 20)
            header.addView(badge.frame, LinearLayout.LayoutParams(Ui.dp(activity, 40), Ui.dp(activity, 40)))

            val titleBlock = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(Ui.dp(activity, 10), 0, 0, 0)
            }
            // The label is upper-cased for display, so an unknown type "event" becomes "Event" in
            // typeLabel and then "EVENT" here.
            titleBlock.addView(Ui.text(activity, typeLabel(item.type).uppercase(), 10.5f,
                typeColor(activity, item.type), bold = true))
            titleBlock.addView(Ui.text(activity, Prefs.getAppName(), 13f, activity.getColor(R.color.text_main), bold = true))
            header.addView(titleBlock, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            val close = Ui.iconBadge(activity, R.drawable.ic_close, activity.getColor(R.color.text_sub),
                0xFFE3E7EC.toInt(), 32, 15)
            close.frame.setOnClickListener { dialog.dismiss() }
            header.addView(close.frame)
            card.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                it.setMargins(0, 0, 0, Ui.dp(activity, 12))
            })

            val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
            val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // Title, subtitle, image and body are each skipped when blank, so a sparse item yields
            // a short card. The time line below is always added.
            if (item.title.isNotBlank()) {
                content.addView(Ui.text(activity, item.title, 17f, activity.getColor(R.color.text_main), bold = true))
            }
            if (item.subtitle.isNotBlank()) {
                content.addView(Ui.text(activity, item.subtitle, 12.5f, typeColor(activity, item.type), bold = true).apply {
                    setPadding(0, Ui.dp(activity, 4), 0, 0)
                })
            }
            if (item.imageUrl.isNotBlank()) {
                // The view is created with a height of 0 but added with wrap-content params, and
                // adjustViewBounds lets its height follow the drawable's aspect ratio across the
                // full width.
                content.addView(Ui.img(activity, item.imageUrl, ViewGroup.LayoutParams.MATCH_PARENT, 0, 14).apply {
                    adjustViewBounds = true
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                    it.setMargins(0, Ui.dp(activity, 12), 0, 0)
                })
            }
            if (item.text.isNotBlank()) {
                content.addView(Ui.text(activity, item.text, 13.5f, 0xFF3C4043.toInt()).apply {
                    setPadding(0, Ui.dp(activity, 12), 0, 0)
                })
            }
            content.addView(Ui.text(activity, Ui.timeAgo(item.createdAt), 11f, activity.getColor(R.color.text_hint)).apply {
                setPadding(0, Ui.dp(activity, 12), 0, 0)
            })
            scroll.addView(content)
            card.addView(scroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                it.topMargin = 0
            })

            if (!ctaLabel.isNullOrBlank()) {
                val cta = Ui.btnPrimary(activity, ctaLabel)
                // The dialog is dismissed before onCta runs. The dismiss call has its own try, so
                // onCta still runs if dismissing throws.
                cta.setOnClickListener { try { dialog.dismiss() } catch (_: Throwable) {}; onCta?.invoke() }
                card.addView(cta, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                    it.topMargin = Ui.dp(activity, 16)
                })
            }

            dialog.setContentView(card)
            // The width is the screen width less Ui.dp(activity, 44). If that comes to 132 pixels
            // on a 1080-pixel-wide screen, the dialog is 948 pixels wide, and its height wraps the
            // card.
            val width = activity.resources.displayMetrics.widthPixels - Ui.dp(activity, 44)
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A transparent window background leaves only the card's own background visible, not
            // the window's default background.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setWindowAnimations(android.R.style.Animation_Dialog)
            dialog.show()
        } catch (_: Throwable) {
            // Never crash over a viewer dialog
        }
    }

    /**
     * Known keys get fixed labels. Any other key only has its first character upper-cased, so
     * "event" gives "Event" and an empty key stays empty.
     */
    fun typeLabel(t: String): String = when (t) {
        "service" -> "Service"
        "doctor" -> "Doctor"
        "job" -> "Job Opening"
        "notice" -> "Notice"
        "gallery" -> "Gallery"
        else -> t.replaceFirstChar { it.uppercase() }
    }

    /**
     * Unknown or empty types get the about icon.
     */
    fun typeIcon(t: String): Int = when (t) {
        "service" -> R.drawable.ic_service
        "doctor" -> R.drawable.ic_doctor
        "job" -> R.drawable.ic_career
        "notice" -> R.drawable.ic_notice
        "gallery" -> R.drawable.ic_gallery
        else -> R.drawable.ic_about
    }

    /**
     * Colors are resolved through the context from the app's color resources, and unknown types
     * use the info color.
     */
    fun typeColor(ctx: Context, t: String): Int = when (t) {
        "service" -> ctx.getColor(R.color.purple)
        "doctor" -> ctx.getColor(R.color.accent)
        "job" -> ctx.getColor(R.color.success)
        "notice" -> ctx.getColor(R.color.primary)
        "gallery" -> ctx.getColor(R.color.pink)
        else -> ctx.getColor(R.color.info)
    }

    /**
     * These are fixed ARGB values with full alpha, passed to the badge alongside typeColor. They
     * are not read from resources.
     */
    fun typeSoft(t: String): Int = when (t) {
        "service" -> 0xFFEEE8F6.toInt()
        "doctor" -> 0xFFDFF3F0.toInt()
        "job" -> 0xFFE3F2E8.toInt()
        "notice" -> 0xFFE3EDF8.toInt()
        "gallery" -> 0xFFF9E4EC.toInt()
        else -> 0xFFE5EFFB.toInt()
    }
}

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
