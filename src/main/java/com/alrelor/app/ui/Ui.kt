/*
 * Builds the app's views in code. Sizes are given in dp and turned into pixels by dp or dpF using
 * the screen density, and most surfaces get their rounded, optionally outlined background from
 * round. Larger pieces are composed from smaller ones: cards, buttons, chips and fields all go
 * through round, statusChip combines statusLabel, statusColor and statusSoft, and the empty, error
 * and header views reuse iconBadge and text. The object also wraps dial and browse intents, toasts
 * and a yes/cancel dialog, formats server timestamps as dates or short ages, and shrinks a picked
 * image to a Base64 JPEG. It holds no fields, and each builder returns a new view.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.alrelor.app.R
import com.alrelor.app.UiFix
import com.alrelor.app.util.ImageLoader

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Shared view builders.
 * Every screen/adapter composes from here so the app looks consistent.
 */
object Ui {

    /**
     * Multiplies by the display density and truncates toward zero, so at density 2.75 a value of
     * 15 dp gives 41.25, returned as 41 px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    // ---------- Surfaces ----------

    /** White rounded card container. */
    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = round(ctx, Color.WHITE, 16)
        // Elevation is a float property, so dpF is used and 1.5 dp keeps its fraction instead of
        // being truncated.
        setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14)); elevation = dpF(ctx, 1.5f)
    }

    /** Tinted rounded tile with centered content. */
    fun tile(ctx: Context, color: Int, radiusDp: Int = 14): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // radiusDp defaults to 14 but can be overridden, so tiles can be squarer or rounder than
        // the 16 dp card.
        background = round(ctx, color, radiusDp)
        setPadding(dp(ctx, 10), dp(ctx, 12), dp(ctx, 10), dp(ctx, 12)); gravity = Gravity.CENTER
    }

    /**
     * Takes the radius in dp and converts it here, so callers never pass pixels. A stroke is added
     * only when a stroke colour is given, and its width strokeDp defaults to 0, so callers wanting
     * an outline pass both values.
     */
    fun round(ctx: Context, color: Int, radiusDp: Int, stroke: Int? = null, strokeDp: Int = 0): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(ctx, radiusDp).toFloat()
        if (stroke != null) setStroke(dp(ctx, strokeDp), stroke)
    }

    fun ripple(ctx: Context): Drawable {
        // With neither content nor a mask, the ripple is unbounded and is not clipped to the
        // view's shape.
        val rc = ColorStateList.valueOf(0x1A0B5FA5)
        return RippleDrawable(rc, null, null)
    }

    /**
     * Same conversion as dp but without truncation, for float properties such as elevation.
     */
    fun dpF(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

    // ---------- Text ----------

    fun text(ctx: Context, s: CharSequence, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            // The textSize setter interprets the value as sp, so text follows the user's font
            // scale.
            text = s; textSize = sizeSp; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            // Dropping the font's extra top and bottom padding lets the padding set by callers
            // alone decide vertical spacing.
            includeFontPadding = false
        }

    fun heading(ctx: Context, title: String, subtitle: String = ""): LinearLayout {
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        box.addView(text(ctx, title, 19f, ctx.getColor(R.color.text_main), true))
        // The subtitle is added only when it is not blank, so an empty or whitespace-only subtitle
        // leaves just the title.
        if (subtitle.isNotBlank()) box.addView(text(ctx, subtitle, 12.5f, ctx.getColor(R.color.text_sub)).apply { setPadding(0, dp(ctx, 3), 0, 0) })
        return box
    }

    /** Soft pill chip (used for status). */
    fun softChip(ctx: Context, label: String, fg: Int, softColor: Int): TextView = TextView(ctx).apply {
        // The label is padded with two spaces on each side, so only 2 dp of horizontal padding is
        // needed. The 20 dp radius makes the chip pill-shaped at this small text size.
        text = "  $label  "; textSize = 10.5f; setTextColor(fg); typeface = Typeface.DEFAULT_BOLD
        background = round(ctx, softColor, 20); setPadding(dp(ctx, 2), dp(ctx, 4), dp(ctx, 2), dp(ctx, 4)); gravity = Gravity.CENTER
    }

    /**
     * Unlike softChip, this chip uses a solid background, an 8 dp radius and white text by
     * default.
     */
    fun chip(ctx: Context, label: String, bgColor: Int, fgColor: Int = Color.WHITE): TextView = TextView(ctx).apply {
        text = label; textSize = 10f; setTextColor(fgColor); typeface = Typeface.DEFAULT_BOLD
        background = round(ctx, bgColor, 8); setPadding(dp(ctx, 8), dp(ctx, 3), dp(ctx, 8), dp(ctx, 3)); gravity = Gravity.CENTER
        includeFontPadding = false
    }

    // status -> text color / soft background color
    fun statusColor(status: String): Int = when (status.lowercase()) {
        "confirmed" -> 0xFF1E8E3E.toInt()
        "completed" -> 0xFF5B616B.toInt()
        "rejected", "cancelled" -> 0xFFD93025.toInt()
        "pending", "new" -> 0xFFB7791F.toInt()
        "reviewing", "shortlisted", "rescheduled" -> 0xFF1A73E8.toInt()
        "interview" -> 0xFF7B5EA7.toInt()
        "selected" -> 0xFF1E8E3E.toInt()
        else -> 0xFF5B616B.toInt()
    }
    /**
     * Both colour maps compare the lowercased status, so "Pending" and "PENDING" match the same
     * branch. Any unknown status gets the same neutral pair as "completed".
     */
    fun statusSoft(status: String): Int = when (status.lowercase()) {
        "confirmed", "selected" -> 0xFFE3F2E8.toInt()
        "completed" -> 0xFFE3E7EC.toInt()
        "rejected", "cancelled" -> 0xFFFCE8E6.toInt()
        "pending", "new" -> 0xFFFDF1D8.toInt()
        "reviewing", "shortlisted", "rescheduled" -> 0xFFE5EFFB.toInt()
        "interview" -> 0xFFEEE8F6.toInt()
        else -> 0xFFE3E7EC.toInt()
    }

    /**
     * The label only has its first character uppercased, while the colours use the lowercased
     * value. For example, "in review" shows as "In review" and gets the fallback colours because
     * no branch matches it.
     */
    fun statusChip(ctx: Context, status: String): TextView =
        softChip(ctx, statusLabel(status), statusColor(status), statusSoft(status))

    // ---------- Icon badge (circle with centered icon) ----------

    fun iconBadge(ctx: Context, iconRes: Int, tint: Int, bgSoft: Int, sizeDp: Int = 38, iconDp: Int = 19): IconBadge {
        // The disc and the icon are stacked in one FrameLayout. The icon is placed by its margins
        // rather than by gravity.
        val frame = FrameLayout(ctx)
        val disc = View(ctx).apply { background = circle(ctx, bgSoft) }
        frame.addView(disc, FrameLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)))
        val icon = ImageView(ctx).apply { setImageResource(iconRes); setColorFilter(tint) }
        // The inset is computed in dp with integer division before conversion. The default 38/19
        // badge gives (38-19)/2 = 9 dp, while 64/30 gives 17 dp and 32/16 gives 8 dp.
        val pad = dp(ctx, (sizeDp - iconDp) / 2)
        frame.addView(icon, FrameLayout.LayoutParams(dp(ctx, iconDp), dp(ctx, iconDp)).apply { setMargins(pad, pad, pad, pad) })
        return IconBadge(frame, icon)
    }

    /**
     * Returns a filled oval with no stroke, drawn behind the icon as the badge disc.
     */
    fun circle(ctx: Context, color: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

    // meta row: small icon + text
    fun metaRow(ctx: Context, iconRes: Int, tint: Int, label: CharSequence, labelColor: Int = 0xFF444A52.toInt()): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The icon is fixed at 15 dp square and tinted through a colour filter, so any
            // single-colour drawable takes the row's tint.
            addView(ImageView(ctx).apply { setImageResource(iconRes); setColorFilter(tint) }, LinearLayout.LayoutParams(dp(ctx, 15), dp(ctx, 15)))
            addView(text(ctx, label, 12.5f, labelColor).apply { setPadding(dp(ctx, 8), 0, 0, 0) })
        }

    // ---------- Buttons ----------

    fun btn(ctx: Context, label: String, bg: Int, fg: Int = Color.WHITE, outline: Int? = null): TextView = TextView(ctx).apply {
        text = label; textSize = 13.5f; setTextColor(fg); gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
        // When an outline colour is given, it is drawn as a 1 dp stroke. btnOutline passes the
        // text colour as the outline on a white fill.
        background = if (outline != null) round(ctx, bg, 12, outline, 1) else round(ctx, bg, 12)
        setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12)); includeFontPadding = false
    }

    fun btnPrimary(ctx: Context, label: String): TextView = btn(ctx, label, ctx.getColor(R.color.primary), Color.WHITE)
    fun btnOutline(ctx: Context, label: String, color: Int): TextView = btn(ctx, label, Color.WHITE, color, color)
    fun btnSoft(ctx: Context, label: String, fg: Int, bg: Int): TextView = btn(ctx, label, bg, fg)
    /**
     * Works like btn but uses smaller text, a 10 dp radius and a space-padded label instead of
     * wide side padding.
     */
    fun btnSmall(ctx: Context, label: String, fg: Int, bg: Int, outline: Int? = null): TextView = TextView(ctx).apply {
        text = "  $label  "; textSize = 12f; setTextColor(fg); gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
        background = if (outline != null) round(ctx, bg, 10, outline, 1) else round(ctx, bg, 10)
        setPadding(dp(ctx, 4), dp(ctx, 8), dp(ctx, 4), dp(ctx, 8)); includeFontPadding = false
    }

    /** Repaints a small button as active (primary) or inactive (grey). */
    fun btnSmallPaint(v: TextView, active: Boolean, ctx: Context) {
        v.setTextColor(if (active) Color.WHITE else ctx.getColor(R.color.text_sub))
        // Replaces the background with a new fill-only drawable, so any outline from btnSmall is
        // not kept. The 10 dp radius matches btnSmall.
        v.background = round(ctx, if (active) ctx.getColor(R.color.primary) else 0xFFF0F2F5.toInt(), 10)
    }

    // ---------- Inputs ----------

    fun fieldLabel(ctx: Context, s: String): TextView =
        text(ctx, s, 11.5f, ctx.getColor(R.color.text_sub), true).apply { setPadding(0, dp(ctx, 12), 0, dp(ctx, 4)) }

    /**
     * Only one input type is applied, in the order phone, then number, then multi. With none of
     * them set, EditText keeps its default input type.
     */
    fun field(ctx: Context, hint: String, value: String = "", phone: Boolean = false, number: Boolean = false, multi: Boolean = false, lines: Int = 3): EditText = EditText(ctx).apply {
        this.hint = hint; setText(value); textSize = 13.5f; setTextColor(ctx.getColor(R.color.text_main)); setHintTextColor(ctx.getColor(R.color.text_hint))
        if (phone) inputType = InputType.TYPE_CLASS_PHONE
        else if (number) inputType = InputType.TYPE_CLASS_NUMBER
        else if (multi) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        background = round(ctx, 0xFFF7F8FA.toInt(), 10, ctx.getColor(R.color.line), 1)
        setPadding(dp(ctx, 13), dp(ctx, 12), dp(ctx, 13), dp(ctx, 12))
        // lines matters only when multi is true. Otherwise the field is forced to a single line.
        if (multi) { this.minLines = lines; gravity = Gravity.TOP } else { isSingleLine = true }
    }

    // ---------- Image ----------

    fun img(ctx: Context, url: String?, wDp: Int, hDp: Int, radiusDp: Int = 12): ImageView = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = round(ctx, 0xFFE3E7EC.toInt(), radiusDp); clipToOutline = true
        // The placeholder grey background shows until ImageLoader fills the view, and it stays
        // behind any transparent parts of the image.
        ImageLoader.load(this, url)
        // Clip the image to the same rounded corners as its background
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The outline is computed from the view's current width and height each time it is
                // requested, so the rounded clip follows size changes after layout.
                outline.setRoundRect(0, 0, view.width, view.height, dp(ctx, radiusDp).toFloat())
            }
        }
        clipToOutline = true
    }

    // ---------- Empty / error / loader ----------

    fun emptyView(ctx: Context, msg: String): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(ctx, 24), dp(ctx, 48), dp(ctx, 24), dp(ctx, 48))
        // The badge is 64 dp with a 30 dp icon, which gives an exact 17 dp inset on every side.
        addView(iconBadge(ctx, R.drawable.ic_gallery, ctx.getColor(R.color.text_hint), 0xFFE3E7EC.toInt(), 64, 30).frame, LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 64)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(text(ctx, msg, 13.5f, ctx.getColor(R.color.text_sub)).apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0) })
    }

    fun errorView(ctx: Context, msg: String, onRetry: () -> Unit): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(ctx, 24), dp(ctx, 48), dp(ctx, 24), dp(ctx, 48))
        addView(iconBadge(ctx, R.drawable.ic_refresh, ctx.getColor(R.color.warning), ctx.getColor(R.color.warning_soft), 64, 30).frame, LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 64)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(text(ctx, msg, 13f, ctx.getColor(R.color.text_sub)).apply { gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0) })
        // Spaces pad the label because btnPrimary's side padding is already fixed. Each tap calls
        // onRetry again, since the button is never disabled.
        val r = btnPrimary(ctx, "  Retry  ").apply { setOnClickListener { onRetry() } }
        addView(r, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 16) })
    }

    fun loaderView(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dp(ctx, 24), dp(ctx, 60), dp(ctx, 24), dp(ctx, 60))
        // A ProgressBar with no other setup, sized to 38 dp and centred by the padded column.
        addView(ProgressBar(ctx), LinearLayout.LayoutParams(dp(ctx, 38), dp(ctx, 38)))
    }

    // ---------- Sub header (back chevron + title) ----------

    fun subHeader(ctx: Context, title: String, onBack: () -> Unit): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // Reuses the right-chevron drawable, and rotation then turns it to face left.
        val badge = iconBadge(ctx, R.drawable.ic_chevron_right, ctx.getColor(R.color.text_main), 0xFFE3E7EC.toInt(), 32, 16)
        badge.icon.scaleType = ImageView.ScaleType.FIT_CENTER
        // rotate chevron to point left: use chevron_right and rotate 180
        badge.icon.rotation = 180f
        // The whole badge frame is the tap target, not just the icon.
        badge.frame.setOnClickListener { onBack() }
        addView(badge.frame)
        addView(text(ctx, title, 17f, ctx.getColor(R.color.text_main), true).apply { setPadding(dp(ctx, 6), 0, 0, 0) })
    }

    // ---------- Intents ----------

    fun callIntent(ctx: Context, phone: String) {
        if (phone.isBlank()) return
        // Only digits are kept, so "+1 (555) 010-2000" becomes "15550102000" before it is placed
        // in the tel: URI.
        val clean = phone.filter { it.isDigit() }
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call. Any
        // exception, such as having no dialer app, is swallowed and nothing is shown.
        try { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean"))) } catch (e: Exception) { }
    }

    fun openUrl(ctx: Context, url: String) {
        if (url.isBlank()) return
        // A blank URL returns early. Any failure to start a viewer is ignored, in the same way as
        // callIntent.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: Exception) { }
    }

    fun toast(ctx: Context, s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

    /**
     * onOk runs only from the positive button. Cancel just dismisses the dialog and has no
     * callback.
     */
    fun confirm(ctx: Context, title: String, message: String, okLabel: String = "Yes", onOk: () -> Unit) {
        AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
            .setPositiveButton(okLabel) { _, _ -> onOk() }
            .setNegativeButton("Cancel", null).show()
    }

    // ---------- Dates ----------

    fun dateFmt(s: String): String {
        return try {
            // New formatters are created on every call, so no SimpleDateFormat instance is shared
            // between callers.
            val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            val out = SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }
            // The stored time is read as UTC and printed in Asia/Kolkata, which is UTC+5:30, so
            // 18:30 UTC prints as 12:00 AM on the next day.
            out.format(inFmt.parse(s)!!)
        } catch (e: Exception) {
            try {
                // This is the fallback for date-only strings, which are read as midnight UTC and
                // printed without a time. If both patterns fail, the input string is returned
                // unchanged.
                val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val out = SimpleDateFormat("d MMM yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }
                out.format(inFmt.parse(s)!!)
            } catch (e2: Exception) { s }
        }
    }

    /** Compact relative time: 3m, 2h, 5d, then a date. */
    fun timeAgo(s: String): String {
        // Parse as UTC first.
        var ms = try {
            // If the full timestamp does not parse, the call falls back to dateFmt, so date-only
            // strings still come back as formatted dates.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(s)?.time ?: return dateFmt(s)
        } catch (e: Exception) { return dateFmt(s) }
        // Gives the age in whole minutes, truncated, so 59 seconds counts as 0 and anything under
        // a minute becomes "Just now".
        var diff = (System.currentTimeMillis() - ms) / 60000 // minutes
        if (diff < 1) {
            // A time in the future: retry parsing as IST before giving up
            if (diff < 0) {
                runCatching {
                    // If the time looks like the future when read as UTC, it is read again as
                    // Asia/Kolkata, which is 330 minutes earlier. A local time stored without a
                    // zone then yields its real age instead of a negative one.
                    val ist = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.parse(s)
                    if (ist != null) { ms = ist.time; diff = ((System.currentTimeMillis() - ms) / 60000) }
                    if (diff < 1) return "Just now"
                }.onFailure { return "Just now" }
            } else return "Just now"
        }
        // For example, 150 minutes returns "2h", and 4000 minutes gives 66 hours and returns "2d".
        if (diff < 60) return "${diff}m"
        val h = diff / 60
        if (h < 24) return "${h}h"
        val d = h / 24
        if (d < 7) return "${d}d"
        return runCatching {
            // Ages of 7 days or more show the day number and short month in Asia/Kolkata, without
            // a year.
            SimpleDateFormat("d MMM", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date(ms))
        }.getOrElse { dateFmt(s) }
    }

    /**
     * Only the first character is changed and the rest are left as they are, so an empty string
     * comes back empty.
     */
    fun statusLabel(s: String): String = s.replaceFirstChar { it.uppercase() }

    // ---------- Image read ----------

    /** Read a picked image, scale it down, return (rawBase64, extension=jpg). */
    fun imageToBase64(ctx: Context, uri: Uri): Pair<String?, String> {
        return try {
            // The extension is always "jpg", even on failure. A null Base64 value is the only sign
            // that the stream could not be opened or decoded.
            val input = ctx.contentResolver.openInputStream(uri) ?: return null to "jpg"
            val bmp = input.use { BitmapFactory.decodeStream(it) } ?: return null to "jpg"
            val maxDim = 768
            val w = bmp.width; val h = bmp.height
            // The longer side is capped at 768 px while keeping the aspect ratio, so 4000×3000
            // gives a scale of 0.192 and becomes 768×576. Smaller images keep scale 1 but are
            // still re-encoded.
            val scale = if (w > maxDim || h > maxDim) maxDim.toFloat() / maxOf(w, h) else 1f
            val scaled = Bitmap.createScaledBitmap(bmp, (w * scale).toInt(), (h * scale).toInt(), true)
            val bos = ByteArrayOutputStream()
            // The image is re-encoded as JPEG at quality 65, so any transparency is lost. NO_WRAP
            // keeps the Base64 text on one line with no newlines.
            scaled.compress(Bitmap.CompressFormat.JPEG, 65, bos)
            Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP) to "jpg"
        } catch (e: Exception) { null to "jpg" }
    }

    // pads a spinner and gives its popup a white rounded background
    fun styleSpinner(ctx: Context, sp: Spinner) {
        // Uses the same 13/12 dp padding as field, so spinners line up with the text inputs in a
        // form.
        sp.setPadding(dp(ctx, 13), dp(ctx, 12), dp(ctx, 13), dp(ctx, 12))
        sp.setPopupBackgroundDrawable(round(ctx, Color.WHITE, 14))
    }

    /** A plain list of labels for the form spinners, with the drop-down row that UiFix gives. */
    class SpinnerAdapter(ctx: Context, items: List<String>) : ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items) {
        init { UiFix.dropDown(this) }
    }

    /**
     * Exposes the icon separately from the frame, so callers such as subHeader can rotate or
     * restyle it while adding and clicking the frame.
     */
    class IconBadge(val frame: FrameLayout, val icon: ImageView)
}
