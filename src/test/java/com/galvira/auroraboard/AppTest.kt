/*
 * Runs under Robolectric against the application as it starts, then checks the photo loader. The
 * first test reads the table list straight from the database file and checks the kit browser's
 * Bluetooth service. It also checks that ethKitBrowser is present exactly when zones_enabled is
 * true. It then drains the main looper so the posted sync can start on its thread, and polls until
 * shared syncs appear. The second test writes small JPEGs with and without an orientation tag and
 * compares the sizes of the decoded bitmaps.
 */
package com.galvira.auroraboard

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper

import androidx.exifinterface.media.ExifInterface

import com.galvira.auroraboard.controller.loadBitmap
import com.galvira.auroraboard.local.StdBluetoothService
import com.galvira.auroraboard.service.AllServices

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Job 1, the start as the host runs it, and job 10, loading a photo upright. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startOpensTheBundledDatabaseAndBuildsTheServices() {
        // The name follows the name-version.extension pattern that createOrUpgradeDatabaseFile
        // copies out of the assets; flags 0 opens the file read-write.
        val db = SQLiteDatabase.openDatabase(app.getDatabasePath("db-264.sqlite3").path, null, 0)
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use {
            // moveToNext returns false after the last row, which yields null and ends the
            // sequence, so each table name is collected once.
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }
        assertTrue(tables.containsAll(listOf("placements", "holes", "product_sizes", "walls", "shared_syncs", "exhibits")))
        assertTrue(AllServices.kitBrowser.getBluetoothService() is StdBluetoothService)
        assertEquals(app.resources.getBoolean(R.bool.zones_enabled), AllServices.kitBrowser.ethKitBrowser != null)
        // The Syncer started by onCreate syncs once the main thread is free.
        shadowOf(Looper.getMainLooper()).idle()
        val deadline = System.currentTimeMillis() + 10_000
        // The sync runs on its own thread after the looper post, so this polls every 100 ms for up
        // to 10 seconds rather than assuming it has finished.
        while (AllServices.readSharedSyncs().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // 15 shared sync rows are expected after one sync; SyncTest checks the same count after
        // calling StdSync directly.
        assertEquals(15, AllServices.readSharedSyncs().size)
    }

    @Test
    fun loadBitmapTurnsAPhotoByItsExifOrientation() {
        fun photo(orientation: String?): Uri {
            val file = File.createTempFile("photo", ".jpg", app.cacheDir)
            // At 4 by 2 pixels, a quarter turn shows up as swapped width and height.
            ImageIO.write(BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", file)
            if (orientation != null) {
                ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation) }.saveAttributes()
            }
            return Uri.fromFile(file)
        }
        // EXIF orientation 6 means the image must be turned 90 degrees clockwise, so the 4x2 photo
        // decodes as 2x4.
        val turned = loadBitmap(app, photo("6"))!!
        assertEquals(listOf(2, 4), listOf(turned.width, turned.height))
        val upright = loadBitmap(app, photo(null))!!
        assertEquals(listOf(4, 2), listOf(upright.width, upright.height))
        // As on a device, content that is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val note = File.createTempFile("note", ".txt", app.cacheDir).apply { writeText("not an image") }
        assertNull(loadBitmap(app, Uri.fromFile(note)))
    }
}
