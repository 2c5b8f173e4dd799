/*
 * Picks the localized word for a billing period's unit: singular month for one-month periods and
 * plural month for the 2, 3, 6 and 12 month ones. The period comes from either an Amazon product
 * period name or a Google Play ISO 8601 period. Both methods build the locale from
 * Nami.refs.languageTag on each call, look the word up through getLocalizedString and return null
 * for an unknown period.
 */
package com.mirivan.paywall.smarttext

import com.amazon.device.iap.model.Product
import com.android.billingclient.api.ProductDetails
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.util.extensions.getLocalizedString
import java.util.Locale

object PeriodUnitLabels {

    fun periodUnitLabel(product: Product): String? {
        if (product.subscriptionPeriod.isBlank()) {
            return null
        }

        // The blank check comes first, so a blank period returns null without reading Nami.refs.
        // An unrecognized non-blank period still reads it and then falls through to null.
        val locale = Locale.forLanguageTag(Nami.refs.languageTag)

        return when (product.subscriptionPeriod) {
            // api Monthly
            "Monthly" -> {
                getLocalizedString(R.string.nami_month_singular, locale)
            }
            // api BiMonthly
            "BiMonthly" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // api Quarterly
            "Quarterly" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // api SemiAnnually
            "SemiAnnually", "SemiAnnual" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // api Annually
            "Annually", "Annual" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // fallback
            else -> null
        }
    }

    /**
     * Unlike periodUnitLabel, there is no blank check here; an empty billingPeriod simply matches
     * no branch and returns null.
     */
    fun phaseUnitLabel(phase: ProductDetails.PricingPhase): String? {
        val locale = Locale.forLanguageTag(Nami.refs.languageTag)

        return when (phase.billingPeriod) {
            // Monthly
            "P1M" -> {
                getLocalizedString(R.string.nami_month_singular, locale)
            }
            // BiMonthly
            "P2M" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // Quarterly
            "P3M" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // SemiAnnually
            "P6M" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // Annually
            "P1Y" -> {
                getLocalizedString(R.string.nami_month_plural, locale)
            }
            // fallback
            else -> null
        }
    }
}
