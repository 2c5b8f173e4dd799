package com.mirivan.api.model.namiamazonproducts

import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.util.extensions.getLocalizedString
import java.util.Locale

/**
 * Retrieves the corresponded period of an Amazon product from the subscriptionPeriod field in localized form.
 * e.g. 'Monthly' -> '1 Month'
 *
 * @return Amazon product period, in human form
 */
public fun NamiAmazonProduct.getDurationInMonthsText(): String? {
  // A blank period returns before any locale or string lookup.
  if (originalJson.subscriptionPeriod.isBlank()) {
    return null
  }

  // Unit text is localized with Nami.refs.languageTag.
  val locale: Locale = Locale.forLanguageTag(Nami.refs.languageTag)

  // Every period is counted in months, e.g. "Annually" gives 12. This table must stay in step with
  // getPeriodMonths.
  val numPeriods: Int? =
    when (originalJson.subscriptionPeriod) {
      "BiMonthly" -> 2
      "Monthly" -> 1
      "Annually" -> 12
      "SemiAnnually" -> 6
      "SemiAnnual" -> 6
      "Quarterly" -> 3
      "Annual" -> 12
      else -> null
    }

  // Plural applies only above one: "Monthly" gives "1 " plus singular, "Quarterly" gives "3 " plus
  // plural.
  return if (numPeriods == null) {
    null
  } else {
    "$numPeriods " + if (numPeriods > 1) getLocalizedString(
        R.string.nami_month_plural, locale) else getLocalizedString(R.string.nami_month_singular,
        locale)
  }
}

/**
 * Retrieves the short label for an Amazon product's period
 *
 * @return Amazon product period label
 */
public fun NamiAmazonProduct.getDurationInMonthsSingularText(): String? {
  if (originalJson.subscriptionPeriod.isBlank()) {
    return null
  }

  val locale: Locale = Locale.forLanguageTag(Nami.refs.languageTag)

  val numPeriods: Int? =
    when (originalJson.subscriptionPeriod) {
      "BiMonthly" -> 2
      "Monthly" -> 1
      "Annually" -> 12
      "SemiAnnually" -> 6
      "SemiAnnual" -> 6
      "Quarterly" -> 3
      "Annual" -> 12
      else -> null
    }

  // The singular month string is used for every count, e.g. "SemiAnnual" gives "6 " plus singular.
  val periodString = if (numPeriods != null) {
    val periodDescriptor = getLocalizedString(R.string.nami_month_singular, locale)
    "$numPeriods $periodDescriptor"
  } else {
    null
  }

  return periodString
}

/**
 * Retrieves the localized period unit name for an Amazon product's period
 *
 * @return Amazon product period unit name
 */
public fun NamiAmazonProduct.getPeriodUnitName(): String? {

  if (originalJson.subscriptionPeriod.isBlank()) {
    return null
  }

  val locale: Locale = Locale.forLanguageTag(Nami.refs.languageTag)

  // Only "Monthly" maps to the singular unit; every other known period maps to plural, as in
  // getPeriodDisplayText.
  return when (originalJson.subscriptionPeriod) {
    "BiMonthly" -> getLocalizedString(R.string.nami_month_plural, locale)
    "Monthly" -> getLocalizedString(R.string.nami_month_singular, locale)
    "Annually" -> getLocalizedString(R.string.nami_month_plural, locale)
    "SemiAnnually" -> getLocalizedString(R.string.nami_month_plural, locale)
    "SemiAnnual" -> getLocalizedString(R.string.nami_month_plural, locale)
    "Quarterly" -> getLocalizedString(R.string.nami_month_plural, locale)
    "Annual" -> getLocalizedString(R.string.nami_month_plural, locale)
    else -> null
  }
}

/**
 * Looks up the # of months per amazon product period.
 * Does nothing if the period is blank or unknown; the looked up value is not returned.
 */
public fun NamiAmazonProduct.verifyMonthsPerPeriod() {
  if (originalJson.subscriptionPeriod.isBlank()) {
    return
  }

  getPeriodMonths()?.let {
    it.toInt()
  }
}

/**
 * Looks up the # of weeks per amazon product period.
 * Does nothing if the period is blank or unknown; the looked up value is not returned.
 */
public fun NamiAmazonProduct.verifyWeeksPerPeriod() {
  if (originalJson.subscriptionPeriod.isBlank()) {
    return
  }

  // Weeks assume a 52-week year: "Monthly" is 52/12 ≈ 4.33, "BiMonthly" 52/6 ≈ 8.67, "Quarterly"
  // 13.
  val numWeeks: Double? =
    when (originalJson.subscriptionPeriod) {
      "BiMonthly" -> 52.0 / 6
      "Monthly" -> 52.0 / 12
      "Annually" -> 52.0
      "SemiAnnually" -> 52.0 / 2
      "SemiAnnual" -> 52.0 / 2
      "Quarterly" -> 52.0 / 4
      "Annual" -> 52.0
      else -> null
    }

  numWeeks?.let {
    it.toDouble()
  }
}

/**
 * Retrieves the corresponded # of months of an Amazon product from the subscriptionPeriod field.
 * e.g. 'Monthly' -> 1
 *
 * @return Amazon product period, in months. returns null if the period is blank or unknown
 */
public fun NamiAmazonProduct.getPeriodMonths(): Int? {
  if (originalJson.subscriptionPeriod.isBlank()) {
    return null
  }

  // Matching is exact and case-sensitive, so "monthly" yields null; both "Annual" and "Annually",
  // and both "SemiAnnual" and "SemiAnnually", are accepted.
  return when (originalJson.subscriptionPeriod) {
    "BiMonthly" -> 2
    "Monthly" -> 1
    "Annually" -> 12
    "SemiAnnually" -> 6
    "SemiAnnual" -> 6
    "Quarterly" -> 3
    "Annual" -> 12
    else -> null
  }
}
