/*
 * Thin wrappers that give the package's period, unit-label, monthly-price and discount helpers
 * receiver-call forms on Amazon Product and Play Billing PricingPhase. Each one passes its
 * receiver straight through, or for the discount its four arguments, and returns the helper's
 * result unchanged. None keeps any state.
 */
package com.mirivan.paywall.smarttext

import com.amazon.device.iap.model.Product
import com.android.billingclient.api.ProductDetails

/*
 * The receiver forms in which NamiSKUKt calls the smart-text helpers of this package.
 */

fun calculateDiscountPercent(productPrice: Double?, productMonths: Int?, compareToPrice: Double?, compareToMonths: Int?): String? =
    DiscountPercent.formatDiscount(productPrice, productMonths, compareToPrice, compareToMonths)

/**
 * The return type is inferred, so this signature follows whatever
 * MonthlyPriceFormatter.checkPeriodMonths returns, and the same holds for checkPeriodWeeks below.
 */
fun Product.checkPeriodMonths() = MonthlyPriceFormatter.checkPeriodMonths(this)

fun Product.checkPeriodWeeks() = PeriodWeeksValidator.checkPeriodWeeks(this)

fun Product.productMonths(): Int? = PeriodMonthCounts.periodMonths(this)

fun Product.getProductPeriodUnitLabel(): String? = PeriodUnitLabels.periodUnitLabel(this)

fun Product.getProductDurationInMonths(): String? = SubscriptionPeriodText.periodNumberLabel(this)

fun Product.getProductDurationInMonthsSingular(): String? = SubscriptionPeriodText.periodSingularLabel(this)

fun ProductDetails.PricingPhase.phaseMonths(): Int? = PeriodMonthCounts.phaseMonths(this)

fun ProductDetails.PricingPhase.phaseWeeks(): Double? = PeriodWeeksFactors.phaseWeeks(this)

fun ProductDetails.PricingPhase.getPeriodUnitLabel(): String? = PeriodUnitLabels.phaseUnitLabel(this)

fun ProductDetails.PricingPhase.getMonthlyPrice(): Double? = MonthlyPriceFormatter.phaseMonthlyPrice(this)

fun ProductDetails.PricingPhase.getMonthlyPriceText(): String? = MonthlyPriceFormatter.phaseMonthlyPriceText(this)
