/*
 * Loads services.php and turns each object in its services array into an Api.Service.
 */
package com.alrelor.app

import org.json.JSONArray

object ServicesFetcher : () -> List<Api.Service> {
    override fun invoke(): List<Api.Service> {
        val res = Api.call("services.php", "GET")
        Api.throwIfErr(res)
        val arr = res.optJSONArray("services") ?: JSONArray()
        // is_featured defaults to false and id to 0 when absent, and an element that is not an
        // object throws.
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { o ->
                Api.Service(
                    o.optInt("id"), o.optString("name"), o.optString("category"),
                    o.optString("description"), o.optString("details"),
                    o.optString("image_url"), o.optBoolean("is_featured")
                )
            }
    }
}
