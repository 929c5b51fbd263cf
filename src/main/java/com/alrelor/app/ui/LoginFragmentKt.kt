@file:JvmName("LoginFragmentKt")

package com.alrelor.app.ui

import android.view.ViewGroup

/**
 * File-private short name for MATCH_PARENT, used only within this file.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
