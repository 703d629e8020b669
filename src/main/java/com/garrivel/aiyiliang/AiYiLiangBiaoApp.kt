/*
 * Initializes SessionStore when the app process starts, before any activity is created.
 */
package com.garrivel.aiyiliang

import android.app.Application
import com.garrivel.aiyiliang.data.session.SessionStore

class AiYiLiangBiaoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionStore.init(this)
    }
}
