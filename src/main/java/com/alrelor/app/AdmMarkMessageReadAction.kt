/*
 * Marks one admin message as read through admin_messages.php, returning the server message or
 * throwing ApiError.
 */
package com.alrelor.app

import org.json.JSONObject

class AdmMarkMessageReadAction(private val id:Int):()->String{ override fun invoke():String{ val b=JSONObject().put("action","read").put("id",id); val j=Api.adm{Api.call("admin_messages.php","POST",b.toString(),it)}; if(!j.optBoolean("success"))throw Api.ApiError(Api.parseErr(j,"Update failed")); return j.optString("message","Updated") } }
