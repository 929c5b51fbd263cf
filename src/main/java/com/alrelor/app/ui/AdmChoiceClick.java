/*
 * Records which dialog item was tapped in the first slot of the caller's array.
 */
package com.alrelor.app.ui;

import android.content.DialogInterface;

public class AdmChoiceClick implements DialogInterface.OnClickListener { private final int[] sel; public AdmChoiceClick(int[] s){sel=s;} @Override public void onClick(DialogInterface d,int w){ sel[0]=w; } }
