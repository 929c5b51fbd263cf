/*
 * Delivers one error message to an optional callback, swallowing anything it throws.
 */
package com.alrelor.app

class ApiThreadErr(private val c: Api.Cb<Any?>?, private val m: String) : () -> Unit {
    override fun invoke() {
        try { c?.onErr(m) } catch (_: Throwable) {}
    }
}
