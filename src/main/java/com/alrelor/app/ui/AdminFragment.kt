package com.alrelor.app.ui

/**
 * Private to this file, so copies in other files don't clash.
 */
private const val MATCH = -1
