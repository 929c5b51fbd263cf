/*
 * Posts the trimmed email and the password as JSON to login.php, and on success builds an
 * Api.User, stores its permissions through Prefs and returns the token paired with that user.
 */
package com.alrelor.app

import kotlin.text.trim
import org.json.JSONObject

class LoginAction(
    private val email: String,
    private val password: String
) : () -> Pair<String, Api.User> {
    override fun invoke(): Pair<String, Api.User> {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        val res = Api.call("login.php", "POST", body.toString(), null, true)
        // Any response without a true success flag throws here, so permissions are saved only
        // after a successful response.
        if (!res.optBoolean("success")) throw Api.ApiError(Api.parseErr(res, "Login failed"))

        // A missing user object gives a User with id 0 and empty strings, and permissions become
        // an empty string.
        val u = res.optJSONObject("user") ?: JSONObject()
        val user = Api.User(
            id = u.optInt("id"),
            name = u.optString("name"),
            email = u.optString("email"),
            role = u.optString("role"),
            photoUrl = u.optString("photo_url"),
            isSuperAdmin = u.optBoolean("is_super_admin"),
            permissions = u.optJSONObject("permissions")?.toString() ?: ""
        )
        // Store the user's permissions locally.
        Prefs.savePermissions(user.isSuperAdmin, user.permissions)
        // The token is empty when the response has none.
        return res.optString("token", "") to user
    }
}
