package com.mirivan.util.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.mirivan.internal.NamiLog
import okio.BufferedSource

fun BufferedSource.decodeSampledBitmap(
    context: Context?
): Bitmap? {
    // With no context the image is decoded at full size without sampling.
    return context?.run {
        val metrics = context.resources.displayMetrics
        NamiLog.d("Device width --> ${metrics.widthPixels}")
        NamiLog.d("Device height --> ${metrics.heightPixels}")
        // The source is read once into memory because the bytes are decoded twice.
        val data = this@decodeSampledBitmap.readByteArray()
        val reqWidth = metrics.widthPixels
        val reqHeight = metrics.heightPixels
        return BitmapFactory.Options().run {
            var inSampleSize = 1

            // First decode with inJustDecodeBounds=true to check dimensions
            inJustDecodeBounds = true
            // With inJustDecodeBounds set this fills only outWidth and outHeight.
            BitmapFactory.decodeByteArray(data, 0, data.size, this)

            // Calculate inSampleSize
            val (height: Int, width: Int) = outHeight to outWidth
            NamiLog.d("Image raw width --> $width")
            NamiLog.d("Image raw height --> $height")

            if (height > reqHeight || width > reqWidth) {
                NamiLog.d("Sampling down large image!")
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (((halfHeight / inSampleSize) >= reqHeight) && (halfWidth / inSampleSize) >= reqWidth) {
                    // For a 3000x4000 image on a 1080x1920 screen, halves are 1500x2000, so
                    // inSampleSize becomes 2 and decodes 1500x2000.
                    inSampleSize *= 2
                }
            }

            // Decode bitmap with inSampleSize set
            this.inSampleSize = inSampleSize
            inJustDecodeBounds = false

            BitmapFactory.decodeByteArray(data, 0, data.size, this)
        }
    } ?: run {
        val data = this.readByteArray()
        BitmapFactory.decodeByteArray(data, 0, data.size)
    }
}
