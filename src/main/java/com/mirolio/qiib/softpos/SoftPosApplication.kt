package com.mirolio.qiib.softpos

import android.app.Application
import android.util.Log
import com.noqoody.softpos.NoqoodyPos
import com.mirolio.qiib.softpos.data.TransactionStore

class SoftPosApplication : Application() {

    // Writes a log line to Logcat under a "Noqoody/" tag prefix
    private fun log(priority: Int, tag: String, msg: String, e: Throwable?) {
        Log.println(priority, "Noqoody/$tag", msg)
        if (e != null) Log.w("Noqoody/$tag", "throwable", e)
    }

    override fun onCreate() {
        super.onCreate()
        NoqoodyPos.setLogger(::log)
        // Skip app initialisation in the SDK's own auxiliary processes
        if (NoqoodyPos.isSpecialProcess(this)) return
        // Application.onCreate runs before any activity in this process, so the store is ready
        // when the screens first read it.
        TransactionStore.init(this)
    }

}
