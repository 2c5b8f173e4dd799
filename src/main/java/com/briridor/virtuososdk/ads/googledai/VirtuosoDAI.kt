package com.briridor.virtuososdk.ads.googledai

/** A Google DAI stream document: where the stream's master playlist is. */
class VirtuosoDAI(val masterManifestUrl: String?)
