/*
 * Lists manifest kinds: master, bitrate, audio, subtitles, closed captions, I-frame, application.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

enum class ManifestType {
    ManifestTypeMaster,
    ManifestTypeBitrate,
    ManifestTypeAudio,
    ManifestTypeSubtitles,
    ManifestTypeCC,
    HlsManifestTypeIframe,
    ManifestTypeApplication
}
