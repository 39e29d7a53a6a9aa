package com.dorronor.waimai

import android.app.Application
import android.content.Context

/** Keeps the application context for ToastUtil and JHRoute. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context
    }
}
