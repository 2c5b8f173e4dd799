/*
 * Builds localized text that puts a month count in front of a month word for an Amazon product's
 * subscriptionPeriod. One form chooses singular or plural by the count, and the other uses the
 * singular word for every count. Each method rejects a blank period, reads the locale from
 * Nami.refs.languageTag and returns null for a period name outside the five known ones.
 */
package com.mirivan.paywall.smarttext

import com.amazon.device.iap.model.Product
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.util.extensions.getLocalizedString
import java.util.Locale

object SubscriptionPeriodText {

    /**
     * The count follows the same table as PeriodMonthCounts.periodMonths and is tested against 1
     * to choose the word, so only Monthly gets the singular string.
     */
    fun periodNumberLabel(product: Product): String? {
        if (product.subscriptionPeriod.isBlank()) {
            return null
        }

        val locale = Locale.forLanguageTag(Nami.refs.languageTag)

        return when (product.subscriptionPeriod) {
            // api Monthly
            "Monthly" -> {
                val periodValue = 1
                if (periodValue == 1) {
                    "$periodValue ${getLocalizedString(R.string.nami_month_singular, locale)}"
                } else {
                    "$periodValue ${getLocalizedString(R.string.nami_month_plural, locale)}"
                }
            }
            // api BiMonthly
            "BiMonthly" -> {
                val periodValue = 2
                if (periodValue == 1) {
                    "$periodValue ${getLocalizedString(R.string.nami_month_singular, locale)}"
                } else {
                    "$periodValue ${getLocalizedString(R.string.nami_month_plural, locale)}"
                }
            }
            // api Quarterly
            "Quarterly" -> {
                // Example: Quarterly sets the count to 3, fails the == 1 test and gives "3 "
                // followed by the plural month string for the current locale.
                val periodValue = 3
                if (periodValue == 1) {
                    "$periodValue ${getLocalizedString(R.string.nami_month_singular, locale)}"
                } else {
                    "$periodValue ${getLocalizedString(R.string.nami_month_plural, locale)}"
                }
            }
            // api SemiAnnually
            "SemiAnnually", "SemiAnnual" -> {
                val periodValue = 6
                if (periodValue == 1) {
                    "$periodValue ${getLocalizedString(R.string.nami_month_singular, locale)}"
                } else {
                    "$periodValue ${getLocalizedString(R.string.nami_month_plural, locale)}"
                }
            }
            // api Annually
            "Annually", "Annual" -> {
                val periodValue = 12
                if (periodValue == 1) {
                    "$periodValue ${getLocalizedString(R.string.nami_month_singular, locale)}"
                } else {
                    "$periodValue ${getLocalizedString(R.string.nami_month_plural, locale)}"
                }
            }
            // fallback
            else -> null
        }
    }

    /**
     * Unlike periodNumberLabel, all five branches follow the count with the singular month string,
     * so Annually, for example, gives "12 " plus the singular word.
     */
    fun periodSingularLabel(product: Product): String? {
        if (product.subscriptionPeriod.isBlank()) {
            return null
        }

        // A new locale is built on each call, so a change to Nami.refs.languageTag shows up on the
        // next call with no cached value to reset.
        val locale = Locale.forLanguageTag(Nami.refs.languageTag)

        return when (product.subscriptionPeriod) {
            // api Monthly
            "Monthly" -> {
                "1 ${getLocalizedString(R.string.nami_month_singular, locale)}"
            }
            // api BiMonthly
            "BiMonthly" -> {
                "2 ${getLocalizedString(R.string.nami_month_singular, locale)}"
            }
            // api Quarterly
            "Quarterly" -> {
                "3 ${getLocalizedString(R.string.nami_month_singular, locale)}"
            }
            // api SemiAnnually
            "SemiAnnually", "SemiAnnual" -> {
                "6 ${getLocalizedString(R.string.nami_month_singular, locale)}"
            }
            // api Annually
            "Annually", "Annual" -> {
                "12 ${getLocalizedString(R.string.nami_month_singular, locale)}"
            }
            // fallback
            else -> null
        }
    }

}
