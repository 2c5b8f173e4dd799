package com.briridor.common.internal.hlsparser

/**Constants used to describe M3U8 tags/content strings */
internal object M3u8Constants {
    const val URI_TAG = "URI_TAG"
    const val COMMENT_PREFIX = "#"

    const val EX_PREFIX = "#EXT"
    const val EXTM3U = "$EX_PREFIX" + "M3U" //Mandatory for all playlists
    const val EXT_X_BITRATE = "$EX_PREFIX" + "-X-BITRATE" //Denotes bandwidth value for integer bits/s
    const val EXT_X_VERSION = "$EX_PREFIX" + "-X-VERSION" //Has number: playlist compatibility version
    //HLS Lines & Tags
    const val OTHER_EXT_X = "$EX_PREFIX" + "-X" //All unsupported/invalid EXT-X tags

    //Stream Parameters
    const val EXT_X_STREAM_INF = "$EX_PREFIX" + "-X-STREAM-INF" //Variant stream listing
    const val BANDWIDTH_GROUP = "bandwidth" //max acceptance data rate (bits/s)
    const val AVG_BANDWIDTH_GROUP = "average-bandwidth" //avg data bit-rate in Streaming Mode
    const val CODECS_GROUP = "codecs" //comma-separated codecs/profiles
    const val RESOLUTION_GROUP = "resolution" //Decimal-resolution, WIDTH * HEIGHT
    const val FRAME_RATE = "frame-rate" //decimal-floating-point, max no. of frames displayed/second
    const val PROGRAM_ID_GROUP = "program-id" //Decimal integer, program-id tag
    const val CC_GROUP = "closed-captions" //group-ID/NONE
    const val SUBTITLES_GROUP = "subtitles" //group-ID
    const val AUDIO_GROUP = "audio" //group-ID
    const val VIDEO_GROUP = "video" //group-ID
    const val VIDEO_RANGE = "video-range" //Either SDR or PQ/HDR encoding
    const val EXT_X_PROGRAM_DATE_TIME = "$EX_PREFIX" + "-X-PROGRAM-DATE-TIME" //Date and Time of first sample in a section

    //Media Attributes
    const val EXT_X_MEDIA = "$EX_PREFIX" + "-X-MEDIA"
    const val MEDIA_URI = "uri"
    const val MEDIA_TYPE = "type"
    const val MEDIA_GROUP_ID = "group-id" //from EXT-X-MEDIA tag
    const val MEDIA_NAME = "name"
    const val MEDIA_DEFAULT = "default"
    const val MEDIA_LANGUAGE = "language"
    const val MEDIA_ASSOC_LANG = "assoc-language"
    const val MEDIA_CHARACTERISTICS = "characteristics"
    const val MEDIA_FORCED = "forced"
    const val MEDIA_AUTOSELECT = "autoselect"
    const val MEDIA_INSTREAM_ID = "instream-id"
    const val MEDIA_CHANNELS = "channels"

    //I-Frame Attributes
    const val IFRAME_URI = "uri"
    const val IFRAME_BANDWIDTH = "bandwidth"
    const val IFRAME_AVG_BANDWIDTH = "average-bandwidth"
    const val IFRAME_CC = "closed-captions"
    const val IFRAME_CODECS = "codecs"
    const val IFRAME_RESOLUTION = "resolution"

    //Application DTS/CDM Attributes
    const val EXT_X_IFRAME_STREAM_INF =
        "$EX_PREFIX" + "-X-I-FRAME-STREAM-INF" //iframe playlist variant stream listing
    const val EXT_X_ALLOW_CACHE = "$EX_PREFIX" + "-X-ALLOW-CACHE" //Depricated tag

    const val EXTINF = "$EX_PREFIX" + "INF" //Media segment info: duration param
    const val EXT_X_BYTERANGE = "$EX_PREFIX" + "-X-BYTERANGE" //Media segment byte-range param

    //Name Group
    const val NAME_GROUP = "name"

    //MediaSegment Tags
    const val EXT_X_DISCONTINUITY = "$EX_PREFIX" + "-X-DISCONTINUITY" //Previous segment discontinuity
    const val EXT_X_MEDIA_TIME = "$EX_PREFIX" + "-X-MEDIA-TIME" //Media segment time param
    const val EXT_X_MEDIA_SEQUENCE =
        "$EX_PREFIX" + "-X-MEDIA-SEQUENCE" //Media Seq Number, decimal-integer

    //MediaInitialization Tags
    const val EXT_X_TARGET_DURATION = "$EX_PREFIX" + "-X-TARGETDURATION"
    const val EXT_X_ENDLIST = "$EX_PREFIX" + "-X-ENDLIST" //EOF
    const val EXT_X_PLAYLIST_TYPE = "$EX_PREFIX" + "-X-PLAYLIST-TYPE" //EVENT or VOD
    const val EXT_X_MAP = "$EX_PREFIX" + "-X-MAP" //Media segment init info
    const val MAP_URI = "uri"
    const val MAP_BYTERANGE = "byterange"

    //0r decryption keys and IV(Initial Vector) param
    const val EXT_X_KEY = "$EX_PREFIX" + "-X-KEY"
    const val KEY_METHOD = "METHOD"
    const val KEY_URI = "URI"
    const val KEY_IV = "IV" //Default IV: Sequence
    const val KEY_FORMAT = "KEYFORMAT" //Defaults to "indenity"
    const val KEY_FORMAT_VERSIONS =
        "KEYFORMATVERSIONS" //Version for given KEYFORMAT: 1 <= versions <= 3
    const val KEY_ID = "KEYID" //16 base-16 digit length

    //METHOD Types
    const val METHOD_NONE = "NONE" //Encryption disabled
    const val METHOD_AES_128 = "AES-128" //Entire segment encrypted w advanced encryption std
    const val METHOD_SAMPLE_AES =
        "SAMPLE-AES" //Encryption used = NALU slices/parameter sets(video),audio samples
    const val METHOD_SAMPLE_AES_CTR = "SAMPLE-AES-CTR" //Like SAMPLE-AES but Common Encryption
    const val METHOD_SAMPLE_AES_CENC = "SAMPLE-AES-CENC" //Common Encryption

    const val HLS_LC = "Mi00YWEzLWI5N2UtZ"
}
