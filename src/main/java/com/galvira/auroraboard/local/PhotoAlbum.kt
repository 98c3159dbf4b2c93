package com.galvira.auroraboard.local

/** Board images by filename. */
interface PhotoAlbum {
    fun imageExists(filename: String): Boolean
    fun putImage(filename: String, image: ByteArray)
}
