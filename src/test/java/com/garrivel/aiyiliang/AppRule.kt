package com.garrivel.aiyiliang

import com.garrivel.aiyiliang.data.api.UserApi
import com.garrivel.aiyiliang.data.scale.CurrentVisit
import com.garrivel.aiyiliang.data.session.SessionStore
import com.garrivel.aiyiliang.stub.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Points the app at the stand-in API server (started once per test class loader) before the
 * activity starts, and, given an account, signs it in through the app's own UserApi first.
 */
class AppRule(private val account: String? = null, private val deptId: String = "") : ExternalResource() {
    override fun before() {
        System.setProperty("api.base.url", server.baseUrl)
        CurrentVisit.value = null
        if (account != null) {
            SessionStore.save(runBlocking { UserApi.loginByAccount(account, "123456", deptId) })
        }
    }

    companion object {
        val server: ApiServer by lazy { ApiServer().start() }
    }
}
