/*
 * Splits and rebuilds the URI strings met while parsing HLS streams. It can take the last path
 * segment with or without its query, cut a URL back to its parent directory, or resolve a path
 * against a base URL. Parse failures give an empty string, except in removeLastPathComponent,
 * which throws.
 */
package com.briridor.common.internal.hlsparser

import com.briridor.common.utility.Logger
import java.net.URI
import java.net.URL

/**
 * Consolidate common functionality used when parsing hls streams
 * @exclude
 */
object ParserUtils {
    fun lastPathComponent(line: String): String {
        return try {
            val uri = URI.create(line)
            val components = uri.path?.split("/") ?: emptyList<String>()
            val lastComponent = if(components.isEmpty() || components.last().isEmpty()) "/" else components.last()
            uri.query?.let { "$lastComponent?$it" } ?: lastComponent
        }
        catch(ignore: Exception) {
            ""
        }
    }

    @JvmStatic
    fun lastPathComponentNoQuery(line: String): String {
        return try {
            val uri = URI.create(line)
            val components = uri.path?.split("/") ?: emptyList<String>()
            if(components.isEmpty() || components.last().isEmpty()) "/" else components.last()
        }
        catch(ignore: Exception) {
            ""
        }
    }

    fun removeLastPathComponent(line: String): String {
        return try {
            val uri = URI.create(line)
            val components = uri.path?.removePrefix("/")?.split("/") ?: emptyList<String>()
            val newPath = if (components.isEmpty() || components.size == 1) "" else components.subList(0, components.count() - 1).joinToString ("/", "", "/") {it}
            "${uri.scheme}://${uri.rawAuthority}/$newPath"
        }
        catch(e: Exception) {
            throw IllegalArgumentException()
        }
    }

    fun uriFromBaseAndPath(base: String, path: String): String {
        if(base.length <= 0) throw IllegalArgumentException("Empty base on uri construction")
        return try {
            val url = URL(base)
            // A relative path resolves against the base's directory, while an absolute URL in path
            // replaces the base entirely.
            URL(url, path).toString()
        }
        catch(e: Exception) {
            Logger.w("Could not construct uri from base $base and path $path ${e.message}")
            ""
        }
    }
}
