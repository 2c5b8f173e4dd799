/*
 * Resolves paywall text variables for one product. NamiSKU.getValue picks a single data source in
 * a fixed order and maps a variable name such as price, duration or promoPrice to a value read
 * from it, and ProductDetails.getValue does the same for Google Play billing data. Side-loaded
 * details are used only when Play products are disabled in settings, then the two Amazon product
 * shapes are tried, then Play ProductDetails, and a last fallback answers only invalid and
 * unavailable. replaceSkuPlaceholders and replaceIndexedPlaceholders scan text for placeholder
 * tokens and swap in values. Comparison variables use the reference id to find a second SKU in the
 * passed list.
 */
package com.mirivan.paywall

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.mirivan.Nami
import com.mirivan.api.model.namiamazonproducts.getDurationInMonthsSingularText
import com.mirivan.api.model.namiamazonproducts.getDurationInMonthsText
import com.mirivan.api.model.namiamazonproducts.getPeriodMonths
import com.mirivan.api.model.namiamazonproducts.getPeriodUnitName
import com.mirivan.api.model.namiamazonproducts.getPromotionByReference
import com.mirivan.api.model.namiamazonproducts.verifyMonthsPerPeriod
import com.mirivan.api.model.namiamazonproducts.verifyWeeksPerPeriod
import com.mirivan.billing.BillingManager
import com.mirivan.internal.AmazonProductsState
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.smarttext.calculateDiscountPercent
import com.mirivan.paywall.smarttext.checkPeriodMonths
import com.mirivan.paywall.smarttext.checkPeriodWeeks
import com.mirivan.paywall.smarttext.SkuLookup.findSkuByReference
import com.mirivan.paywall.smarttext.getMonthlyPrice
import com.mirivan.paywall.smarttext.getMonthlyPriceText
import com.mirivan.paywall.smarttext.getPeriodUnitLabel
import com.mirivan.paywall.smarttext.getProductDurationInMonths
import com.mirivan.paywall.smarttext.getProductDurationInMonthsSingular
import com.mirivan.paywall.smarttext.getProductPeriodUnitLabel
import com.mirivan.paywall.smarttext.phaseMonths
import com.mirivan.paywall.smarttext.phaseWeeks
import com.mirivan.paywall.smarttext.productMonths
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.formatBillingPeriod
import com.mirivan.util.extensions.formatBillingPeriodText
import com.mirivan.util.extensions.getBaseBillingPeriod
import com.mirivan.util.extensions.getBasePricingPhase
import com.mirivan.util.extensions.getBillingPeriod
import com.mirivan.util.extensions.getCurrencyFormat
import com.mirivan.util.extensions.getFormattedPriceValue
import com.mirivan.util.extensions.getMultiPhaseOffer
import com.mirivan.util.extensions.getSubscriptionOffer

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Evaluates a sku property by its name, using side loaded data, Amazon product data or Google Play product details,
 * whichever is available for this sku.
 */
fun NamiSKU.getValue(
    skuName: String,
    variableName: String,
    referenceId: String,
    skus: List<NamiSKU>,
): Any? {
    // The side-loaded branch runs only when both conditions hold. With Play products enabled,
    // side-loaded data is ignored and the checks below run instead, so a SKU that also has Play
    // details reports the Play values.
    if (hasSideLoadProductDetails && Nami.refs.settings.playProductsDisabled) {
        // If the flag is set but the details object is null, every variable resolves to null, even
        // name, instead of falling through to another source.
        val productDetails = this.sideLoadProductDetails ?: return null

        // Each key reads a precomputed field of the side-loaded details. introEligible is always
        // false in this branch, and unknown names give null.
        return when (variableName) {
            "name" -> skuName
            "price" -> productDetails.basePrice

            "duration" -> productDetails.duration
            "durationSingular" -> productDetails.durationSingular
            "durationInMonths" -> productDetails.durationInMonths
            "durationInMonthsSingular" -> productDetails.durationInMonthsSingular

            "period" -> productDetails.billingPeriod
            "periodNumber" -> productDetails.periodNumber
            "periodNumberInMonths" -> productDetails.periodNumberInMonths
            "periodInMonths" -> productDetails.periodInMonths

            "pricePerMonth" -> productDetails.pricePerMonth
            "pricePerMonthRounded" -> productDetails.pricePerMonthRounded

            "introEligible" -> false

            "freeTrialDuration" -> productDetails.freeTrialDuration?.let { it.formatBillingPeriodText() }
            "freeTrialDurationSingular" -> productDetails.freeTrialDuration?.let { it.formatBillingPeriodText(true) }
            "freeTrialPeriodNumber" -> productDetails.freeTrialDuration?.let { it.formatBillingPeriodText(false, false, true) }

            "freeTrialPeriod" -> productDetails.freeTrialDuration?.let { it.formatBillingPeriodText(false, true) }

            "freeTrialEligible" -> productDetails.freeTrialEligible
            "promoEligible" -> {
                // All three must hold: trial eligibility, a known trial duration and a promo offer
                // that matches referenceId. A promo offer without a free trial yields false.
                productDetails.freeTrialEligible && productDetails.freeTrialDuration != null &&
                    productDetails.getPromoOffer(productDetails, referenceId) != null
            }

            "promo" -> {
                // Every promo key here calls getPromoOffer again with the same referenceId and
                // reads its first offer phase. With no matching offer or no phase, the key yields
                // null.
                productDetails.getPromoOffer(productDetails, referenceId)?.offer_ref_id
            }
            "promoPrice" -> {
                // Converts the first entry of the first phase's prices map, in the map's iteration
                // order, with toString.
                productDetails.getPromoOffer(productDetails, referenceId)?.offer_phases?.firstOrNull()
                    ?.prices?.values?.firstOrNull()?.toString()
            }
            "promoPeriod" -> {
                // Uses the same first phase as promoPrice. Its period code is formatted with the
                // (false, true) flags here and with no flags for promoDuration, matching the
                // period and duration keys above.
                productDetails.getPromoOffer(productDetails, referenceId)?.offer_phases?.firstOrNull()
                    ?.subscriptionPeriod?.code?.let { it.formatBillingPeriodText(false, true) }
            }
            "promoDuration" -> {
                productDetails.getPromoOffer(productDetails, referenceId)?.offer_phases?.firstOrNull()
                    ?.subscriptionPeriod?.code?.let { it.formatBillingPeriodText() }
            }

            "promoPeriodNumber" -> {
                // numberOfPeriods is returned as is, not as text.
                productDetails.getPromoOffer(productDetails, referenceId)?.offer_phases?.firstOrNull()?.numberOfPeriods
            }

            else -> null
        }
    } else if (namiAmazonProduct != null) {
        // Captured in a local so the branches below can use the product without reading the
        // property again.
        val amazonProduct = this.namiAmazonProduct ?: return null

        // Values here come from the parsed originalJson of the Amazon product, plus helper
        // extensions for month-based text.
        return when (variableName) {
            "name" -> skuName
            "freeTrialEligible" -> {
                // Trial eligibility also depends on the global AmazonProductsState.amazonEnabled
                // flag. The plain amazonProduct branch below checks only the trial period.
                AmazonProductsState.amazonEnabled && amazonProduct.originalJson.freeTrialPeriod != null
            }

            "title",
            -> amazonProduct.title
            "description",
            -> amazonProduct.description
            "price",
            -> amazonProduct.price

            "duration" -> {
                // The one subscriptionPeriod string is formatted through flag combinations: no
                // flags for duration, true for durationSingular, (false, true) for period and
                // (false, false, true) for periodNumber.
                amazonProduct.originalJson.subscriptionPeriod.formatBillingPeriod()
            }

            "durationSingular" -> {
                amazonProduct.originalJson.subscriptionPeriod.formatBillingPeriod(true)
            }

            "durationInMonths" -> {
                // Month-based text comes from the namiamazonproducts helpers, not from the
                // smarttext helpers that the plain amazonProduct branch uses.
                amazonProduct.getDurationInMonthsText()
            }

            "durationInMonthsSingular" -> {
                amazonProduct.getDurationInMonthsSingularText()
            }

            "period" -> {
                amazonProduct.originalJson.subscriptionPeriod.formatBillingPeriod(false, true)
            }
            "periodNumber" -> {
                amazonProduct.originalJson.subscriptionPeriod.formatBillingPeriod(false, false, true)
            }
            "periodNumberInMonths" -> {
                // getPeriodMonths can return null. The month count is converted to text only when
                // it is present.
                amazonProduct.getPeriodMonths()?.toString()
            }
            "periodInMonths" -> amazonProduct.getPeriodUnitName()

            "pricePerMonth" -> {
                if (!amazonProduct.originalJson.subscriptionPeriod.isBlank()) amazonProduct.verifyMonthsPerPeriod()
                null
            }

            "pricePerWeek" -> {
                if (!amazonProduct.originalJson.subscriptionPeriod.isBlank()) amazonProduct.verifyWeeksPerPeriod()
                null
            }

            "pricePerMonthRounded" -> {
                if (!amazonProduct.originalJson.subscriptionPeriod.isBlank()) amazonProduct.verifyMonthsPerPeriod()
                null
            }

            "pricePerWeekRounded" -> {
                if (!amazonProduct.originalJson.subscriptionPeriod.isBlank()) amazonProduct.verifyWeeksPerPeriod()
                null
            }

            "pricePerDay" -> {
                val subscriptionPeriod = amazonProduct.originalJson.subscriptionPeriod
                if (!subscriptionPeriod.isBlank()) {
                    // Average number of days in each Amazon subscription period
                    val avgPeriodToDays = when (subscriptionPeriod) {
                        "BiMonthly" -> 60.874
                        "Monthly" -> 30.437
                        "Annually" -> 365.244
                        "SemiAnnually" -> 182.622
                        "SemiAnnual" -> 182.622
                        "Quarterly" -> 91.311
                        "Annual" -> 365.244
                        else -> null
                    }
                }
                null
            }

            "freeTrialDuration" -> {
                // Returns the raw free trial period string unformatted, while the next three keys
                // format it.
                amazonProduct.originalJson.freeTrialPeriod
            }

            "freeTrialDurationSingular" -> {
                amazonProduct.originalJson.freeTrialPeriod?.let { it.formatBillingPeriod(true) }
            }

            "freeTrialPeriodNumber" -> {
                amazonProduct.originalJson.freeTrialPeriod?.let { it.formatBillingPeriod(false, false, true) }
            }

            "freeTrialPeriod" -> {
                amazonProduct.originalJson.freeTrialPeriod?.let { it.formatBillingPeriod(false, true) }
            }

            "introductoryPrice" -> {
                // Each introductory key takes the first promotion plan of the promotion matched by
                // referenceId. Without a matching promotion or plan, the key yields null.
                amazonProduct.getPromotionByReference(referenceId)?.promotionPlans?.firstOrNull()?.promotionPrice
            }

            "introductoryDuration" -> {
                amazonProduct.getPromotionByReference(referenceId)?.promotionPlans?.firstOrNull()
                    ?.promotionPricePeriod?.formatBillingPeriod()
            }

            "introductoryDurationSingular" -> {
                amazonProduct.getPromotionByReference(referenceId)?.promotionPlans?.firstOrNull()
                    ?.promotionPricePeriod?.formatBillingPeriod(true)
            }

            "introductoryPeriod" -> {
                amazonProduct.getPromotionByReference(referenceId)?.promotionPlans?.firstOrNull()?.promotionPricePeriod
                null
            }

            "introductoryPeriodNumber" -> {
                // promotionPriceCycles is returned as is.
                amazonProduct.getPromotionByReference(referenceId)?.promotionPlans?.firstOrNull()?.promotionPriceCycles
            }

            "priceDifferenceFromSku" -> {
                amazonProduct.verifyMonthsPerPeriod()
                val comparisonSku = findSkuByReference(referenceId, skus)?.amazonProduct
                comparisonSku?.checkPeriodMonths()

                null
            }
            "percentagePriceDifferenceFromSku" -> {
                val skuMonths = amazonProduct.getPeriodMonths()
                val comparisonSku = findSkuByReference(referenceId, skus)
                val comparisonSkuMonths = comparisonSku?.amazonProduct?.productMonths()

                calculateDiscountPercent(
                    productPrice = null,
                    productMonths = skuMonths,
                    compareToPrice = null,
                    compareToMonths = comparisonSkuMonths,
                )
            }
            "promoEligible" -> false
            "introEligible" -> {
                // Intro eligibility needs Amazon enabled, no free trial and at least one
                // promotion. A product with a trial is therefore never intro eligible in this
                // branch.
                AmazonProductsState.amazonEnabled && amazonProduct.originalJson.freeTrialPeriod == null &&
                    amazonProduct.originalJson.promotions?.firstOrNull() != null
            }

            "unavailable" -> {
                // Returns the shared unavailable value from Nami.refs whatever the product.
                Nami.refs.unavailableValue
            }

            "invalid" -> StoreState.productIds?.contains(amazonProduct.originalJson.sku) == true

            else -> null
        }
    } else if (amazonProduct != null) {
        // Handles the same keys as the branch above, but reads the flat amazonProduct fields and
        // uses the smarttext helpers for month values. The introductory keys always give null
        // here, and promoEligible is always false.
        return when (variableName) {
            "name" -> skuName
            "freeTrialEligible" -> {
                // There is no amazonEnabled check here: any non-null trial period counts as
                // eligible.
                amazonProduct.freeTrialPeriod != null
            }

            "title",
            -> amazonProduct.title
            "description",
            -> amazonProduct.description
            "price",
            -> amazonProduct.price

            "duration" -> {
                amazonProduct.subscriptionPeriod.formatBillingPeriod()
            }

            "durationSingular" -> {
                amazonProduct.subscriptionPeriod.formatBillingPeriod(true)
            }

            "durationInMonths" -> {
                // Month text comes from the smarttext helpers applied to the flat product.
                amazonProduct.getProductDurationInMonths()
            }

            "durationInMonthsSingular" -> {
                amazonProduct.getProductDurationInMonthsSingular()
            }

            "period" -> {
                amazonProduct.subscriptionPeriod.formatBillingPeriod(false, true)
            }
            "periodNumber" -> {
                amazonProduct.subscriptionPeriod.formatBillingPeriod(false, false, true)
            }
            "periodNumberInMonths" -> {
                amazonProduct.productMonths()?.toString()
            }
            "periodInMonths" -> {
                amazonProduct.getProductPeriodUnitLabel()
            }

            "pricePerMonth" -> {
                if (!amazonProduct.subscriptionPeriod.isBlank()) amazonProduct.checkPeriodMonths()
                null
            }

            "pricePerWeek" -> {
                if (!amazonProduct.subscriptionPeriod.isBlank()) amazonProduct.checkPeriodWeeks()
                null
            }

            "pricePerMonthRounded" -> {
                if (!amazonProduct.subscriptionPeriod.isBlank()) amazonProduct.checkPeriodMonths()
                null
            }

            "pricePerWeekRounded" -> {
                if (!amazonProduct.subscriptionPeriod.isBlank()) amazonProduct.checkPeriodWeeks()
                null
            }

            "freeTrialDuration" -> {
                // Unlike in the namiAmazonProduct branch, freeTrialDuration is formatted here
                // rather than returned raw.
                amazonProduct.freeTrialPeriod?.formatBillingPeriod()
            }

            "freeTrialDurationSingular" -> {
                amazonProduct.freeTrialPeriod?.formatBillingPeriod(true)
            }

            "freeTrialPeriodNumber" -> {
                amazonProduct.freeTrialPeriod?.formatBillingPeriod(false, false, true)
            }

            "freeTrialPeriod" -> {
                amazonProduct.freeTrialPeriod?.formatBillingPeriod(false, true)
            }

            "introductoryPrice" -> null
            "introductoryDuration" -> null
            "introductoryDurationSingular" -> null
            "introductoryPeriod" -> null
            "introductoryPeriodNumber" -> null

            "priceDifferenceFromSku" -> {
                amazonProduct.checkPeriodMonths()
                val comparisonSku = findSkuByReference(referenceId, skus)?.amazonProduct
                comparisonSku?.checkPeriodMonths()

                null
            }
            "percentagePriceDifferenceFromSku" -> {
                val skuMonths = amazonProduct.productMonths()
                val comparisonSku = findSkuByReference(referenceId, skus)
                val comparisonSkuMonths = comparisonSku?.amazonProduct?.productMonths()

                calculateDiscountPercent(
                    productPrice = null,
                    productMonths = skuMonths,
                    compareToPrice = null,
                    compareToMonths = comparisonSkuMonths,
                )
            }

            "pricePerDay" -> {
                val subscriptionPeriod = amazonProduct.subscriptionPeriod
                if (!subscriptionPeriod.isBlank()) {
                    // Average number of days in each Amazon subscription period
                    val avgPeriodToDays = when (subscriptionPeriod) {
                        "BiMonthly" -> 60.874
                        "Monthly" -> 30.437
                        "Annually" -> 365.244
                        "SemiAnnually" -> 182.622
                        "SemiAnnual" -> 182.622
                        "Quarterly" -> 91.311
                        "Annual" -> 365.244
                        else -> null
                    }
                }
                null
            }
            "introEligible" -> amazonProduct.promotions.firstOrNull() != null
            "promoEligible" -> false

            "unavailable" -> {
                Nami.refs.unavailableValue
            }

            "invalid" -> StoreState.productIds?.contains(amazonProduct.sku) == true

            else -> null
        }
    } else if (productDetails != null) {
        // A SKU with Play details delegates to ProductDetails.getValue with the same arguments.
        return productDetails.getValue(skuName, variableName, referenceId, skus)
    }

    // Reached only when no source matched. invalid and unavailable are answered only after
    // Nami.refs reports ready, and every other key gives null.
    return when (variableName) {
        "invalid" -> {
            if (Nami.refs.isReady) {
                // Uses the SKU's own skuId because no product object is available. A null
                // productIds set gives false.
                StoreState.productIds?.contains(skuId) == true
            } else {
                null
            }
        }
        "unavailable" -> {
            if (Nami.refs.isReady) {
                Nami.refs.unavailableValue
            } else {
                null
            }
        }

        else -> null
    }
}

/**
 * Maps a variable name to a value from Google Play ProductDetails. Plain subscription values come
 * from the base pricing phase and free trial values from getBillingPeriod. Promo values come from
 * the offer matched by referenceId, and the Phase2 values come from the second phase of the
 * multi-phase offer. Per-period prices divide the base phase's price value by the period length
 * and format the result with that phase's currency format.
 */
fun ProductDetails.getValue(
    skuName: String,
    variableName: String,
    referenceId: String,
    skus: List<NamiSKU>,
): Any? {
    return when (variableName) {
        "name" -> skuName

        "title",
        -> this.title
        "description",
        -> this.description
        "price",
        -> {
            // Subscriptions show the base phase's formatted price. One-time products use
            // oneTimePurchaseOfferDetails, which is null for subscriptions, so the product type
            // decides which is read.
            if (this.productType == BillingClient.ProductType.SUBS) {
                this.getBasePricingPhase()?.formattedPrice
            } else {
                this.oneTimePurchaseOfferDetails?.formattedPrice
            }
        }
        "duration" -> {
            getBaseBillingPeriod()?.formatBillingPeriodText()
        }
        "durationSingular" -> {
            this.getBaseBillingPeriod()?.formatBillingPeriodText(true)
        }
        "durationInMonthsSingular" -> {
            // Only one, two, three and six month periods and one year periods get a months text,
            // always in the singular form. Weekly or other periods give null. The return leaves
            // the whole getValue call with null when there is no base phase.
            val billingPeriod = this.getBasePricingPhase() ?: return null

            when (billingPeriod.billingPeriod) {
                "P1M", "P1Y", "P2M", "P3M", "P6M" -> billingPeriod.billingPeriod.formatBillingPeriodText(true)
                else -> null
            }
        }
        "durationInMonths" -> {
            val billingPeriod = this.getBasePricingPhase() ?: return null

            // P1M uses the singular form and the longer listed periods use the plural form. Any
            // other period gives null.
            when (billingPeriod.billingPeriod) {
                "P1M" -> billingPeriod.billingPeriod.formatBillingPeriodText(true)
                "P1Y", "P2M", "P3M", "P6M" -> billingPeriod.billingPeriod.formatBillingPeriodText(false)
                else -> null
            }
        }
        "period" -> {
            getBaseBillingPeriod()?.formatBillingPeriodText(false, true)
        }
        "periodNumber" -> {
            getBaseBillingPeriod()?.formatBillingPeriodText(false, false, true)
        }
        "periodNumberInMonths",
        -> {
            // When phaseMonths returns null, the key yields null instead of text.
            getBasePricingPhase()?.phaseMonths()?.toString()
        }
        "periodInMonths" -> {
            getBasePricingPhase()?.getPeriodUnitLabel()
        }
        "pricePerMonth" -> {
            getBasePricingPhase()?.getMonthlyPriceText()
        }
        "pricePerWeek" -> {
            val basePricingPhase = getBasePricingPhase() ?: return null
            val phaseFormattedPriceValue = basePricingPhase.getFormattedPriceValue()
            val weeksPerPeriod = basePricingPhase.phaseWeeks()

            // Divides the phase price by the week count from phaseWeeks and formats the result in
            // the phase currency. For example, 9.99 over a four week period gives 2.4975 before
            // formatting. A null week count gives null.
            weeksPerPeriod?.let { basePricingPhase.getCurrencyFormat().format(phaseFormattedPriceValue / it.toDouble()) }
        }
        "pricePerDay" -> {
            val basePricingPhase = getBasePricingPhase() ?: return null

            val phaseFormattedPriceValue = basePricingPhase.getFormattedPriceValue()
            // Average number of days in each billing period
            val avgPeriodToDays = when (basePricingPhase.billingPeriod) {
                "P1M" -> 30.437
                "P2M" -> 60.874
                "P3M" -> 91.311
                "P6M" -> 182.622
                "P1Y" -> 365.244
                else -> null
            }
            // Divides by the average days per period. A P1Y price of 99.99 gives 99.99 / 365.244,
            // about 0.2738, before currency formatting. Periods missing from the table, such as
            // weekly ones, give null.
            avgPeriodToDays?.let { basePricingPhase.getCurrencyFormat().format(phaseFormattedPriceValue / it) }
        }
        "pricePerMonthRounded" -> {
            val basePricingPhase = getBasePricingPhase() ?: return null

            val phaseFormattedPriceValue = basePricingPhase.getFormattedPriceValue()
            // Months per billing period for the rounded monthly price. Other periods give null.
            val divider = when (basePricingPhase.billingPeriod) {
                "P1M" -> 1
                "P2M" -> 2
                "P3M" -> 3
                "P6M" -> 6
                "P1Y" -> 12
                else -> null
            }
            // Rounds to a whole currency unit before formatting. P1Y at 99.99 gives 99.99 / 12 =
            // 8.3325, which roundToInt turns into 8, and 8.0 is then passed to the currency
            // format.
            divider?.let { basePricingPhase.getCurrencyFormat().format((phaseFormattedPriceValue / it).roundToInt().toDouble()) }
        }
        "pricePerWeekRounded" -> {
            val basePricingPhase = getBasePricingPhase() ?: return null
            val phaseFormattedPriceValue = basePricingPhase.getFormattedPriceValue()
            val weeksPerPeriod = basePricingPhase.phaseWeeks()

            // Uses the same rounding as pricePerMonthRounded, but divides by phaseWeeks. A null
            // week count gives null.
            weeksPerPeriod?.let { basePricingPhase.getCurrencyFormat().format((phaseFormattedPriceValue / it.toDouble()).roundToInt().toDouble()) }
        }

        "freeTrialDuration" -> {
            // Every free trial key formats the period returned by getBillingPeriod, and
            // freeTrialEligible below tests that same value for null.
            getBillingPeriod()?.formatBillingPeriodText()
        }
        "freeTrialDurationSingular" -> {
            getBillingPeriod()?.formatBillingPeriodText(true)
        }
        "freeTrialPeriodNumber" -> {
            getBillingPeriod()?.formatBillingPeriodText(false, false, true)
        }
        "freeTrialPeriod" -> {
            getBillingPeriod()?.formatBillingPeriodText(false, true)
        }

        "promo" -> {
            // Each promo key looks up the subscription offer for referenceId again and reads its
            // first pricing phase, index 0. getOrNull keeps an empty phase list from throwing.
            getSubscriptionOffer(referenceId)?.offerId
        }

        "promoPrice" -> {
            val subscriptionOffer = getSubscriptionOffer(referenceId)
            val subscriptionPrice = subscriptionOffer?.getPricingPhases()?.pricingPhaseList?.getOrNull(0)?.priceAmountMicros

            // A zero micros price marks a free first phase. It is formatted as zero in a locale
            // built from the app language and the billing country, instead of using the phase's
            // own formatted text. A null price, meaning no offer or no phase, goes to the else
            // branch and yields null.
            if (subscriptionPrice == 0L) {
                try {
                    val locale = Locale(Nami.refs.languageCode, BillingManager.countryCodeFlow.value)
                    // Currency.getInstance throws IllegalArgumentException when the locale's
                    // country has no currency. The catch turns any exception into an empty string
                    // and logs the message.
                    val currency = Currency.getInstance(locale)
                    val format = NumberFormat.getCurrencyInstance(locale)
                    format.currency = currency
                    val formated = format.format(0.0)
                    formated
                } catch (e: Exception) {
                    "".also {
                        NamiLog.e("Error getting formatted price for free offer ${e.message}")
                    }
                }
            } else {
                getSubscriptionOffer(referenceId)?.getPricingPhases()?.pricingPhaseList?.getOrNull(0)?.formattedPrice
            }
        }
        "promoDuration" -> {
            getSubscriptionOffer(referenceId)?.getPricingPhases()?.pricingPhaseList?.getOrNull(0)?.billingPeriod?.formatBillingPeriodText()
        }
        "promoPeriod" -> {
            getSubscriptionOffer(referenceId)?.getPricingPhases()?.pricingPhaseList?.getOrNull(0)?.billingPeriod?.formatBillingPeriodText(false, true)
        }
        "promoPeriodNumber" -> {
            // recurrenceMode is an Int, so replaceSkuPlaceholders keeps the placeholder text for
            // this key.
            getSubscriptionOffer(referenceId)?.getPricingPhases()?.pricingPhaseList?.getOrNull(0)?.recurrenceMode
        }
        "promoPricePerMonth" -> {
            getSubscriptionOffer(referenceId)?.getPricingPhases()?.pricingPhaseList?.getOrNull(0)?.getMonthlyPriceText()
        }
        // 2nd promo pricing phase fields for Promo offers
        "promoPricePhase2" -> {
            // Phase2 keys read the second pricing phase, index 1, of getMultiPhaseOffer. That call
            // takes no referenceId, so these keys ignore any reference given in the placeholder. A
            // missing second phase gives null.
            getMultiPhaseOffer()?.getPricingPhases()?.pricingPhaseList?.getOrNull(1)?.getFormattedPrice()
        }

        "promoDurationPhase2" -> {
            getMultiPhaseOffer()?.getPricingPhases()?.pricingPhaseList?.getOrNull(1)?.billingPeriod?.formatBillingPeriodText()
        }
        "promoDurationSingularPhase2" -> {
            getMultiPhaseOffer()?.getPricingPhases()?.pricingPhaseList?.getOrNull(1)?.billingPeriod?.formatBillingPeriodText(true)
        }
        "promoPeriodPhase2" -> {
            getMultiPhaseOffer()?.getPricingPhases()?.pricingPhaseList?.getOrNull(1)?.billingPeriod?.formatBillingPeriodText(false, true)
        }
        "promoPeriodNumberPhase2" -> {
            getMultiPhaseOffer()?.getPricingPhases()?.pricingPhaseList?.getOrNull(1)?.recurrenceMode
        }
        "promoPricePerMonthPhase2" -> {
            getMultiPhaseOffer()?.getPricingPhases()?.pricingPhaseList?.getOrNull(1)?.getMonthlyPriceText()
        }

        // Intro pricing fields for Promo offers
        "introEligible" -> {
            // Play products never report intro eligibility.
            false
        }
        "priceDifferenceFromSku" -> getBasePricingPhase()?.calculatePriceDifferenceFromAnotherProduct(referenceId, skus)
        "percentagePriceDifferenceFromSku" -> {
            // Both elvis returns leave the whole getValue call with null: one when this product
            // has no base phase, the other when the referenced SKU is missing from skus or has no
            // Play details.
            val basePricingPhase = this.getBasePricingPhase() ?: return null
            val comparisonSku = findSkuByReference(referenceId, skus)?.productDetails ?: return null
            // Both prices stay in micros of their own currency, and the month counts come from
            // phaseMonths on each base phase.
            val skuPrice = basePricingPhase.priceAmountMicros.toDouble()
            val skuMonths = basePricingPhase.phaseMonths()
            val comparisonPricingPhase = comparisonSku.getBasePricingPhase()
            val comparisonSkuMonths = comparisonSku.getBasePricingPhase()?.phaseMonths()
            val comparisonSkuPrice = comparisonPricingPhase?.priceAmountMicros?.toDouble()

            calculateDiscountPercent(
                productPrice = skuPrice,
                productMonths = skuMonths,
                compareToPrice = comparisonSkuPrice,
                compareToMonths = comparisonSkuMonths,
            )
        }

        "freeTrialEligible",
        -> this.getBillingPeriod() != null

        "promoEligible",
        -> {
            // Candidate promo offers are offers with an offerId and more than one pricing phase.
            // Base plans carry no offerId in the billing library, so they are excluded.
            val promoObjectsList = this.subscriptionOfferDetails?.filter { offer ->
                offer.offerId != null && offer.pricingPhases.pricingPhaseList.size > 1
            }
            // Eligible when a multi-phase promo offer has at least two paid pricing phases,
            // otherwise when there is no free trial but a promo offer for the reference exists
            promoObjectsList?.firstOrNull()?.let {
                // The fallback runs only when no candidate offer exists or the offer details are
                // null, because a false from let is not null. Phases of free, then 9.99 give one
                // paid phase and false. Phases of free, 1.99, then 9.99 give two paid phases and
                // true.
                it.pricingPhases.pricingPhaseList.filter { phase ->
                    phase.priceAmountMicros != 0L
                }.size > 1
            } ?: run {
                this.getBillingPeriod() == null && getSubscriptionOffer(referenceId) != null
            }
        }

        "invalid" -> {
            // True when the product id appears in StoreState.productIds. A null set gives false.
            StoreState.productIds?.contains(productId) == true
        }

        "unavailable" -> {
            Nami.refs.unavailableValue
        }

        else -> null
    }
}

/**
 *  Calculates the per month price of the NamiSKU with the passed in referenceId minus the per month price of
 *  the pricing phase this was called on, formatted in this phase's currency
 */
private fun ProductDetails.PricingPhase.calculatePriceDifferenceFromAnotherProduct(
    referenceId: String,
    skus: List<NamiSKU>,
): Any? {
    // Both sides use getMonthlyPrice, so plans with different periods are compared per month. The
    // result is the comparison minus this product. A plan at 8.33 a month against a referenced SKU
    // at 9.99 gives 1.66, and a cheaper referenced SKU gives a negative amount. The result is null
    // when the referenced SKU has no Play details or either monthly price is null.
    val comparisonSku = findSkuByReference(referenceId, skus)?.productDetails ?: return null
    val skuMonthlyPrice = this.getMonthlyPrice()
    val comparisonSkuMonthlyPrice = comparisonSku.getBasePricingPhase()?.getMonthlyPrice()

    // The difference is formatted with this phase's currency format, even if the referenced
    // product is priced in another currency.
    val currencyFormat = this.getCurrencyFormat()
    return if (skuMonthlyPrice != null && comparisonSkuMonthlyPrice != null) {
        currencyFormat.format(comparisonSkuMonthlyPrice - skuMonthlyPrice)
    } else {
        null
    }
}

/**
 * Replaces each sku token in text with this SKU's getValue result, and returns null for null text.
 */
fun NamiSKU.replaceSkuPlaceholders(
    skuName: String,
    text: String?,
    skus: List<NamiSKU>,
): String? {
    return text?.let {
        // Group 3 is the variable name and group 4 the optional reference after a colon. The
        // character before the name is matched by an unescaped dot, so any character passes there.
        // ${sku.priceDifferenceFromSku:annual} gives priceDifferenceFromSku and annual.
        // ${sku.price} gives price and an empty reference, because groupValues holds an empty
        // string for a group that took no part.
        Regex("\\\$\\{(sku)*(SKU)*.([a-zA-Z]*)(?::([\\w\\.\\_\\-]+))?\\}").replace(it) { result ->
            val placeholder = result.groupValues[0]
            val variableName = result.groupValues[3]
            // The getOrElse default is never used, because the pattern always defines four groups.
            val referenceId = result.groupValues.getOrElse(4) { "" }
            val value = getValue(skuName, variableName, referenceId, skus)
            // Only String results replace the token. A null, Boolean or numeric result leaves the
            // original placeholder text in place.
            if (value is String) value else placeholder
        }
    }
}

/**
 * Hands each matched token to IndexedPlaceholderReplacer, built over skus, as the replace
 * transform. A null receiver returns null.
 */
fun String?.replaceIndexedPlaceholders(skus: List<NamiSKU>): String? {
    return this?.let {
        // The middle group is a single digit, so only indexes 0 to 9 match, as in ${sku.2.price}.
        // Tokens with two-digit indexes are left untouched.
        Regex("\\\$\\{([a-z]*[A-Z]*)\\.([0-9])\\.([a-zA-Z]*)\\}").replace(it, IndexedPlaceholderReplacer(skus))
    }
}
