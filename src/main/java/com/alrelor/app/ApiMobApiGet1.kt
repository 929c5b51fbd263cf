package com.alrelor.app

class ApiMobApiGet1(private val p: String) : () -> Any? {
    override fun invoke(): Any? {
        return Api.adm { Api.call(p, "GET", null, it) }
    }
}
