/*
 * Posts a JSON object to the given endpoint through Api.adm and returns the response.
 */
package com.alrelor.app

import org.json.JSONObject

class MobApiAction(
    private val endpoint: String,
    private val json: JSONObject
) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.adm {
        Api.call(endpoint, "POST", json.toString(), it)
    }
}
