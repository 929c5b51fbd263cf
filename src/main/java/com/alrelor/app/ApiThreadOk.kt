/*
 * Delivers one result value to an optional callback, swallowing anything it throws.
 */
package com.alrelor.app

class ApiThreadOk(private val c: Api.Cb<Any?>?, private val v: Any?) : () -> Unit {
    override fun invoke() {
        try { c?.onOk(v) } catch (_: Throwable) {}
    }
}
