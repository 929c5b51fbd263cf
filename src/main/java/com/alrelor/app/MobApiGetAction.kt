/*
 * A task for mobApiGet that GETs path with the saved admin token and returns the reply unchanged.
 */
package com.alrelor.app

class MobApiGetAction(private val path: String) : () -> Any? {
    override fun invoke(): Any? {
        return Api.adm { Api.call(path, "GET", null, it) }
    }
}
