/*
 * Extensions that compress a possibly null bitmap, either into a named file in the app's cache
 * directory or into an in-memory byte array.
 */
package com.syvavex.base.misc.extensions

import android.graphics.Bitmap
import com.syvavex.base.BaseApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * Format codes for getByteArray; only JPEG is tested, so any other value yields PNG.
 */
private const val PNG = 0
private const val JPEG = 1

fun Bitmap?.convertBitmapToFile(fileName: String): File {

    val context = BaseApplication.instance.applicationContext
    val cacheDir = context.cacheDir
    val file = File(cacheDir, fileName)
    file.createNewFile()
    val bos = ByteArrayOutputStream()
    // Quality 0 gives the smallest JPEG; a null receiver writes nothing, leaving an empty file.
    this?.compress(Bitmap.CompressFormat.JPEG, 0, bos)
    val bitmapData = bos.toByteArray()

    var fos: FileOutputStream? = null
    // If opening fails, fos stays null, the writes are skipped and the file is still returned.
    try {
        fos = FileOutputStream(file)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    }

    try {
        fos?.write(bitmapData)
        fos?.flush()
        fos?.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return file
}

fun Bitmap?.getByteArray(code: Int): ByteArray {
    return ByteArrayOutputStream().use { stream ->
        if (code == JPEG) {
            this?.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        } else {
            this?.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        stream.toByteArray()
    }
}
