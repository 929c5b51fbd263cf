/*
 * Builds a scrollable staff-management screen whose controls are gated by permission checks on the
 * "users" resource. It fills a list from an asynchronous user fetch. onCreateView lays out the
 * header and an optional add button, then calls load, which shows a loader, requests the users and
 * hands them to render to build one card per user. Save, toggle and delete call the API and, on
 * success, call load again, so the list is rebuilt from a fresh fetch rather than patched locally.
 * showForm builds an add/edit dialog with a checkbox grid, and collectPerms turns that grid into
 * the permissions string sent on save.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alrelor.app.Api
import com.alrelor.app.MainActivity
import com.alrelor.app.Prefs
import com.alrelor.app.R
import com.alrelor.app.ui.Ui.dp
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Shorthand layout sizes used by the LayoutParams calls throughout this file.
 */
private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Staff management — list, add, edit, permissions,
 * activate/deactivate, delete.
 */
class AdminUsersFragment : Fragment() {

    companion object {
        /**
         * Each pair is a JSON key and its display label. The key is the field name read when
         * prefilling the grid and written by collectPerms, and list order sets the row order of
         * the grid.
         */
        val RESOURCES = listOf(
            "appointments" to "Appointments", "notices" to "Notices",
            "messages" to "Messages", "doctors" to "Doctors",
            "services" to "Services", "categories" to "Categories",
            "gallery" to "Gallery", "jobs" to "Jobs / Careers",
            "users" to "Staff Mgmt", "settings" to "Settings",
            "about" to "About Sections"
        )
        /**
         * List order sets the grid's column order and its header letters (V, A, E, D). Each action
         * becomes a 0/1 field inside a resource's JSON object.
         */
        val ACTIONS = listOf("view", "add", "edit", "delete")
    }

    /**
     * Assigned only after the view-permission check passes. load and render rely on it, and on the
     * locked path it stays unassigned because load is never reached.
     */
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(ctx.getColor(R.color.bg)); isFillViewport = true
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 24))
        }
        scroll.addView(root)
        // The back action goes through MainActivity. If the host activity is some other type, the
        // safe cast yields null and the tap does nothing.
        root.addView(Ui.subHeader(ctx, "Staff / Users") {
            (activity as? MainActivity)?.openFragment(AdminFragment())
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, 0, 0, dp(ctx, 12)) })

        // Permission lock
        if (!Prefs.can("users", "view")) { root.addView(lockedView(ctx)); return scroll }

        // Without add permission the button is never created, so showForm(null) cannot be reached
        // from this screen.
        if (Prefs.can("users", "add")) {
            root.addView(Ui.btnPrimary(ctx, "+  Add New Staff").apply {
                setOnClickListener { showForm(null) }
            }, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, 0, 0, dp(ctx, 12)) })
        }

        // This container is the only view that load, render and the error path clear and refill;
        // the header and add button above it stay put.
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)

        load()
        return scroll
    }

    /**
     * Builds the centered shield badge, title and message that replace the whole list when the
     * user lacks view permission.
     */
    private fun lockedView(ctx: Context): LinearLayout {
        val lay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 60), 0, 0)
        }
        val badge = Ui.iconBadge(ctx, R.drawable.ic_shield,
            ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft), 64, 30)
        lay.addView(badge.frame,
            LinearLayout.LayoutParams(dp(ctx, 64), dp(ctx, 64)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        lay.addView(Ui.text(ctx, "Access denied", 15f, ctx.getColor(R.color.text_main), true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(ctx, 12), 0, 0)
        })
        lay.addView(Ui.text(ctx, "Staff management er permission apnar account e nai.",
            12.5f, ctx.getColor(R.color.text_sub)).apply {
            gravity = Gravity.CENTER; setPadding(dp(ctx, 20), dp(ctx, 6), dp(ctx, 20), 0)
        })
        return lay
    }

    /**
     * Clears the list and shows a loader before requesting, so every reload triggered by a retry,
     * save, toggle or delete replaces the old cards instead of appending to them. The error view's
     * retry action calls load again.
     */
    private fun load() {
        val ctx = requireContext()
        list.removeAllViews(); list.addView(Ui.loaderView(ctx))
        Api.admUsers(object : Api.Cb<List<Api.AdmUser>> {
            // Replies can arrive after the fragment is detached, and isAdded stops render from
            // calling requireContext on a detached fragment.
            override fun onOk(v: List<Api.AdmUser>) { if (isAdded) render(v) }
            override fun onErr(msg: String) {
                if (!isAdded) return
                list.removeAllViews(); list.addView(Ui.errorView(ctx, msg) { load() })
            }
        })
    }

    /**
     * Clears the list, then adds one card per user in the order received. An empty list gets a
     * single empty-state view and no cards.
     */
    private fun render(items: List<Api.AdmUser>) {
        val ctx = requireContext()
        list.removeAllViews()
        if (items.isEmpty()) { list.addView(Ui.emptyView(ctx, "Kono staff account nei. Add korun.")); return }

        for (u in items) {
            val card = Ui.card(ctx)
            // avatar + name + role chip row
            val top = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            top.addView(TextView(ctx).apply {
                // Takes the first character of the trimmed name and uppercases it with
                // Locale.ROOT, so the result does not depend on device language. For example, "
                // rahim" gives "R", while a blank name gives "" and falls back to "U".
                text = u.name.trim().take(1).uppercase(Locale.ROOT).ifBlank { "U" }
                textSize = 16f; setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                // Inactive users get a hint-colored circle instead of the primary color, alongside
                // the INACTIVE chip added below.
                background = Ui.circle(ctx, ctx.getColor(
                    if (u.isActive) R.color.primary else R.color.text_hint))
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(dp(ctx, 44), dp(ctx, 44)))
            top.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 12), 0, 0, 0)
                addView(Ui.text(ctx, u.name, 14.5f, ctx.getColor(R.color.text_main), true))
                addView(Ui.text(ctx, u.email, 11.5f, ctx.getColor(R.color.text_sub)))
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            top.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.END
                addView(Ui.softChip(ctx, roleLabel(u),
                    ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)))
                if (!u.isActive) addView(Ui.softChip(ctx, "INACTIVE",
                    ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft)),
                    LinearLayout.LayoutParams(WRAP, WRAP).apply {
                        setMargins(0, dp(ctx, 4), 0, 0); gravity = Gravity.END
                    })
            })
            card.addView(top)

            // action buttons
            val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // The edit permission gates both the edit button and the activate/deactivate toggle.
            if (Prefs.can("users", "edit")) {
                actions.addView(Ui.btnSmall(ctx, "Edit + Permissions",
                    ctx.getColor(R.color.primary), ctx.getColor(R.color.primary_soft)).apply {
                    setOnClickListener { showForm(u) }
                })
                actions.addView(Ui.btnSmall(ctx, if (u.isActive) "Deactivate" else "Activate",
                    ctx.getColor(if (u.isActive) R.color.warning else R.color.success),
                    ctx.getColor(if (u.isActive) R.color.warning_soft else R.color.success_soft)).apply {
                    setOnClickListener {
                        // Sends the opposite of the isActive captured when render ran. Reloading
                        // on success redraws the card, so a second tap sends the new opposite.
                        Api.admToggleUser(u.id, !u.isActive, object : Api.Cb<String> {
                            override fun onOk(v: String) { if (isAdded) { Ui.toast(ctx, v); load() } }
                            override fun onErr(msg: String) {
                                if (isAdded) AlertDialog.Builder(ctx).setMessage(msg)
                                    .setPositiveButton("OK", null).show()
                            }
                        })
                    }
                }, LinearLayout.LayoutParams(WRAP, WRAP).apply { leftMargin = dp(ctx, 8) })
            }
            // A super admin never gets a Remove button, whatever the viewer's delete permission.
            if (Prefs.can("users", "delete") && !u.isSuperAdmin) {
                actions.addView(Ui.btnSmall(ctx, "Remove",
                    ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_soft)).apply {
                    setOnClickListener {
                        // The delete request is inside the confirm block, so nothing is sent
                        // unless the dialog's action is taken.
                        Ui.confirm(ctx, "Remove staff?", "${u.name} — account permanently remove hobe.",
                            "Remove") {
                            Api.admDeleteUser(u.id, object : Api.Cb<String> {
                                override fun onOk(v: String) { if (isAdded) { Ui.toast(ctx, v); load() } }
                                override fun onErr(msg: String) {
                                    if (isAdded) AlertDialog.Builder(ctx).setMessage(msg)
                                        .setPositiveButton("OK", null).show()
                                }
                            })
                        }
                    }
                }, LinearLayout.LayoutParams(WRAP, WRAP).apply { leftMargin = dp(ctx, 8) })
            }
            // The action row is added only when at least one button exists, so a card with no
            // permitted actions gets no empty row with a top margin.
            if (actions.childCount > 0) card.addView(actions,
                LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, dp(ctx, 12), 0, 0) })

            list.addView(card,
                LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, 0, 0, dp(ctx, 12)) })
        }
    }

    /**
     * The super-admin flag takes precedence over role. Any role other than "admin", including
     * unknown values, shows as STAFF.
     */
    private fun roleLabel(u: Api.AdmUser): String = when {
        u.isSuperAdmin -> "SUPER ADMIN"
        u.role == "admin" -> "ADMIN"
        else -> "STAFF"
    }

    // ── Add / edit dialog (with permission checkbox grid) ──
    private fun showForm(existing: Api.AdmUser?) {
        // When existing is null the form is in add mode: fields start empty, the role starts as
        // "staff", every box starts unchecked and id 0 is sent on save.
        val ctx = requireContext()
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 10), dp(ctx, 20), 0)
        }
        val nameF = Ui.field(ctx, "Full name", existing?.name ?: "")
        val emailF = Ui.field(ctx, "Email address", existing?.email ?: "").apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        // The password field is never prefilled, even when editing; only what the user types is
        // sent.
        val passF = Ui.field(ctx, if (existing == null) "Password (min 6)" else "New password (blank = no change)").apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        form.addView(Ui.text(ctx, if (existing == null) "Add Staff" else "Edit Staff — ${existing.name}",
            15f, ctx.getColor(R.color.text_main), true))
        addField(form, ctx, "Name *", nameF)
        addField(form, ctx, "Email *", emailF)
        addField(form, ctx, "Password", passF)

        // role selector
        form.addView(Ui.fieldLabel(ctx, "Role"))
        // The button listeners and the save handler both capture this local var, so the value read
        // on save is the last role tapped. A super admin is forced to "admin", which makes
        // collectPerms return an empty string for them.
        var role = existing?.role ?: "staff"
        if (existing?.isSuperAdmin == true) role = "admin"
        val roleRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val btnStaff = roleBtn(ctx, "Staff", role == "staff")
        val btnAdmin = roleBtn(ctx, "Admin (full access)", role == "admin")
        // Each tap updates the captured role and repaints both buttons. The flag passed to
        // paintRole is true when Staff should look selected.
        btnStaff.setOnClickListener { role = "staff"; paintRole(btnStaff, btnAdmin, true) }
        btnAdmin.setOnClickListener { role = "admin"; paintRole(btnStaff, btnAdmin, false) }
        roleRow.addView(btnStaff, LinearLayout.LayoutParams(0, WRAP, 1f).apply { rightMargin = dp(ctx, 6) })
        roleRow.addView(btnAdmin, LinearLayout.LayoutParams(0, WRAP, 1f))
        form.addView(roleRow, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, dp(ctx, 4), 0, 0) })

        // permission grid
        form.addView(Ui.text(ctx, "Permissions (staff role er jonno — admin sob pabe)", 12f,
            ctx.getColor(R.color.text_sub), true).apply { setPadding(0, dp(ctx, 14), 0, dp(ctx, 6)) })

        val grid = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(ctx, 0xFFF7F8FA.toInt(), 12)
            setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
        }
        val boxes = LinkedHashMap<String, CheckBox>()   // "resource.action" → box
        // A null or malformed permissions string falls back to an empty object, so every box
        // starts unchecked instead of the dialog failing to open.
        val permsObj = try { JSONObject(existing?.permissions ?: "{}") } catch (e: Exception) { JSONObject() }

        val hdr = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // The blank weighted cell on the left lines the action letters up over the 34dp checkbox
        // columns in each row.
        hdr.addView(Ui.text(ctx, "", 10f, ctx.getColor(R.color.text_hint)),
            LinearLayout.LayoutParams(0, WRAP, 1f))
        ACTIONS.forEach { a ->
            hdr.addView(Ui.text(ctx, a.take(1).uppercase(Locale.ROOT), 10f, ctx.getColor(R.color.text_hint), true),
                LinearLayout.LayoutParams(dp(ctx, 34), WRAP).apply { gravity = Gravity.CENTER })
        }
        grid.addView(hdr)

        RESOURCES.forEach { (res, label) ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(Ui.text(ctx, label, 11.5f, ctx.getColor(R.color.text_main)),
                LinearLayout.LayoutParams(0, WRAP, 1f))
            // rp is null when the resource key is missing. A box is checked only when its action
            // holds exactly 1, so {"notices":{"view":1,"edit":0}} checks only the Notices view
            // box.
            val rp = permsObj.optJSONObject(res)
            ACTIONS.forEach { a ->
                val cb = CheckBox(ctx).apply {
                    isChecked = rp != null && rp.optInt(a, 0) == 1
                    scaleX = 0.85f; scaleY = 0.85f
                }
                // Keys are built as resource dot action, for example "notices.view". collectPerms
                // looks boxes up by the same format.
                boxes["$res.$a"] = cb
                row.addView(cb, LinearLayout.LayoutParams(dp(ctx, 34), WRAP).apply { gravity = Gravity.CENTER })
            }
            grid.addView(row)
        }
        form.addView(grid, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(0, 0, 0, dp(ctx, 8)) })

        // The positive button gets a null listener here and a real one after show(), so tapping
        // SAVE does not auto-dismiss. Validation failures then leave the dialog open.
        val dlg = AlertDialog.Builder(ctx)
            .setView(wrapScroll(ctx, form))
            .setPositiveButton("SAVE", null).setNegativeButton("Cancel", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Name and email are trimmed but the password is not, so leading or trailing spaces
            // count toward its length.
            val name = nameF.text.toString().trim()
            val email = emailF.text.toString().trim()
            val pass = passF.text.toString()
            // Checks run in order and only the first failure is shown; each failing branch returns
            // before any request is sent.
            when {
                name.length < 3 -> { Ui.toast(ctx, "Full name din (min 3)."); return@setOnClickListener }
                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                    Ui.toast(ctx, "Valid email din."); return@setOnClickListener }
                // A password is required only for a new account. When editing, a blank password is
                // still sent, and the label says blank means no change; a typed one needs 6 too.
                (existing == null || pass.isNotEmpty()) && pass.length < 6 -> { Ui.toast(ctx, "Password min 6 characters."); return@setOnClickListener }
            }
            // A new user is sent id 0 and a null active flag, while an edit keeps the current
            // flag. The dialog closes only in onOk; an error opens a separate alert and leaves the
            // form and its input intact.
            Api.admSaveUser(existing?.id ?: 0, name, email, pass, role,
                collectPerms(role, boxes), existing?.isActive,
                object : Api.Cb<String> {
                    override fun onOk(v: String) {
                        if (!isAdded) return; dlg.dismiss(); Ui.toast(ctx, v); load()
                    }
                    override fun onErr(msg: String) {
                        if (isAdded) AlertDialog.Builder(ctx).setMessage(msg)
                            .setPositiveButton("OK", null).show()
                    }
                })
        }
    }

    /**
     * Adds the label and then the field, so each label sits directly above its input.
     */
    private fun addField(form: LinearLayout, ctx: Context, label: String, f: TextView) {
        form.addView(Ui.fieldLabel(ctx, label)); form.addView(f)
    }

    /**
     * For a non-admin, writes every resource with every action as an explicit 0 or 1. If only
     * notices.view is checked, the result is
     * {"appointments":{"view":0,"add":0,"edit":0,"delete":0},"notices":{"view":1,"add":0,...},...}.
     * For admin, the checkbox states are ignored.
     */
    private fun collectPerms(role: String, boxes: Map<String, CheckBox>): String {
        if (role == "admin") return ""   // admins have full access
        return JSONObject().apply {
            RESOURCES.forEach { (res, _) ->
                put(res, JSONObject().apply {
                    ACTIONS.forEach { a -> put(a, if (boxes["$res.$a"]?.isChecked == true) 1 else 0) }
                })
            }
        }.toString()
    }

    /**
     * An active button is white on primary, and an inactive one is sub-text on light gray. These
     * are the same two looks paintRole toggles between.
     */
    private fun roleBtn(ctx: Context, label: String, active: Boolean): TextView =
        Ui.btnSmall(ctx, label,
            if (active) Color.WHITE else ctx.getColor(R.color.text_sub),
            if (active) ctx.getColor(R.color.primary) else 0xFFF0F2F5.toInt()).apply { isClickable = true }

    /**
     * Always paints the two buttons in opposite states, so exactly one appears selected.
     */
    private fun paintRole(staff: TextView, admin: TextView, staffActive: Boolean) {
        val ctx = staff.context
        Ui.btnSmallPaint(staff, staffActive, ctx)
        Ui.btnSmallPaint(admin, !staffActive, ctx)
    }

    /**
     * Wraps the form so the tall permission grid can scroll inside the dialog on short screens.
     */
    private fun wrapScroll(ctx: Context, form: LinearLayout): ScrollView =
        ScrollView(ctx).apply { addView(form) }
}
