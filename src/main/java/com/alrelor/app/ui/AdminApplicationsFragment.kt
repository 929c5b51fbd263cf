package com.alrelor.app.ui

import android.view.ViewGroup

/**
 * Private to this file; AboutFragment declares its own separate MATCH.
 */
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
