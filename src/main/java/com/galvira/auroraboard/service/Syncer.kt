package com.galvira.auroraboard.service

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.galvira.auroraboard.bizop.Sync

/** Runs a sync off the main thread; a failure is logged, not thrown. */
class Syncer(private val sync: Sync) {
    fun start() {
        // Posted to the main looper first, so the sync begins once Application.onCreate has
        // initialised AllServices.
        Handler(Looper.getMainLooper()).post {
            Thread {
                try {
                    sync.execute()
                } catch (exception: Exception) {
                    Log.d("<AuroraBoard>", "<Syncer> Sync failed: ${exception}")
                }
            }.start()
        }
    }
}
