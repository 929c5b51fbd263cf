/*
 * Keeps the app's session, branding and permission values in one private SharedPreferences file
 * and answers access checks from them. init must run before any other member, because every getter
 * and setter goes through sp, which is assigned only there. Session strings and the permissions
 * JSON pass through Sec.enc before writing and Sec.dec on reading, and a null result reads back as
 * an empty string. Branding values are stored as given. can and getCanOpenAdmin check super-admin
 * first, then role, then per-resource flags from the stored JSON.
 */
package com.alrelor.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

object Prefs {

    /**
     * Unset until init runs; any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("alrelor_prefs", Context.MODE_PRIVATE)
    }

    // ==============================
    // Core session
    // ==============================
    fun getToken(): String = Sec.dec(sp.getString("token", "")) ?: ""
    /**
     * apply() writes to disk asynchronously, but a getter called right after it already sees the
     * new value in memory.
     */
    fun setToken(v: String) = sp.edit().putString("token", Sec.enc(v)).apply()

    fun getUserName(): String = Sec.dec(sp.getString("user_name", "")) ?: ""
    fun setUserName(v: String) = sp.edit().putString("user_name", Sec.enc(v)).apply()

    fun getUserRole(): String = Sec.dec(sp.getString("user_role", "")) ?: ""
    fun setUserRole(v: String) = sp.edit().putString("user_role", Sec.enc(v)).apply()

    // ==============================
    // Branding (can stay plaintext)
    // ==============================
    fun getAppName(): String = sp.getString("app_name", "T Dot Com") ?: "T Dot Com"
    fun setAppName(v: String) = sp.edit().putString("app_name", v).apply()

    fun getLogoUrl(): String = sp.getString("logo_url", "") ?: ""
    fun setLogoUrl(v: String) = sp.edit().putString("logo_url", v).apply()

    fun getSitePhone(): String = sp.getString("site_phone", "") ?: ""
    fun setSitePhone(v: String) = sp.edit().putString("site_phone", v).apply()

    // ==============================
    // Permissions / superadmin
    // ==============================
    fun isSuperAdmin(): Boolean {
        // A result of -1 means the encoded string gave no answer, so the plain Boolean is read
        // instead; otherwise only 1 counts as true.
        val dec = Sec.decBool(sp.getString("is_super_admin_s", ""))
        if (dec != -1) return dec == 1

        // plaintext fallback
        return sp.getBoolean("is_super_admin", false)
    }
    /**
     * Both forms are written in one edit, so either read path in isSuperAdmin finds a value.
     */
    fun setSuperAdmin(v: Boolean) {
        sp.edit()
            .putBoolean("is_super_admin", v)
            .putString("is_super_admin_s", Sec.encBool(v))
            .apply()
    }

    // permissions JSON is stored encrypted
    fun getPermissionsJson(): String = Sec.dec(sp.getString("permissions", "")) ?: ""
    fun setPermissionsJson(v: String) = sp.edit().putString("permissions", Sec.enc(v)).apply()

    /**
     * For example, with stored JSON {"jobs":{"view":1}}, can("jobs","view") is true, but a value
     * of 2 or a missing key denies unless the user is super-admin or has role "admin".
     */
    fun can(res: String, act: String): Boolean {
        if (isSuperAdmin()) return true
        val role = getUserRole()
        if (role == "admin") return true
        return permFlag(res, act) == 1
    }

    fun isLoggedIn(): Boolean = getToken().isNotBlank()

    // ==============================
    // Convenience session helpers
    // ==============================
    fun isAdminLike(): Boolean {
        // Role "staff" passes here but not in can, so staff still need permission flags to reach
        // any section.
        return getUserRole() == "admin" || getUserRole() == "staff" || isSuperAdmin()
    }

    fun getCanOpenAdmin(): Boolean {
        if (!isAdminLike()) return false
        val keys = listOf(
            "appointments", "notices", "messages",
            "doctors", "services", "gallery", "jobs",
            "users", "settings"
        )
        // True as soon as one listed section allows "view".
        return keys.any { can(it, "view") }
    }

    fun saveSession(token: String, name: String, role: String) {
        setToken(token)
        setUserName(name)
        setUserRole(role)
    }

    fun savePermissions(isSuper: Boolean, permsJson: String) {
        setSuperAdmin(isSuper)
        setPermissionsJson(permsJson)
    }

    fun logout() {
        // clear() also removes branding keys, so getAppName returns its default again afterwards.
        sp.edit().clear().apply()
    }

    // ==============================
    // Permission parsing
    // ==============================
    private fun permFlag(res: String, act: String): Int {
        // Every missing piece yields 0: blank JSON, no object under res, no act key, or a parse
        // error caught below. For example, {"jobs":"x"} gives 0 because optJSONObject returns null
        // for a non-object.
        try {
            val json = getPermissionsJson()
            if (json.isBlank()) return 0
            val obj = JSONObject(json)
            val r = obj.optJSONObject(res) ?: return 0
            return r.optInt(act, 0)
        } catch (e: Exception) {
            return 0
        }
    }
}
