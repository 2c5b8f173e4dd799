package com.briridor.virtuososdk.manifestparsing

import java.io.IOException

/** A manifest that could not be fetched from its url. */
class ManifestIOException(message: String, val url: String?, val sourceLine: Int) : IOException(message) {
    var sourceFile: String? = null
}
