/*
 * Fetches the admin user list through Api.adm, checks it with Api.throwIfErr, and maps each list
 * entry to an Api.AdmUser.
 */
package com.alrelor.app

import org.json.JSONArray

internal object AdmUsersCall : () -> List<Api.AdmUser> {
    override fun invoke(): List<Api.AdmUser> {
        val o = Api.adm(AdmUsersRequest)
        Api.throwIfErr(o)
        // A missing list yields an empty result rather than an error.
        val arr = o.optJSONArray("list") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            val id = it.optInt("id")
            val name = it.optString("name")
            val email = it.optString("email")
            val role = it.optString("role")
            val photoUrl = it.optString("photo_url")
            // Users whose entry lacks is_active count as active.
            val isActive = it.optBoolean("is_active", true)
            val isSuperAdmin = it.optBoolean("is_super_admin")
            // Permissions are kept as raw JSON text, or empty when absent.
            val permissions = it.optJSONObject("permissions")?.toString() ?: ""
            Api.AdmUser(id, name, email, role, photoUrl, isActive, isSuperAdmin, permissions)
        }
    }
}
