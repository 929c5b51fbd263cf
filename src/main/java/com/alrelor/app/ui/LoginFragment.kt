/*
 * Builds a login screen entirely in code: a scroll view wraps one vertical column, and
 * onCreateView fills it once with either the login form or the signed-in profile card, depending
 * on Prefs.isLoggedIn(). The form checks its input, locks its button and calls Api.login. That
 * callback either stores the session and hands navigation to MainActivity, or restores the button
 * through showErr. The profile card reads name, role, logo and admin permission from Prefs, and
 * sends the admin and logout actions back to MainActivity. Both render paths write into the shared
 * column field, so it must be assigned before either one runs.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R
import java.util.Locale

/**
 * Staff login (EMAIL + PASSWORD), completed in a single step without OTP.
 *
 * After a successful login the token, name and role are saved to Prefs and
 * MainActivity.goPostLogin() is called. When a session already exists, a
 * profile card with admin panel and logout actions is shown instead.
 */
class LoginFragment : Fragment() {


    /**
     * Column that renderLogin and renderLogged append into. It is created in onCreateView, so
     * calling either render method before then throws UninitializedPropertyAccessException.
     */
    private lateinit var box: LinearLayout


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg))
            isFillViewport = true
        }
        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 28), Ui.dp(ctx, 20), Ui.dp(ctx, 24))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        scroll.addView(box)
        // Only one branch is built per view creation. Switching between the logged-out and
        // logged-in screens depends on MainActivity (goPostLogin, onAuthChanged), not on this
        // fragment rebuilding itself.
        if (Prefs.isLoggedIn()) {
            renderLogged()
        } else {
            renderLogin()
        }
        return scroll
    }


    // ── LOGIN FORM ──── shown when logged OUT ──────────────────────
    // Single step: email/password → session saved immediately (no OTP).
    private fun renderLogin() {
        val ctx = requireContext()


        // Ui.img receives the URL even when it is blank. In that case the bundled default logo is
        // set as the image afterwards.
        val logo = Ui.img(ctx, Prefs.getLogoUrl(), 0, 0, 20).apply {
            if (Prefs.getLogoUrl().isBlank()) setImageResource(R.drawable.ic_logo_default)
        }
        box.addView(logo, LinearLayout.LayoutParams(Ui.dp(ctx, 84), Ui.dp(ctx, 84)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        // A blank app name falls back to a fixed heading instead of leaving an empty title.
        box.addView(Ui.text(ctx, Prefs.getAppName().ifBlank { "Welcome Back" }, 21f,
            ctx.getColor(R.color.text_main), true).apply {
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(ctx, 16), 0, 0)
        })
        box.addView(Ui.text(ctx,
            "Staff & Admin — website panel er same email/password diye login korun.",
            12.5f, ctx.getColor(R.color.text_sub)).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 4), Ui.dp(ctx, 10), 0)
        })


        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(ctx, Color.WHITE, 18)
            elevation = Ui.dpF(ctx, 2f)
            setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 20), Ui.dp(ctx, 20), Ui.dp(ctx, 20))
        }
        val email = Ui.field(ctx, "you@example.com").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val pass = Ui.field(ctx, "Password").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Show/hide password toggle
        val passRow = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; addView(pass) }
        // The toggle keeps no flag of its own; it reads the variation bits of the field's input
        // type. Example: a masked field has TYPE_TEXT_VARIATION_PASSWORD, which is not
        // VISIBLE_PASSWORD, so shown is false, the field switches to visible text and the label
        // becomes "Hide password".
        val eye = Ui.text(ctx, "Show password", 11.5f, ctx.getColor(R.color.primary), true).apply {
            setPadding(Ui.dp(ctx, 2), Ui.dp(ctx, 6), 0, 0)
            setOnClickListener {
                val shown = (pass.inputType and InputType.TYPE_MASK_VARIATION) ==
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                pass.inputType = if (shown)
                    (android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
                else
                    (android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                // Puts the caret back at the end of the typed text after the input type changes.
                // Null text is treated as length 0.
                pass.setSelection(pass.text?.length ?: 0)
                text = if (shown) "Show password" else "Hide password"
            }
        }
        passRow.addView(eye)
        // Error banner starts as GONE so it takes no space. It is made visible by the blank-field
        // check below and by showErr.
        val err = TextView(ctx).apply {
            textSize = 12.5f
            setTextColor(ctx.getColor(R.color.danger))
            background = Ui.round(ctx, ctx.getColor(R.color.danger_soft), 10)
            gravity = Gravity.CENTER
            setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 9), Ui.dp(ctx, 10), Ui.dp(ctx, 9))
            visibility = View.GONE
        }
        val btn = Ui.btnPrimary(ctx, "LOGIN")


        // Direct login: on success the session is persisted and
        // MainActivity.goPostLogin() takes over navigation.
        btn.setOnClickListener {
            // The email is trimmed but the password is sent exactly as typed. A password of only
            // spaces, such as "   ", is still rejected because isBlank() is true for it.
            val e = email.text.toString().trim()
            val p = pass.text.toString()
            if (e.isBlank() || p.isBlank()) {
                err.text = "Email ar password duitai din."
                err.visibility = View.VISIBLE
                return@setOnClickListener
            }
            err.visibility = View.GONE
            // Locks the button while the request is in flight so repeated taps don't start
            // parallel logins. showErr unlocks it on failure; on success it stays locked because
            // navigation moves on.
            btn.isClickable = false
            btn.alpha = 0.6f
            btn.text = "LOGGING IN..."
            hideKeyboard()
            Api.login(e, p, object : Api.Cb<Pair<String, Api.User>> {
                override fun onOk(v: Pair<String, Api.User>) {
                    // If the fragment has been detached by the time the result arrives, the result
                    // is dropped, including a successful token. Nothing is saved and no navigation
                    // happens.
                    if (!isAdded) return
                    try {
                        // An empty token counts as a failure, so an empty session is never saved.
                        if (v.first.isBlank()) {
                            showErr(err, btn, "Server theke token ashe ni — abar try korun.")
                            return
                        }
                        // The session is stored before the toast and navigation, so Prefs already
                        // holds the token, name and role when goPostLogin runs.
                        Prefs.saveSession(v.first, v.second.name, v.second.role)
                        Toast.makeText(ctx, "Login successful — Welcome, ${v.second.name}!", Toast.LENGTH_LONG).show()
                        (activity as? MainActivity)?.goPostLogin()
                    } catch (_: Throwable) { }
                }

                // Shows the message from Api exactly as given and unlocks the button for another
                // try.
                override fun onErr(msg: String) {
                    if (!isAdded) return
                    showErr(err, btn, msg)
                }
            })
        }


        // Children are added in display order: email label and field, password row with its
        // toggle, the hidden error banner, then the button.
        form.addView(Ui.fieldLabel(ctx, "EMAIL"))
        form.addView(email)
        form.addView(Ui.fieldLabel(ctx, "PASSWORD"))
        form.addView(passRow)
        form.addView(err, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, Ui.dp(ctx, 12), 0, 0)
        })
        form.addView(btn, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, Ui.dp(ctx, 16), 0, 0)
        })
        box.addView(form, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, Ui.dp(ctx, 22), 0, 0)
        })


        box.addView(Ui.text(ctx,
            "App nijer secure token use kore — website e OTP ON thakleo app e OTP lagbe na. · v1.3.56",
            11f, ctx.getColor(R.color.text_hint)).apply {
            gravity = Gravity.CENTER
            setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 16), Ui.dp(ctx, 10), 0)
        })
    }


    /**
     * Counterpart to the locking steps in the click handler: makes the button clickable again,
     * restores full opacity and the "LOGIN" label, and shows the message in the banner.
     */
    internal fun showErr(err: TextView, btn: TextView, msg: String) {
        err.text = msg; err.visibility = View.VISIBLE
        btn.isClickable = true; btn.alpha = 1f; btn.text = "LOGIN"
    }


    // ── LOGGED-IN PROFILE ──── shown when logged IN ───────────────
    private fun renderLogged() {
        val ctx = requireContext()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(ctx, Color.WHITE, 18)
            elevation = Ui.dpF(ctx, 2f)
            setPadding(Ui.dp(ctx, 22), Ui.dp(ctx, 24), Ui.dp(ctx, 22), Ui.dp(ctx, 24))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // A non-blank logo URL gives an image avatar. Otherwise a coloured circle with the user's
        // initial is shown at the same 68dp size.
        if (Prefs.getLogoUrl().isNotBlank()) {
            val avatar = Ui.img(ctx, Prefs.getLogoUrl(), 0, 0, 34)
            card.addView(avatar, LinearLayout.LayoutParams(Ui.dp(ctx, 68), Ui.dp(ctx, 68)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
        } else {
            // Fallback: initials circle when no logo URL is set.
            val initials = Prefs.getUserName().trim().take(1).uppercase(Locale.ROOT).ifBlank { "U" }
            // The initial is the first character of the trimmed user name, uppercased with
            // Locale.ROOT; a blank name gives "U". Example: " rahim" becomes "R".
            val circle = TextView(ctx).apply {
                text = initials; textSize = 24f; setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                background = Ui.circle(ctx, ctx.getColor(R.color.primary))
                gravity = Gravity.CENTER
            }
            card.addView(circle, LinearLayout.LayoutParams(Ui.dp(ctx, 68), Ui.dp(ctx, 68)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }
        card.addView(Ui.text(ctx, Prefs.getUserName().ifBlank { "Logged in" }, 17f,
            ctx.getColor(R.color.text_main), true).apply {
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(ctx, 12), 0, 0)
        })
        // Super-admin status overrides the stored role label. Otherwise the role is uppercased
        // with Locale.ROOT, so "admin" always becomes "ADMIN" whatever the device locale.
        card.addView(Ui.softChip(ctx, if (Prefs.isSuperAdmin()) "SUPER ADMIN" else Prefs.getUserRole().uppercase(Locale.ROOT),
            ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                setMargins(0, Ui.dp(ctx, 8), 0, 0)
            })
        card.addView(Ui.text(ctx,
            "Permission-wise panel — apnar role onujayi section gulo dekhaben.",
            11.5f, ctx.getColor(R.color.text_sub)).apply {
            gravity = Gravity.CENTER
            setPadding(0, Ui.dp(ctx, 12), 0, 0)
        })
        // Admin panel button only for users allowed to open it; logout for everyone.
        if (Prefs.getCanOpenAdmin()) {
            // Only added when Prefs.getCanOpenAdmin() is true. AdminFragment is opened through
            // MainActivity.openFragment.
            val adminBtn = Ui.btnPrimary(ctx, "OPEN ADMIN PANEL")
            adminBtn.setOnClickListener { (activity as? MainActivity)?.openFragment(AdminFragment()) }
            card.addView(adminBtn, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, Ui.dp(ctx, 18), 0, 0)
            })
        }
        val logoutBtn = Ui.btn(ctx, "LOGOUT", Color.WHITE, ctx.getColor(R.color.danger), ctx.getColor(R.color.danger))
        logoutBtn.setOnClickListener {
            // Logout runs only after the dialog is confirmed. Prefs.logout clears the session,
            // then onAuthChanged lets MainActivity react. Cancel has a null listener, so the
            // dialog just closes.
            AlertDialog.Builder(ctx)
                .setTitle("Logout?")
                .setMessage("Apnar session remove hoye jabe.")
                .setPositiveButton("Logout") { _, _ ->
                    Prefs.logout()
                    (activity as? MainActivity)?.onAuthChanged()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        card.addView(logoutBtn, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, Ui.dp(ctx, 10), 0, 0)
        })


        box.addView(card, LinearLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, Ui.dp(ctx, 16), 0, 0)
        })

    }


    /**
     * Uses the window token of this fragment's view. Any exception is swallowed so that hiding the
     * keyboard never stops the login request from being sent.
     */
    private fun hideKeyboard() {
        try {
            val imm = requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (_: Exception) { }
    }


}

/**
 * File-private shorthand for MATCH_PARENT, used for the width of the form rows and cards.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
