/*
 * An admin screen that reads the site settings, shows a logo card and an edit form, and saves
 * changes back to the server. onCreateView builds the frame. When the user has the settings view
 * permission, it creates box and calls load; load fetches AdmSettings, and render rebuilds box
 * from them. Picking a logo uploads it at once and then calls load(true), which copies the new
 * logo URL into Prefs. Callbacks that touch the screen check isAdded first, because results can
 * arrive after the fragment is gone.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R

/**
 * Private to this file, so copies in other files don't clash.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

/**
 * Site settings (admin_settings.php): app / site name, phone, email, address and the logo. A save
 * or a new logo also updates the app's own branding in Prefs.
 */
class AdminSettingsFragment : Fragment() {

    /**
     * The content area below the header; load and render replace everything in it on each fetch.
     */
    private lateinit var box: LinearLayout

    // Registered as a property initializer, as AndroidX requires. A picked image is uploaded at
    // once; the settings are then re-read for the new logo_url.
    private val pickLogo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && isAdded) {
            // The callbacks capture ctx and check isAdded before showing anything with it.
            val ctx = requireContext()
            // first is used as the Base64 image data (null when the image can't be read) and
            // second as its extension.
            val img = Ui.imageToBase64(ctx, uri)
            if (img.first == null) { Ui.toast(ctx, "Image read kora gelo na."); return@registerForActivityResult }
            Api.admUploadLogo(img.first, img.second, object : Api.Cb<String> {
                // load(true) fetches the settings again, so the server's new logo_url reaches both
                // Prefs and the logo card.
                override fun onOk(v: String) { if (!isAdded) return; Ui.toast(ctx, v); load(true) }
                override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply { setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 24))
        }
        scroll.addView(root)
        // The header's back action returns to the admin dashboard by replacing the content. If the
        // host is not a MainActivity, the safe cast gives null and nothing happens.
        root.addView(Ui.subHeader(ctx, "Site Settings") { (activity as? MainActivity)?.openFragment(AdminFragment()) },
            LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // Returns before box is assigned, so load() must not run in this state.
        if (!Prefs.can("settings", "view")) { root.addView(lockedView(ctx)); return scroll }

        box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // Every view creation fetches the settings afresh; the fragment keeps no copy between
        // views.
        root.addView(box); load(); return scroll
    }

    private fun lockedView(ctx: Context): LinearLayout {
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 60), 0, 0)
            addView(Ui.iconBadge(ctx, R.drawable.ic_shield, ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft), 64, 30).frame,
                LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)).also { it.gravity = Gravity.CENTER_HORIZONTAL })
            addView(Ui.text(ctx, "Admin access required", 15f, ctx.getColor(R.color.text_main), true).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 12), 0, 0) })
            addView(Ui.text(ctx, "Site settings dekhar permission apnar nei. Admin ke bolun.", 12.5f, ctx.getColor(R.color.text_sub)).apply { gravity = Gravity.CENTER; setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 6), Ui.dp(ctx, 20), 0) })
        }
    }

    /** logoChanged: called after a logo upload, so the new logo_url goes to Prefs for the branding. */
    fun load(logoChanged: Boolean = false) {
        // Clears box and shows a loader until one of the callbacks replaces it.
        val ctx = requireContext(); box.removeAllViews(); box.addView(Ui.loaderView(ctx))
        Api.admGetSettings(object : Api.Cb<Api.AdmSettings> {
            override fun onOk(v: Api.AdmSettings) {
                if (!isAdded) return
                // The logo is copied to Prefs only after an upload, and a blank URL never
                // overwrites the stored one.
                if (logoChanged && v.logoUrl.isNotBlank()) Prefs.setLogoUrl(v.logoUrl)
                render(v)
            }
            // Retry keeps logoChanged, so if the fetch after an upload fails and a retry succeeds,
            // Prefs is still updated.
            override fun onErr(msg: String) { if (!isAdded) return; box.removeAllViews(); box.addView(Ui.errorView(ctx, msg) { load(logoChanged) }) }
        })
    }

    private fun render(s: Api.AdmSettings) {
        // Rebuilds box from scratch, so repeated calls leave a single set of views.
        val ctx = requireContext(); box.removeAllViews()
        // Logo card
        val logoCard = Ui.card(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val logo = Ui.img(ctx, s.logoUrl, 64, 64, 32)
        // A blank logo URL shows the bundled default drawable.
        if (s.logoUrl.isBlank()) logo.setImageResource(R.drawable.ic_logo_default)
        logoCard.addView(logo, LinearLayout.LayoutParams(Ui.dp(ctx, 64), Ui.dp(ctx, 64)))
        val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(ctx, 12), 0, 0, 0) }
        info.addView(Ui.text(ctx, "App logo", 14f, ctx.getColor(R.color.text_main), true))
        info.addView(Ui.btnSmall(ctx, "Change Logo", ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)).apply {
            // Opens the system content picker for any image type; the result arrives in pickLogo.
            setOnClickListener { pickLogo.launch("image/*") }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 8), 0, 0) })
        logoCard.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        box.addView(logoCard, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, 0, 0, Ui.dp(ctx, 12)) })

        // Form card
        val form = Ui.card(ctx)
        // The fields are pre-filled from the fetched settings, and their contents are read only
        // when the save button is pressed.
        val app = Ui.field(ctx, "App name", s.appName)
        val site = Ui.field(ctx, "Website / hospital name", s.siteName)
        val ph = Ui.field(ctx, "Phone", s.phone, phone = true)
        val em = Ui.field(ctx, "Email", s.email)
        val addr = Ui.field(ctx, "Address", s.address, multi = true)
        // Only the app name label carries the asterisk, and the click handler below checks only
        // that field.
        addLabeled(form, ctx, "App name *", app); addLabeled(form, ctx, "Site name", site)
        addLabeled(form, ctx, "Phone", ph); addLabeled(form, ctx, "Email", em); addLabeled(form, ctx, "Address", addr)
        form.addView(Ui.btnPrimary(ctx, "SAVE SETTINGS").apply {
            setOnClickListener {
                // Values are trimmed, so whitespace alone counts as blank: "   " shows the toast
                // and sends no request.
                val an = app.text.toString().trim()
                if (an.isBlank()) { Ui.toast(ctx, "App name din."); return@setOnClickListener }
                // The argument order must match admSaveSettings: app name, site name, phone,
                // email, address. The logo is not part of this request; it goes through pickLogo.
                Api.admSaveSettings(an, site.text.toString().trim(), ph.text.toString().trim(), em.text.toString().trim(), addr.text.toString().trim(),
                    object : Api.Cb<String> {
                        // The saved name and phone become the app's branding right away, even if the screen has closed.
                        override fun onOk(v: String) { Prefs.setAppName(an); Prefs.setSitePhone(ph.text.toString().trim()); if (isAdded) Ui.toast(ctx, v) }
                        override fun onErr(msg: String) { if (!isAdded) return; AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
                    })
            }
        }, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.setMargins(0, Ui.dp(ctx, 18), 0, 0) })
        box.addView(form, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Adds the label and then its field, so each label sits directly above its input in the card.
     */
    private fun addLabeled(p: LinearLayout, ctx: Context, label: String, f: EditText) { p.addView(Ui.fieldLabel(ctx, label)); p.addView(f) }
}
