package com.galvira.auroraboard.util

import android.content.Context
import android.util.Log

import java.io.File

object DatabaseFileProcs {
    /**
     * Returns the database file of this version, copied out of the assets file "name.extension"
     * when it is missing. Null when the copy fails.
     */
    fun createOrUpgradeDatabaseFile(context: Context, name: String, version: Int, extension: String): File? {
        val file = context.getDatabasePath("$name-$version.$extension")
        if (file.exists()) {
            return file
        }
        return try {
            file.parentFile?.mkdirs()
            context.assets.open("$name.$extension").use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        } catch (exception: Exception) {
            Log.d("<AuroraBoard>", "<DatabaseFileProcs> Could not copy the database file: ${exception}")
            file.delete()
            null
        }
    }
}
