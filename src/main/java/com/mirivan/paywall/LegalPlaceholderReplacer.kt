package com.mirivan.paywall

/**
 * Fills a legal placeholder such as ${legal.tos_text} from the paywall's legal citations; an
 * unknown name leaves the placeholder as it was.
 */
class LegalPlaceholderReplacer(private val citations: LegalCitations) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence =
        when (match.groupValues.last()) {
            "tos_text" -> citations.tosText
            "tos_url" -> citations.tosUrl
            "privacy_text" -> citations.privacyText
            "privacy_url" -> citations.privacyUrl
            else -> null
        } ?: match.value
}
