/*
 * Shows a consent dialog that cannot be cancelled until the user accepts the policy, and records
 * acceptance as pp_v in the tdc_prefs SharedPreferences. check returns at once when pp_v is 1 or
 * more. Otherwise all three buttons use ClickHandler, told apart by an action number. Action 1
 * stores acceptance and starts Notify, 2 closes the activity, and any other number opens the
 * policy page and shows the dialog again.
 */
package com.alrelor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object PrivacyPolicy {

    @JvmStatic
    fun check(activity: Activity) {
        val p = activity.getSharedPreferences("tdc_prefs", Context.MODE_PRIVATE)
        // A missing key reads as 0, so a fresh install or cleared data shows the dialog.
        if (p.getInt("pp_v", 0) >= 1) return

        AlertDialog.Builder(activity)
            .setTitle("Privacy Policy & Terms")
            .setMessage(
                "Welcome to Example Care.\n\n" +
                "By continuing to use this app you confirm that you have read and accepted our " +
                "Privacy Policy and Terms of Use. We collect only the details needed for " +
                "appointments, job applications and account services. Your data is never sold " +
                "or used for advertising."
            )
            .setCancelable(false)
            .setPositiveButton("Accept & Continue", ClickHandler(1, activity))
            .setNegativeButton("Decline", ClickHandler(2, activity))
            .setNeutralButton("View Full Policy", ClickHandler(3, activity))
            .show()
    }

    private class ClickHandler(private val action: Int, private val activity: Activity) : DialogInterface.OnClickListener {
        override fun onClick(d: DialogInterface, which: Int) {
            when (action) {
                1 -> {
                    val p = activity.getSharedPreferences("tdc_prefs", Context.MODE_PRIVATE)
                    // apply writes to disk in the background, but the in-memory value is already
                    // 1, so an immediate check treats the policy as accepted.
                    p.edit().putInt("pp_v", 1).apply()
                    d.dismiss()
                    // Any Throwable from Notify is swallowed, so a failure there cannot undo the
                    // accept or crash the click.
                    try { Notify.onAppStart(activity) } catch (_: Throwable) {}
                }
                2 -> {
                    Toast.makeText(activity, "Please accept the Privacy Policy to use this app.", Toast.LENGTH_LONG).show()
                    // Nothing is stored on decline, so the dialog appears again on the next
                    // launch.
                    activity.finish()
                }
                else -> {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("https://examplecare.example/privacy-policy.php")
                    activity.startActivity(i)
                    // The button has closed the dialog; it shows again until the policy is accepted or declined.
                    check(activity)
                }
            }
        }
    }
}
