/*
 * Downloads each custom font into a cached_fonts folder under the app's files directory, loads
 * each cached file as a Typeface, and stores it in StoreState.loadedFonts under the font's name.
 * The whole pass runs while holding StoreState.fontMutex, so two runs never write the same files
 * or the map at once. If a font fails to download or its size check fails, its file is deleted and
 * only that font is skipped. fontsLoaded is set to true at the end, even after an error.
 */
package com.mirivan.store

import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import com.mirivan.Nami
import com.mirivan.api.model.CustomFont
import com.mirivan.internal.NamiLog
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.copyTo

internal class FontCacheTask(private val customFonts: List<CustomFont>) {

    suspend fun run() {
        try {
            val rootPath = Nami.refs.context.filesDir
            val dirName = "cached_fonts"
            val dest = File(rootPath, dirName)

            if (!dest.exists()) {
                dest.mkdirs()
            }

            StoreState.fontMutex.withLock {
                for (font in customFonts) {
                    // Adding the URL's hash code keeps two URLs for the same font name apart. The
                    // extension is .ttf if ".ttf" appears anywhere in the URL, and .otf otherwise.
                    val filename = font.name + "-" + font.url.hashCode() + if (font.url.contains(".ttf")) ".ttf" else ".otf";
                    val cachePath = File(dest, filename)

                    // A file that already exists is reused with no new download and no size check.
                    if (!cachePath.exists()) {
                        try {
                            val url = URL(font.url)
                            val connection = url.openConnection() as HttpURLConnection
                            val contentLength: Int
                            try {
                                connection.connect()
                                // This is -1 when the server sends no length, and then the size
                                // check below is skipped.
                                contentLength = connection.contentLength

                                connection.inputStream.use { input ->
                                    FileOutputStream(cachePath).use { output ->
                                        input.copyTo(output)
                                    }
                                }
                            } finally {
                                connection.disconnect()
                            }

                            // A partial file, for example 1000 bytes against a header of 2048, is
                            // deleted so the next run downloads it again instead of reusing it.
                            if (contentLength != -1 && cachePath.length() != contentLength.toLong()) {
                                NamiLog.debug("Downloaded file size does not match Content-Length header! File: $cachePath")
                                cachePath.delete()
                                continue
                            }
                        } catch (e: Exception) {
                            NamiLog.debug("Font caching failed exceptionally when downloading font: ${e.message}")
                            cachePath.delete()
                            continue
                        }
                    }

                    if (cachePath.exists()) {
                        try {
                            val typeface = Typeface.createFromFile(cachePath)
                            val fontFamily = FontFamily(typeface)
                            StoreState.loadedFonts[font.name] = Pair(fontFamily, typeface)
                        } catch (e: Exception) {
                            NamiLog.debug("Font caching failed exceptionally when creating typeface: ${e.message}")
                            continue
                        }
                    }
                }

                NamiLog.debug("Font caching completed successfully! Cached fonts: ${StoreState.loadedFonts.keys}")
                StoreState.fontsLoaded.tryEmit(true)
            }
        } catch (e: Exception) {
            StoreState.fontsLoaded.tryEmit(true)
            NamiLog.debug("Font caching failed exceptionally: ${e.message}")
        } finally {
            // Setting it again is harmless, and it releases anyone waiting for true even if the
            // folder setup or the lock throws.
            StoreState.fontsLoaded.tryEmit(true) // ensure fonts are loaded regardless
        }
    }
}
