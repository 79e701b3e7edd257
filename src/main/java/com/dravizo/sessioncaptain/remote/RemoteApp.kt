package com.dravizo.sessioncaptain.remote

import android.app.Application

class RemoteApp : Application() {
    /**
     * Runs once per process, before any activity, service or receiver in it.
     */
    override fun onCreate() {
        super.onCreate()
        // Set up notification channels, the updater and the link at process start.
        Notifier.channels(this)
        Updater.init(this)
        Link.init(this)
    }
}
