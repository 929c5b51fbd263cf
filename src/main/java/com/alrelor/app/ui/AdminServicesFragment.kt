/*
 * Declares only a file-private MATCH constant, the MATCH_PARENT layout value.
 */
package com.alrelor.app.ui

private const val MATCH = -1
