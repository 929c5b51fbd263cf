@file:JvmName("GalleryFragmentKt")

package com.alrelor.app.ui

import android.view.ViewGroup

/**
 * Short name for MATCH_PARENT, internal so other files in the module can use it.
 */
internal const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
