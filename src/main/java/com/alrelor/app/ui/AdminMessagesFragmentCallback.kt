/*
 * Api callback for marking a message read: on success it toasts the reply and reloads the
 * fragment's list; on failure it shows an alert; both are skipped once the fragment is detached.
 */
package com.alrelor.app.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.alrelor.app.Api

private class MarkReadCallback(private val fragment: AdminMessagesFragment, private val ctx: Context) : Api.Cb<String> {
    override fun onOk(v: String) { if (!fragment.isAdded) return
        Toast.makeText(ctx, v, Toast.LENGTH_SHORT).show(); fragment.load() }
    override fun onErr(msg: String) { if (!fragment.isAdded) return
        AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show() }
}
