package com.alrelor.app.ui

import android.view.ViewGroup

/**
 * Private to this file, as a short form of MATCH_PARENT.
 */
private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
