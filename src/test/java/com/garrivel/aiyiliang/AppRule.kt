package com.garrivel.aiyiliang

import com.garrivel.aiyiliang.data.api.UserApi
import com.garrivel.aiyiliang.data.scale.CurrentVisit
import com.garrivel.aiyiliang.data.session.SessionStore
import com.garrivel.aiyiliang.stub.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts a fresh stand-in API server for each test and points the app at it before the activity
 * starts, and, given an account, signs it in through the app's own UserApi first.
 */
class AppRule(private val account: String? = null, private val deptId: String = "") : ExternalResource() {
    override fun before() {
        server = ApiServer().start()
        System.setProperty("api.base.url", server.baseUrl)
        CurrentVisit.value = null
        if (account != null) {
            SessionStore.save(runBlocking { UserApi.loginByAccount(account, "123456", deptId) })
        }
    }

    override fun after() {
        server.stop()
    }

    companion object {
        lateinit var server: ApiServer
            private set
    }
}
