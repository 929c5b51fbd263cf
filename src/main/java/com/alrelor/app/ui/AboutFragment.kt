package com.alrelor.app.ui

import android.view.ViewGroup

/**
 * File-private, so each fragment file can declare MATCH without clashing.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
