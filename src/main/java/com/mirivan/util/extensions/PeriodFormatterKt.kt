package com.mirivan.util.extensions

import android.content.res.Configuration
import com.mirivan.Nami
import com.mirivan.R
import java.time.Period
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * Fetches a localised unit of measure, its singular and plural variants and formats the count
 * that belongs to a named billing period.
 * @param forceSingular Forces the singular variant regardless of count, Default: False
 * @param wordOnly Forces output to be just the singular unit, Default: False
 * @param numericOnly Forces output to be just the count Default: False
 * @return Any of the following results:
 *
 *  "BiMonthly".formatBillingPeriod()  => "2 months"
 *  "BiWeekly".formatBillingPeriod()   => "2 weeks"
 *  "Weekly".formatBillingPeriod()     => "1 week"
 *  "Monthly".formatBillingPeriod()    => "1 month"
 *  "Quarterly".formatBillingPeriod()  => "3 months"
 *  "SemiAnnual".formatBillingPeriod() => "6 months"
 *  "Annual".formatBillingPeriod()     => "1 year"
 *
 * This function will return `null` if the period name is not one of the supported ones
 */
internal fun String.formatBillingPeriod(
    forceSingular: Boolean = false,
    wordOnly: Boolean = false,
    numericOnly: Boolean = false,
): String? =
    when (val period = this) {
        "Weekly", "BiWeekly" -> {
            // Words come from the locale of the configured language tag, not the device default.
            val (unitSingular, unitPlural) =
                Locale.forLanguageTag(Nami.getRefs().languageTag).let {
                    Pair(
                        getLocalizedString(R.string.nami_week_singular, it),
                        getLocalizedString(R.string.nami_week_plural, it),
                    )
                }

            // BiWeekly is 2 weeks, and forceSingular turns that into "2 week".
            formatCount(
                if (period == "Weekly") {
                    1
                } else {
                    2
                },
                forceSingular,
                wordOnly,
                numericOnly,
                unitSingular,
                unitPlural,
            ).trim()
        }
        "Monthly", "BiMonthly", "Quarterly", "SemiAnnually", "SemiAnnual" -> {
            val (unitSingular, unitPlural) =
                Locale.forLanguageTag(Nami.getRefs().languageTag).let {
                    Pair(
                        getLocalizedString(R.string.nami_month_singular, it),
                        getLocalizedString(R.string.nami_month_plural, it),
                    )
                }
            // Only SemiAnnually and SemiAnnual reach else here, and both count 6 months.
            formatCount(
                when (period) {
                    "Monthly" -> 1
                    "BiMonthly" -> 2
                    "Quarterly" -> 3
                    else -> 6
                },
                forceSingular,
                wordOnly,
                numericOnly,
                unitSingular,
                unitPlural,
            ).trim()
        }
        "Annual", "Annually" -> {
            val (unitSingular, unitPlural) =
                Locale.forLanguageTag(Nami.getRefs().languageTag).let {
                    Pair(
                        getLocalizedString(R.string.nami_year_singular, it),
                        getLocalizedString(R.string.nami_year_plural, it),
                    )
                }
            formatCount(
                1,
                forceSingular,
                wordOnly,
                numericOnly,
                unitSingular,
                unitPlural,
            ).trim()
        }
        else -> null
    }

/**
 * Fetches a localised unit of measure, its singular and plural variants and formats the count
 * of an ISO-8601 period. The unit is chosen by the last character of the duration:
 * D = days, W = weeks, M = months, Y = years.
 * @param forceSingular Forces the singular variant regardless of count, Default: False
 * @param wordOnly Forces output to be just the singular unit, Default: False
 * @param numericOnly Forces output to be just the count Default: False
 * @return Any of the following results:
 *
 * "P2D".formatBillingPeriodText()   => "2 days"
 * "P1W".formatBillingPeriodText()   => "1 week"
 * "P2W".formatBillingPeriodText()   => "2 weeks"
 * "P1M".formatBillingPeriodText()   => "1 month"
 * "P1Y".formatBillingPeriodText()   => "1 year"
 *
 * This function will return `null` if the duration cannot be parsed or ends with another unit
 */
internal fun String.formatBillingPeriodText(
    forceSingular: Boolean = false,
    wordOnly: Boolean = false,
    numericOnly: Boolean = false,
): String? {
    // An unparseable string returns null before any string resources are loaded.
    val period =
        try {
            Period.parse(this)
        } catch (ex: DateTimeParseException) {
            return null
        }
    // The unit comes from the last character of the raw string, not from the parsed Period. So
    // P1Y2M uses only the months field and yields "2 months".
    return Locale.forLanguageTag(Nami.getRefs().languageTag).let { lang ->
        when (last()) {
            'D' -> {
                // A mixed value such as P1W3D ends in D and holds 10 days, giving "10 days".
                formatCount(
                    period.days,
                    forceSingular,
                    wordOnly,
                    numericOnly,
                    getLocalizedString(R.string.nami_day_singular, lang),
                    getLocalizedString(R.string.nami_day_plural, lang),
                )
            }
            'W' -> {
                // Period.parse stores weeks as days, so P2W holds 14 days and dividing by 7 gives
                // back 2.
                formatCount(
                    period.days / 7,
                    forceSingular,
                    wordOnly,
                    numericOnly,
                    getLocalizedString(R.string.nami_week_singular, lang),
                    getLocalizedString(R.string.nami_week_plural, lang),
                )
            }
            'M' -> {
                formatCount(
                    period.months,
                    forceSingular,
                    wordOnly,
                    numericOnly,
                    getLocalizedString(R.string.nami_month_singular, lang),
                    getLocalizedString(R.string.nami_month_plural, lang),
                )
            }
            'Y' -> {
                formatCount(
                    period.years,
                    forceSingular,
                    wordOnly,
                    numericOnly,
                    getLocalizedString(R.string.nami_year_singular, lang),
                    getLocalizedString(R.string.nami_year_plural, lang),
                )
            }
            else -> null
        }?.trim()
    }
}

/**
 * numericOnly wins over wordOnly, and wordOnly always returns the singular word with no count.
 * Otherwise any count other than 1, including 0, uses the plural, as in "0 weeks".
 */
private fun formatCount(
    count: Int,
    forceSingular: Boolean,
    wordOnly: Boolean,
    numericOnly: Boolean,
    unitSingular: String,
    unitPlural: String,
): String =
    when {
        numericOnly -> {
            count.toString()
        }
        wordOnly ->
            {
                unitSingular
            }
        count == 1 || forceSingular ->
            {
                "$count $unitSingular"
            }
        else ->
            {
                "$count $unitPlural"
            }
    }

/**
 * Copies the app configuration and sets the locale on the copy, so the lookup uses that locale
 * without altering the app's own context.
 */
internal fun getLocalizedString(
    resourceId: Int,
    locale: Locale,
): String {
    val context = Nami.getRefs().context
    return Configuration(context.resources.configuration)
        .apply { setLocale(locale) }
        .let { context.createConfigurationContext(it).getString(resourceId) }
}
