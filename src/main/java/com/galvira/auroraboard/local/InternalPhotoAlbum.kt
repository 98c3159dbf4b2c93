package com.galvira.auroraboard.local

import android.content.res.AssetManager

import java.io.File

/**
 * Images bundled in the assets folder, and images put later in the same folder under the app's
 * files directory.
 */
class InternalPhotoAlbum(
    private val assets: AssetManager,
    filesDirectory: File,
    private val folder: String
) : PhotoAlbum {
    private val directory = File(filesDirectory, folder)

    override fun imageExists(filename: String): Boolean =
        File(directory, filename).exists() || assets.list(folder)?.contains(filename) == true

    override fun putImage(filename: String, image: ByteArray) {
        directory.mkdirs()
        File(directory, filename).writeBytes(image)
    }
}
