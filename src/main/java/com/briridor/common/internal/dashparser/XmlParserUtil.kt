package com.briridor.common.internal.dashparser

import com.briridor.common.internal.exceptions.ParseException
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlSerializer

/**
 * Compares only the event type, so it works on any event and never advances the parser.
 */
internal fun XmlPullParser.isStartTag(): Boolean {
    return eventType == XmlPullParser.START_TAG
}

internal fun XmlPullParser.isEndTag(): Boolean {
    return eventType == XmlPullParser.END_TAG
}

internal fun XmlPullParser.isStartTag(name: String): Boolean {
    return isStartTag() && this.name == name
}

internal fun XmlPullParser.isEndTag(name: String): Boolean {
    return isEndTag() && this.name == name
}

/**
 * Matches on the local name only, ignoring namespace; the first match wins and null means the
 * attribute is absent.
 */
internal fun XmlPullParser.getAttributeValue(attributeName: String): String? {
    for (i in 0 until attributeCount) {
        if (getAttributeName(i) == attributeName)
            return getAttributeValue(i)
    }
    return null
}

/**
 * Like [XmlPullParser.nextText], but returning an empty string instead of throwing if the text
 * is empty. Nested start tags are skipped; reading stops at the end tag named [tag].
 *
 * @param tag The name of the end tag at which reading stops.
 * @return The text, or an empty string if the current text element is empty.
 * @throws XmlPullParserException If an error occurs parsing the element.
 * @throws IOException If an error occurs reading the input.
 */
@Suppress("NestedBlockDepth", "SwallowedException", "TooGenericExceptionCaught", "ThrowsCount")
@Throws(IOException::class, XmlPullParserException::class)
internal fun XmlPullParser.parseNextText(tag: String): String {
    // Stays empty when no TEXT event comes before the end tag, so an empty element yields ""
    // instead of throwing.
    var text = ""
    do {
        next() //move to content
        // Each TEXT event replaces the earlier value, so only the last one seen before the end tag
        // is returned.
        text = if (eventType == XmlPullParser.TEXT) {
            getText()
        } else if (eventType == XmlPullParser.START_TAG) {
            // Consumes the whole nested element so its text and end tag cannot be mistaken for
            // ours.
            skipTag()
            continue
        } else continue
    } while (!isEndTag(tag))
    return text
}

@Suppress("NestedBlockDepth", "SwallowedException", "TooGenericExceptionCaught", "ThrowsCount")
internal fun XmlPullParser.skipTag() {
    // On any event other than a start tag this does nothing and leaves the parser where it is.
    if (eventType != XmlPullParser.START_TAG)
        return
    var depth = 1
    // Counts nesting depth so the loop stops on the matching end tag; the parser is left on that
    // end tag.
    while (depth != 0) {
        next()
        if (isStartTag()) {
            depth++
        } else if (isEndTag()) {
            depth--
        }
    }
}

/**
 * Move the parser through a complete sub tag and copy all its contents into the [XmlSerializer] passed
 * in. It is assumed this should be called once the parser has encountered a start tag.
 */
@Suppress("NestedBlockDepth")
internal fun XmlPullParser.copyTagRecursive(serializer: XmlSerializer) {
    if (isStartTag()) {
        val tagName = this.name
        val namespace = this.namespace
        // The first pass writes the outer start tag and its attributes, because the parser still
        // sits on it.
        do {
            when (eventType) {
                XmlPullParser.PROCESSING_INSTRUCTION -> serializer.processingInstruction(text)
                XmlPullParser.DOCDECL -> serializer.docdecl(text)
                XmlPullParser.COMMENT -> serializer.comment(text)
                XmlPullParser.CDSECT -> serializer.cdsect(text)
                XmlPullParser.ENTITY_REF -> serializer.entityRef(text)
                XmlPullParser.IGNORABLE_WHITESPACE -> serializer.ignorableWhitespace(text)
                XmlPullParser.TEXT -> serializer.text(text)
                XmlPullParser.START_TAG -> {
                    serializer.startTag(this.namespace, this.name)
                    copyAllAttributes(serializer)
                }
                XmlPullParser.END_TAG -> {
                    serializer.endTag(this.namespace, this.name)
                }
                // Reaching a document boundary means the tag never closed.
                XmlPullParser.START_DOCUMENT,
                XmlPullParser.END_DOCUMENT -> throw ParseException("copy tag found end of document")
            }
            next()
        } while (!isEndTag(tagName))
        // The loop exits on the outer end tag before writing it, so it is written here.
        serializer.endTag(namespace, tagName)
    } else throw ParseException("copy tag requested without a valid start tag. " +
            "Current type: $eventType")
}

/**
 * Helper function to copy all attributes from parser into XmlSerializer
 */
internal fun XmlPullParser.copyAllAttributes(serializer: XmlSerializer) {
    for (i in 0 until attributeCount) {
        serializer.attribute(getAttributeNamespace(i), getAttributeName(i), getAttributeValue(i))
    }
}

/**
 * Copies all attributes from parser into XmlSerializer, composing a new attribute using the
 * modifyBlock lambda. This block takes the current attribute name and value as input
 * parameters and expects a new composed string to use for the attribute value. If a string
 * returned is blank, this skips the attribute and continues with remaining attributes.
 */
internal fun XmlPullParser.copyAndModifyAttributes(
    serializer: XmlSerializer,
    modifyBlock: (attributeName: String, attributeValue: String) -> String
) {
    for (i in 0 until attributeCount) {
        val name = getAttributeName(i)
        val value = getAttributeValue(i)
        // A blank result drops the attribute; any other result is written with the original
        // namespace.
        modifyBlock(name, value).also {
            if (it.isNotBlank()) {
                serializer.attribute(getAttributeNamespace(i), name, it)
            }
        }

    }
}
