/*
 * Sends a delete action for one service id to the admin services endpoint and returns the server's
 * message.
 */
package com.alrelor.app

import org.json.JSONObject

/**
 * A missing or false success flag throws ApiError.
 */
class AdmDeleteServiceAction(private val id:Int):()->String{ override fun invoke():String{ val b=JSONObject().put("action","delete").put("id",id); val j=Api.adm{Api.call("admin_services.php","POST",b.toString(),it)}; if(!j.optBoolean("success"))throw Api.ApiError(Api.parseErr(j,"Delete failed")); return j.optString("message","Deleted") } }
