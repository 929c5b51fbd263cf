/*
 * Uploads a job application form and resume as multipart, returning the application number.
 */
package com.alrelor.app

import java.io.File

internal class ApplyJobCall(private val fields: Map<String, String>, private val resume: File) :
    () -> Api.ApplyResult {
    override fun invoke(): Api.ApplyResult {
        val exts = arrayOf("pdf", "doc", "docx")
        while (true) {
            // On failure, switch once to the fallback base and retry
            val o = try {
                Api.multipart("apply.php", fields, "resume", resume, exts)
            } catch (e: Exception) {
                // Already on the fallback, the error is rethrown, so the loop makes at most two
                // attempts; the switch stays in Api.activeBase for later calls.
                if (Api.activeBase == Api.fallbackBase) throw e
                Api.activeBase = Api.fallbackBase
                continue
            }
            if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Application failed"))
            return Api.ApplyResult(o.optString("application_no", ""))
        }
    }
}
