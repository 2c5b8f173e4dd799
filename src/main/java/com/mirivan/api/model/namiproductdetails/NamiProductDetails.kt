/*
 * Holds one product's reference id, type, prices keyed by currency code, billing period code and
 * offers, and derives display strings from them. getCurrency picks the first price key as the
 * currency, falling back to USD. getPrice reads the price for that currency, and basePrice and the
 * per-month properties format it with a currency NumberFormat. The period texts come from
 * formatBillingPeriodText with different flag sets. The free-trial properties scan offer phases
 * for one that has a period count and whose first price is zero.
 */
package com.mirivan.api.model.namiproductdetails

import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.util.extensions.formatBillingPeriodText
import com.mirivan.util.extensions.getLocalizedString
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.roundToInt

@JsonClass(generateAdapter = true)
data class NamiProductDetails(

    @Json(name = "product_ref_id")
    var productRefId: String = "",

    @Json(name = "product_type")
    var productType: String = "",

    var prices: Map<String, Double> = emptyMap(), /** Map between price_code and price */

    var period: String? = null,

    var offers: List<NamiProductOffer> = emptyList()
) {

    internal val basePrice: String?
        get() = getPrice()?.let { price ->
            NumberFormat.getCurrencyInstance().apply {
                // Only the currency is set here, so grouping, decimal marks and symbol placement
                // follow the device's default locale.
                currency = getCurrency()
            }.format(price)
        }

    internal val periodNumber: String?
        get() = period?.let { period ->
            period.formatBillingPeriodText(
                    false,
                    false,
                    true,
            )
        }

    internal val periodNumberInMonths: Int?
        get() {
            // Maps five fixed period codes to month counts, e.g. "P1Y" gives 12; any other code
            // such as "P1W", or a null period, gives null, which makes both per-month prices null.
            when {
                period.equals("P1M") -> return 1
                period.equals("P1Y") -> return 12
                period.equals("P2M") -> return 2
                period.equals("P3M") -> return 3
                period.equals("P6M") -> return 6
            }
            return null
        }

    internal val periodInMonths: String?
        get() {
            // The locale comes from the SDK's language setting, not the device; "P1M" gets the
            // singular month word and the other four known codes the plural, so "P1Y" reads as
            // months, not years.
            val locale = Locale.forLanguageTag(Nami.refs.languageCode)
            period?.let {
                when {
                    it.equals("P1M") -> return getLocalizedString(R.string.nami_month_singular, locale)
                    it.equals("P1Y") -> return getLocalizedString(R.string.nami_month_plural, locale)
                    it.equals("P2M") -> return getLocalizedString(R.string.nami_month_plural, locale)
                    it.equals("P3M") -> return getLocalizedString(R.string.nami_month_plural, locale)
                    it.equals("P6M") -> return getLocalizedString(R.string.nami_month_plural, locale)
                }
            }
            return null
        }

    internal val durationSingular: String?
        get() = period?.let { period ->
            period.formatBillingPeriodText(
                    true,
                    false,
                    false,
            )
        }

    internal val duration: String?
        get() = period?.let { period ->
            period.formatBillingPeriodText(
                false,
                false,
                false,
            )
        }

    /**
     * Passes the same flags as durationSingular, so the two return the same text; durationInMonths
     * likewise matches duration.
     */
    internal val durationInMonthsSingular: String?
        get() = period?.let { period ->
            period.formatBillingPeriodText(
                    true,
                    false,
                    false,
            )
        }

    internal val durationInMonths: String?
        get() = period?.let { period ->
            period.formatBillingPeriodText(
                    false,
                    false,
                    false,
            )
        }

    internal val billingPeriod: String?
        get() = period?.let { period ->
            period.formatBillingPeriodText(
                    false,
                    true,
                    false,
            )
        }

    private fun getPrice(): Double? {
        // With an empty price map getCurrency yields USD and this lookup returns null, so
        // basePrice and both per-month prices become null.
        return prices[getCurrency().currencyCode] ?: null
    }

    private fun getPricePerMonth(): Double? {
        val price = getPrice()
        val months = periodNumberInMonths
        // Example: 59.99 with "P1Y" gives 59.99 / 12 ≈ 4.999.
        return if (price != null && months != null) {
            price.div(months)
        } else {
            null
        }
    }

    private fun getCurrency(): Currency {
        return try {
            // When several currencies are present, the map's iteration order decides which key
            // wins; an empty map throws NoSuchElementException and an unknown code throws
            // IllegalArgumentException, and both are caught below.
            val priceCode = prices.keys.first()
            Currency.getInstance(priceCode)
        }
        catch (exception: Exception) {
            Currency.getInstance("USD")
        }
    }

    // A numeric reference id is first tried as an index into the offers that have a ref id.
    internal fun getPromoOffer(details: NamiProductDetails, referenceId: String = ""): NamiProductOffer? = with(details) {
        if (referenceId.isEmpty()) {
            offers.firstOrNull { offer -> offer.offer_ref_id != null }
        } else {
            // Example: for offers with ref ids null, "a" and "b", the id "1" picks "b"; "7" is out
            // of range, so the search falls back to an exact match on "7".
            referenceId.toIntOrNull()?.let { number ->
                offers.filter { offer -> offer.offer_ref_id != null }.getOrNull(number)
            } ?: offers.firstOrNull { offer -> offer.offer_ref_id == referenceId }
        }
    }

    internal val freeTrialDuration: String?
        get() {
            // Keeps offer order and phase order and returns the count of the first matching phase;
            // the null check runs first, so phases without a count never have their prices read.
            offers.filter { offer ->
                offer.offer_phases.any { phase ->
                    phase.numberOfPeriods != null && phase.prices.values.first().toDouble() == 0.00
                }
            }.flatMap { offer ->
                offer.offer_phases.filter { phase ->
                    phase.numberOfPeriods != null && phase.prices.values.first().toDouble() == 0.00
                }.map { phase ->
                    phase.numberOfPeriods
                }
            }.firstOrNull()?.let {
                return it
            }
            return null
        }

    internal val freeTrialEligible: Boolean
        get() {
            // Uses the same test as freeTrialDuration, so it is true exactly when that property is
            // non-null.
            return offers.any { offer -> offer.offer_phases.any { phase ->
                phase.numberOfPeriods != null && phase.prices.values.first().toDouble() == 0.00
            }}
        }

    internal val pricePerMonth: String?
        get() = getPricePerMonth()?.let {
            NumberFormat.getCurrencyInstance().apply {
                currency = getCurrency()
            }.format(it)
        }

    internal val pricePerMonthRounded: String?
        get() = getPricePerMonth()?.roundToInt()?.let {
            NumberFormat.getCurrencyInstance().apply {
                currency = getCurrency()
            }.format(it.toDouble())
        }

    /**
     * Returns productType unchanged.
     */
    val skuType: String
        get() = productType
}
