/*
 * Opens a profile editor that loads and saves the admin profile through admin_profile.php. show
 * tries ProfileDialog first. If that throws anything, show passes the message to CrashHook.mark,
 * shows it in a toast and builds the legacy dialog instead. showLegacy builds four fields, starts
 * an async fetch with a mode-1 Cb that fills them when the reply arrives, and shows a dialog with
 * a mode-2 Cb as its Save listener. On Save, that Cb posts the fields' text and reports the reply
 * in a toast.
 */
package com.alrelor.app.ui

import android.view.ViewGroup
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.alrelor.app.Api
import com.alrelor.app.CrashHook
import org.json.JSONObject

object MyProfile {

    /**
     * Function object for callers that need a () -> Unit; it shows the profile only when the
     * context is an Activity and does nothing otherwise.
     */
    class Open(private val ctx: Context) : () -> Unit {
        override fun invoke() { (ctx as? Activity)?.let { show(it) } }
    }

    /** Opens the profile dialog, falling back to the legacy form if that fails. */
    @JvmStatic
    fun show(activity: Activity) {
        try {
            // A host that is not a FragmentActivity throws ClassCastException here, which sends it
            // to the legacy path below.
            ProfileDialog().show((activity as FragmentActivity).supportFragmentManager, "profile")
        } catch (t: Throwable) {
            val msg = t.toString()
            CrashHook.mark(msg)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            showLegacy(activity)
        }
    }

    @JvmStatic
    fun showLegacy(activity: Activity) {
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val p = Ui.dp(activity, 20); setPadding(p, p, p, p)
        }
        fun field(hint: String, multi: Boolean = false) = EditText(activity).apply {
            this.hint = hint
            if (multi) minLines = 2 else setSingleLine(true)
        }
        val name = field("Full name")
        val email = field("Email")
        val mobile = field("Mobile (10 digit, optional)")
        val address = field("Address (optional)", multi = true)
        listOf(name, email, mobile, address).forEach {
            form.addView(it, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, Ui.dp(activity, 10)) })
        }
        // The fetch runs while the dialog is already on screen, so the fields start empty and are
        // filled when the reply arrives; an error only shows a toast.
        Api.mobApiGet("admin_profile.php", Cb(1, name, email, mobile, address))
        AlertDialog.Builder(activity)
            .setTitle("My Profile")
            .setView(form)
            .setPositiveButton("Save", Cb(2, name, email, mobile, address))
            .setNegativeButton("Close", null)
            .show()
    }

    /** Mode 1 fills the fields from the loaded profile; any other mode reports the save result. */
    class Cb(
        private val mode: Int,
        private val nameField: EditText,
        private val emailField: EditText,
        private val mobileField: EditText,
        private val addressField: EditText
    ) : Api.Cb<JSONObject>, DialogInterface.OnClickListener {

        private fun toast(s: String) {
            Toast.makeText(nameField.context, s, Toast.LENGTH_SHORT).show()
        }

        override fun onClick(di: DialogInterface, i: Int) {
            // Only the Save button posts, and it sends the current text of all four fields, blank
            // ones included.
            if (i != DialogInterface.BUTTON_POSITIVE) return
            // The reply goes to a new Cb with the same mode, so its onOk reports the save result
            // instead of refilling the fields.
            Api.mobApi("admin_profile.php", JSONObject().put("action", "save")
                .put("name", nameField.text.toString()).put("email", emailField.text.toString())
                .put("mobile", mobileField.text.toString()).put("address", addressField.text.toString()), Cb(mode, nameField, emailField, mobileField, addressField))
            di.dismiss()
        }

        override fun onErr(msg: String) { toast(msg) }

        override fun onOk(v: JSONObject) {
            if (mode != 1) {
                val ok = v.optBoolean("success")
                // Falls back to "Saved", or "Save failed" without success, when the reply has no message.
                toast(v.optString("message", if (ok) "Saved" else "Save failed"))
            } else {
                // A reply without a profile object leaves the fields as they are.
                val p = v.optJSONObject("profile") ?: return
                nameField.setText(p.optString("name")); emailField.setText(p.optString("email"))
                mobileField.setText(p.optString("mobile")); addressField.setText(p.optString("address"))
            }
        }
    }
}

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
