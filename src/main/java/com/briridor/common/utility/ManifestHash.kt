package com.briridor.common.utility

import com.briridor.common.manifestparsing.ManifestHashParser
import kotlin.jvm.internal.Ref

/**
 * Parses the manifest at [url] for its first video segments and puts their hash in [out].
 */
internal suspend fun hashManifestUrl(url: String, out: Ref.ObjectRef<String>, calc: ManifestHashCalculator) {
    val parser = ManifestHashParser()
    parser.parseManifestForFirstVideoSegments(url)
    out.element = calc.calculateHashForSegments(parser.segments, parser.segmentDuration)
}
