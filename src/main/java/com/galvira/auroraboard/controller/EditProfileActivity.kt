/*
 * Formats server validation errors into one line of English for a label, and loads an image from a
 * content URI turned upright by its EXIF orientation. displayValidationErrors hands the error list
 * to translateServerValidationErrors, which maps each enum value to a fixed phrase, then joins the
 * phrases and shows them, or hides and clears the label when the list is empty. loadBitmap opens
 * the URI twice, first to decode the pixels and then to read the EXIF tag, builds a matrix from
 * that tag and redraws the image with it. If that redraw fails, the decoded image is returned as
 * it is.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView

import androidx.exifinterface.media.ExifInterface

import com.galvira.auroraboard.model.ServerValidationError

import java.io.InputStream

private const val EXTRA_PROFILE = "com.galvira.auroraboard.profile"

private const val MENU_SAVE = 1
private const val MENU_CLEAR_AVATAR = 2
private const val MENU_TAKE_AVATAR = 3
private const val MENU_CHOOSE_AVATAR = 4

private const val REQUEST_TAKE_AVATAR = 1
private const val REQUEST_CHOOSE_AVATAR = 2

private const val nameDefault = ""
private const val emailAddressDefault = ""
private const val instagramUsernameDefault = ""
private const val isPublicDefault = true
private const val gymAddress1Default = ""
private const val gymAddress2Default = ""
private const val gymCityDefault = ""
private const val gymProvinceDefault = ""
private const val gymPostalCodeDefault = ""
private const val gymCountryDefault = ""
private const val gymLatitudeDefault = ""
private const val gymLongitudeDefault = ""
private const val gymPhoneNumberDefault = ""
private const val gymEmailAddressDefault = ""
private const val gymHomepageURLDefault = ""

/**
 * Keeps the input order and any duplicates, so [REQUIRED, TOO_LONG, REQUIRED] gives three strings.
 * The when has no else branch, so adding an enum value stops compilation until it gets a phrase
 * here.
 */
private fun translateServerValidationErrors(errors: List<ServerValidationError>): List<String> {
    val translatedErrors: MutableList<String> = mutableListOf()
    for (error in errors) {
        val text: String = when (error) {
            ServerValidationError.REQUIRED -> "Required."
            ServerValidationError.TOO_LONG -> "Too long."
            ServerValidationError.TOO_LARGE -> "Too large."
            ServerValidationError.OUT_OF_RANGE -> "Out of range."
            ServerValidationError.INVALID -> "Invalid."
            ServerValidationError.UNKNOWN -> "Unknown error."
        }
        translatedErrors.add(text)
    }
    return translatedErrors
}

/**
 * For [REQUIRED, INVALID] the label shows "Required., Invalid.". An empty list hides the label and
 * also wipes its text, so text from an earlier call does not come back if the label is made
 * visible again.
 */
private fun displayValidationErrors(validationErrors: List<ServerValidationError>, errorLabel: TextView) {
    if (validationErrors.size > 0) {
        val validationErrorsEnglish: List<String> = translateServerValidationErrors(validationErrors)
        val joinedErrors: String = validationErrorsEnglish.joinToString(", ")
        errorLabel.text = joinedErrors
        errorLabel.visibility = VISIBLE
    } else {
        errorLabel.visibility = GONE
        errorLabel.text = ""
    }
}

/**
 * Returns null when the first stream cannot be opened or its content is not an image. Otherwise
 * it returns the decoded image, turned upright by its EXIF orientation when that succeeds and left
 * as decoded when it does not.
 */
fun loadBitmap(context: Context, uri: Uri) : Bitmap? {
    Log.d("<AuroraBoard>", "<loadBitmap> BEGIN")
    // A null stream is handled below, but an exception thrown by openInputStream, such as
    // FileNotFoundException, is not caught here and reaches the caller.
    val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
    var result: Bitmap?
    if (inputStream == null) {
        Log.d("<AuroraBoard>", "<loadBitmap> END Input stream is null. Bailing out!")
        return null
    } else {
        // `use` closes the first stream once it is decoded. Content that is not an image gives
        // null.
        val unrotatedImage: Bitmap = inputStream.use { BitmapFactory.decodeStream(it) } ?: return null
        // Decoding consumes the stream, so the EXIF data is read from a fresh one.
        val exifStream: InputStream = context.contentResolver.openInputStream(uri) ?: return unrotatedImage
        // If this second stream cannot be opened, the image is returned unrotated rather than
        // null.
        val imageExif: ExifInterface = exifStream.use { ExifInterface(it) }
        // A missing tag defaults to ORIENTATION_NORMAL, which reaches the else branch and returns
        // the image untouched.
        val orientation: Int = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Build the transform that undoes the EXIF orientation.
        val matrix = Matrix()
        // Each case builds the turn that shows the stored pixels upright; ROTATE_90 means turning
        // 90 degrees clockwise. In the two-step cases postScale mirrors after the rotation, so
        // TRANSPOSE is a 90 degree turn followed by a left-right mirror.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return unrotatedImage
        }

        try {
            // A 4000x3000 image with ROTATE_90 gives a 3000x4000 copy, and filtering smooths the
            // resampled pixels. Both bitmaps are held in memory until the recycle, which is why
            // running out of memory is caught. The source is recycled only after the copy
            // succeeds, so every fallback below returns a bitmap that is still usable.
            result = Bitmap.createBitmap(unrotatedImage, 0, 0, unrotatedImage.width, unrotatedImage.height, matrix, true)
            unrotatedImage.recycle()
            Log.d("<AuroraBoard>", "<rotateImageIfRequired> END")
        } catch (exception: IllegalArgumentException) {
            Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. IllegalArgumentException: ${exception}")
            result = unrotatedImage
        } catch (exception: OutOfMemoryError) {
            Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. OutOfMemoryError: ${exception}")
            result = unrotatedImage
        } catch (exception: Throwable) {
            Log.d("<AuroraBoard>", "<rotateImageIfRequired> END Will return unmanipulated image. Throwable: ${exception}")
            result = unrotatedImage
        }
        return result
    }
}
