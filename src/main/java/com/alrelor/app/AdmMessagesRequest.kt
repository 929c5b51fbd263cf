/*
 * Fetches admin messages unchecked with the given token, shaped like Api.adm blocks.
 */
package com.alrelor.app

import org.json.JSONObject

object AdmMessagesRequest : (String) -> JSONObject {
    override fun invoke(token: String) =
        Api.call("admin_messages.php", "GET", null, token)
}
