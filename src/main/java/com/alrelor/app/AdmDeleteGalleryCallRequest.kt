/*
 * Posts the prebuilt delete body to admin_gallery.php, passing along the string that Api.adm
 * supplies.
 */
package com.alrelor.app

import org.json.JSONObject

internal class AdmDeleteGalleryCallRequest(
    private val body: JSONObject,
) : (String) -> JSONObject {
    override fun invoke(t: String): JSONObject =
        Api.call("admin_gallery.php", "POST", body.toString(), t)
}
