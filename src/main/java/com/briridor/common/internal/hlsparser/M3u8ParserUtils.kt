package com.briridor.common.internal.hlsparser

/**
 * Reads and writes the attribute lists of HLS playlist tags (NAME=value,NAME="quoted value").
 * Values are returned without their quotes.
 */
object M3u8ParserUtils {
    private val attribute = Regex("([A-Za-z0-9-]+)=(\"[^\"]*\"|[^,]*)")

    /** Attributes whose values are numbers or enumerated strings, written without quotes. */
    private val unquoted = setOf("TYPE", "DEFAULT", "AUTOSELECT", "FORCED", "BANDWIDTH", "AVERAGE-BANDWIDTH", "RESOLUTION",
        "FRAME-RATE", "HDCP-LEVEL", "PROGRAM-ID", "METHOD", "IV")

    private fun attributes(line: String): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        if (!line.contains(':')) return map
        for (m in attribute.findAll(line.substringAfter(':'))) map[m.groupValues[1]] = m.groupValues[2].removeSurrounding("\"")
        return map
    }

    private fun lowerCaseNames(line: String): MutableMap<String, String> =
        attributes(line).mapKeysTo(LinkedHashMap()) { it.key.lowercase() }

    /** The attribute list of the map, in its order. */
    @JvmStatic
    fun buildAttributeList(attrs: Map<String, String>): String = attrs.entries.joinToString(",") { (name, value) ->
        if (name.uppercase() in unquoted || value == "NONE") "$name=$value" else "$name=\"$value\""
    }

    /** EXT-X-MEDIA attributes, by lower-case name (type, group-id, name, language, uri...). */
    @JvmStatic
    fun parseMediaInfLine(line: String): Map<String, String> = lowerCaseNames(line)

    /** EXT-X-STREAM-INF attributes, by their names (BANDWIDTH, CODECS, AUDIO...). */
    @JvmStatic
    fun parseStreamInfLine(line: String): Map<String, String> = attributes(line)

    /** EXT-X-KEY attributes (METHOD, URI, IV, KEYFORMAT...); empty when the line has none. */
    @JvmStatic
    fun parseExtKeyLine(line: String): MutableMap<String, String> = attributes(line)

    @JvmStatic
    fun buildExtKeyLine(attrs: Map<String, String>): String = "#EXT-X-KEY:" + buildAttributeList(attrs)

    /** EXT-X-MAP attributes by lower-case name (uri, byterange). */
    @JvmStatic
    fun parseExtXMapLine(line: String): MutableMap<String, String> = lowerCaseNames(line)

    @JvmStatic
    fun buildExtXMapLine(attrs: Map<String, String>): String = "#EXT-X-MAP:" + buildAttributeList(attrs.mapKeys { it.key.uppercase() })

    /** ":<length>[@<offset>]" (or the whole tag) as (offset, length); the offset is -1 when absent. */
    @JvmStatic
    fun parseByteRangeLine(line: String): Pair<Int, Int> {
        val range = line.substringAfter(':').trim()
        return Pair(range.substringAfter('@', "-1").toInt(), range.substringBefore('@').toInt())
    }

    /** The duration of "#EXTINF:<duration>,[title]", in seconds. */
    @JvmStatic
    fun parseExtInfDuration(line: String): Float = line.substringAfter(':').substringBefore(',').trim().toFloat()
}
