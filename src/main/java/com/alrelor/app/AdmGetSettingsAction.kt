/*
 * Loads the site settings from admin_settings.php into Api.AdmSettings, reading the six fields
 * from the top level of the response.
 */
package com.alrelor.app

object AdmGetSettingsAction : () -> Api.AdmSettings {
    override fun invoke(): Api.AdmSettings {
        val j = Api.adm { Api.call("admin_settings.php", "GET", null, it) }
        Api.throwIfErr(j)
        // Absent keys become empty strings.
        return Api.AdmSettings(j.optString("app_name"), j.optString("site_name"),
            j.optString("phone"), j.optString("email"),
            j.optString("address"), j.optString("logo_url"))
    }
}
