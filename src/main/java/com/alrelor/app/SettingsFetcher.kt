/*
 * Reads clinic settings from settings.php, taking each value from the response's top level rather
 * than a nested object.
 */
package com.alrelor.app

object SettingsFetcher : () -> Api.Settings {
    override fun invoke(): Api.Settings {
        val res = Api.call("settings.php", "GET")
        Api.throwIfErr(res)
        // Absent keys take the defaults given here.
        return Api.Settings(
            res.optString("app_name", "Demo Care"),
            res.optString("logo_url", ""),
            res.optString("phone", ""),
            res.optString("email", ""),
            res.optString("address", ""),
            res.optString("website", "https://clinic.example")
        )
    }
}
