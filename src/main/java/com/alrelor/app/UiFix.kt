/*
 * Spinner helpers: one sets the platform's dropdown item layout on any adapter, and the other
 * builds a white rounded popup background, returning null if building it throws.
 */
package com.alrelor.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ArrayAdapter

object UiFix {

    @JvmStatic
    fun dropDown(adapter: ArrayAdapter<*>) {
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    @JvmStatic
    fun popupBg(context: Context): Drawable? {
        return try {
            GradientDrawable().apply {
                setColor(Color.WHITE)
                // The 14dp radius is converted to pixels by screen density; at density 2.0 it is
                // 28 pixels.
                cornerRadius = 14f * context.resources.displayMetrics.density
            }
        } catch (e: Throwable) {
            null
        }
    }
}
