/*
 * Posts a patient booking as JSON to book.php and returns the reference number from a successful
 * reply.
 */
package com.alrelor.app

import org.json.JSONObject

internal class BookAppointmentCall(
        private val patientName: String?,
    private val phone: String?,
    private val age: String?,
    private val address: String?,
    private val doctorId: Int,
    private val date: String?,
    private val time: String?,
    private val reason: String?
) : () -> Api.BookResult {
    override fun invoke(): Api.BookResult {
        // Any null field is left out of the body, because org.json's put removes a key given null;
        // doctorId is always sent.
        val obj = JSONObject()
            .put("patient_name", patientName)
            .put("patient_phone", phone)
            .put("patient_age", age)
            .put("address", address)
            .put("doctor_id", doctorId)
            .put("preferred_date", date)
            .put("preferred_time", time)
            .put("reason", reason)
        val o = Api.call("book.php", "POST", obj.toString())
        if (!o.optBoolean("success")) throw Api.ApiError(Api.parseErr(o, "Booking failed"))
        // A success reply without reference_no gives an empty reference.
        return Api.BookResult(o.optString("reference_no", ""))
    }
}
