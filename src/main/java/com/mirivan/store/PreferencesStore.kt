/*
 * Keeps SDK state on the device in two SharedPreferences files. NAMI_PREFS holds identifiers,
 * flags, counters and cached server data, and a second file holds customer attributes stored under
 * caller-chosen keys. Structured values such as journey state, app config, campaign rules,
 * paywalls, SKUs and the pending purchase are turned into JSON strings by lenient, null-safe Moshi
 * adapters and stored as single string entries. Reads parse them back and return null when the key
 * is absent. Several kinds of data live under two keys, an "initial" copy and a second copy, each
 * with its own setter and getter pair. Every write goes through the core-ktx edit block, which
 * applies asynchronously, and setting or clearing the device id also notifies the account state
 * handler on a coroutine.
 */
package com.mirivan.store

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.mirivan.api.model.ActiveEntitlement
import com.mirivan.api.model.AppConfig
import com.mirivan.api.model.CampaignRule
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.mirivan.billing.ProxyPurchase
import com.mirivan.customer.AccountStateAction
import com.mirivan.customer.CustomerJourneyState
import com.mirivan.customer.NamiCustomerManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PreferencesStore(context: Context, private val moshi: Moshi) : StoreApi {
    /**
     * Opened once at construction; every other holder of the NAMI_PREFS name in this process reads
     * and writes the same entries.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("NAMI_PREFS", Context.MODE_PRIVATE)
    /**
     * Opened on first use. It is kept apart from prefs so that clearAll leaves attributes in place
     * and clearCustomerAttributes leaves everything else in place.
     */
    private val attributePrefs: SharedPreferences by lazy { context.getSharedPreferences("NAMI_CUSTOMER_ATTRIBUTE_PREFS", Context.MODE_PRIVATE) }

    // Journey State
    override fun setJourneyState(customerJourneyState: CustomerJourneyState) {
        // A fresh adapter is built on each call, and the JSON replaces whatever journey state was
        // stored before.
        moshi.adapter(CustomerJourneyState::class.java).nullSafe().lenient().run {
            prefs.edit {
                putString("JOURNEY_STATE", toJson(customerJourneyState))
            }
        }
    }

    override fun getJourneyState(): CustomerJourneyState? {
        val adapter = moshi.adapter(CustomerJourneyState::class.java).nullSafe().lenient()
        // A missing key gives null without parsing, and a stored "null" also yields null through
        // nullSafe. Text that does not parse as a CustomerJourneyState makes fromJson throw
        // instead of returning null.
        return prefs.getString("JOURNEY_STATE", null)?.run { adapter.fromJson(this) }
    }

    /**
     * The default is an empty string, so this returns "" rather than null both before
     * setExternalId runs and after clearExternalId.
     */
    override fun getExternalId(): String? =
        prefs.getString("KEY_EXTERNAL_ID", "")

    override fun clearVendorId() {
        prefs.edit {
            remove("KEY_VENDOR_ID")
        }
    }

    override fun setAdvertisingId(advertisingId: UUID) {
        prefs.edit {
            putString("KEY_ADVERTISING_ID", advertisingId.toString())
        }
    }

    override fun setExternalId(externalId: String) {
        prefs.edit {
            putString("KEY_EXTERNAL_ID", externalId)
        }
    }

    /**
     * Custom Customer Attribute Setters/Clearers
     *
     */

    override fun setString(key: String, value: String) {
        // A second call with the same key overwrites the earlier value, and getAll, getString and
        // clearCustomerAttributes see only this file.
        attributePrefs.edit {
            putString(key, value)
        }
    }

    override fun getString(key: String): String? =
        attributePrefs.getString(key, null)

    override fun setAnonymousMode() {
        prefs.edit {
            putBoolean("KEY_ANONYMOUS_MODE", true)
        }
    }

    override fun clearExternalId() {
        prefs.edit {
            remove("KEY_EXTERNAL_ID")
        }
    }

    /**
     * True only between setAnonymousMode setting the flag and clearAnonymousMode removing it; false when
     * never set.
     */
    override fun isAnonymousMode(): Boolean = prefs.getBoolean("KEY_ANONYMOUS_MODE", false)

    /**
     * Always writes the fixed text "v3", and getApiVersion returns null until this has run once.
     */
    override fun setApiVersion() {
        prefs.edit {
            putString("KEY_API_VERSION", "v3")
        }
    }

    /**
     * Returns the stored count and saves count + 1. On fresh storage the first call returns 1 and
     * the next returns 2, and after resetSessionCounter the next call returns 1 again.
     */
    override fun nextSessionCounter(): Int {
        val count = prefs.getInt("KEY_SESSION_COUNTER", 1)
        prefs.edit {
            putInt("KEY_SESSION_COUNTER", count + 1)
        }
        return count
    }

    override fun resetSessionCounter() {
        prefs.edit {
            putInt("KEY_SESSION_COUNTER", 1)
        }
    }

    /**
     * Stored as text rather than an int, so getDeviceHash parses it instead of reading it with
     * getInt.
     */
    override fun setDeviceHash(deviceHash: Int) {
        prefs.edit {
            putString("KEY_DEVICE_HASH", deviceHash.toString())
        }
    }

    override fun setAppConfig(appConfig: AppConfig) {
        // Writes the "initial" copy that loadAppConfig reads. Inside edit, this is the Editor, so
        // the label this@run is needed to reach the JSON string produced by toJson.
        moshi.adapter(AppConfig::class.java).nullSafe().lenient().toJson(appConfig).run {
            prefs.edit {
                putString("KEY_INITIAL_CONFIG", this@run)
            }
        }
    }

    override fun saveAppConfig(appConfig: AppConfig) {
        // Writes the copy that getAppConfig reads and clearAppConfig removes, using the same
        // labelled receiver as setAppConfig.
        moshi.adapter(AppConfig::class.java).nullSafe().lenient().toJson(appConfig).run {
            prefs.edit {
                putString("KEY_CONFIG", this@run)
            }
        }
    }

    /**
     * Reads KEY_CONFIG, written by saveAppConfig and dropped by clearAppConfig. The copy under
     * KEY_INITIAL_CONFIG, from setAppConfig, is read by loadAppConfig and survives clearAppConfig.
     */
    override fun getAppConfig(): AppConfig? {
        prefs.getString("KEY_CONFIG", null)?.run {
            return moshi.adapter(AppConfig::class.java).nullSafe().lenient().fromJson(this)
        }
        return null
    }


    override fun loadAppConfig(): AppConfig? {
        prefs.getString("KEY_INITIAL_CONFIG", null)?.run {
            return moshi.adapter(AppConfig::class.java).nullSafe().lenient().fromJson(this)
        }
        return null
    }

    override fun getApiVersion(): String? = prefs.getString("KEY_API_VERSION", null)

    /**
     * The token is the device id written by setDeviceId under KEY_NAMI_UUID, and it is null after
     * clearDeviceId or clearAll.
     */
    override fun getToken(): String? = prefs.getString("KEY_NAMI_UUID", null)

    override fun setVendorId(vendorId: UUID) {
        prefs.edit {
            putString("KEY_VENDOR_ID", vendorId.toString())
        }
    }

    override fun setDeviceId(newUuid: String) {
        prefs.edit {
            putString("KEY_NAMI_UUID", newUuid)
        }

        // Notify the account state handler that the device id was set
        GlobalScope.launch {
            NamiCustomerManager.onNamiAccountStateHandler?.invoke(AccountStateAction.NAMI_DEVICE_ID_SET, true, null)
        }
    }

    override fun setCdpId(cdpId: String) {
        prefs.edit {
            putString("KEY_CUSTOMER_DATA_PLATFOMR_ID", cdpId)
        }
    }

    override fun clearDeviceId() {
        prefs.edit {
            remove("KEY_NAMI_UUID")
        }

        // Notify the account state handler that the device id was cleared
        GlobalScope.launch {
            NamiCustomerManager.onNamiAccountStateHandler?.invoke(AccountStateAction.NAMI_DEVICE_ID_CLEARED, true, null)
        }
    }

    /**
     * The caller's key goes into NAMI_PREFS, not the attribute file, so clearAll erases it
     * and clearCustomerAttributes does not.
     */
    override fun setLong(entitlementRefId: String, value: Long) {
        prefs.edit {
            putLong(entitlementRefId, value)
        }
    }

    /**
     * Data Clearers
     */
    override fun clearAnonymousMode() {
        prefs.edit {
            remove("KEY_ANONYMOUS_MODE")
        }
    }

    override fun clearAppConfig() {
        prefs.edit {
            remove("KEY_CONFIG")
        }
    }

    override fun clearDeviceHash() {
        prefs.edit {
            remove("KEY_DEVICE_HASH")
        }
    }

    override fun clearAdvertisingId() {
        prefs.edit {
            remove("KEY_ADVERTISING_ID")
        }
    }

    override fun removeCdpId() {
        prefs.edit {
            remove("KEY_CUSTOMER_DATA_PLATFOMR_ID")
        }
    }

    /**
     * Removes only the pending purchase written by savePurchase, so getPendingPurchase returns
     * null afterwards.
     */
    override fun clearSession() {
        prefs.edit {
            remove("PROXY_PURCHASE")
        }
    }

    /**
     * Empties the attribute file only; NAMI_PREFS, including keys written by setLong, is
     * untouched.
     */
    override fun clearCustomerAttributes() {
        attributePrefs.edit {
            clear()
        }
    }

    /**
     * Writes KEY_INITIAL_CAMPAIGN_RULES, which getCampaignRules reads. The other copy,
     * KEY_CAMPAIGN_RULES, is written by saveRawList and read by loadCampaignRules.
     */
    override fun saveCampaignRules(campaignRules: List<CampaignRule>) {
        // The List<CampaignRule> type is built at runtime because generic type arguments are
        // erased, and Moshi needs them to pick the element adapter.
        val type = Types.newParameterizedType(List::class.java, CampaignRule::class.java)
        val adapter = moshi.adapter<List<CampaignRule>>(type).nullSafe().lenient()

        prefs.edit {
            putString("KEY_INITIAL_CAMPAIGN_RULES", adapter.toJson(campaignRules))
        }
    }

    override fun getCampaignRules(): List<CampaignRule>? {
        prefs.getString("KEY_INITIAL_CAMPAIGN_RULES", null)?.let {
            val type = Types.newParameterizedType(List::class.java, CampaignRule::class.java)
            val adapter = moshi.adapter<List<CampaignRule>>(type).nullSafe().lenient()
            return adapter.fromJson(it)
        }
        return null
    }

    override fun loadCampaignRules(): MutableList<CampaignRule>? {
        prefs.getString("KEY_CAMPAIGN_RULES", null)?.let {
            val type = Types.newParameterizedType(List::class.java, CampaignRule::class.java)
            // The adapter is declared as MutableList over a List type; Moshi's list adapter builds
            // an ArrayList, so the result can be modified.
            val adapter = moshi.adapter<MutableList<CampaignRule>>(type).nullSafe().lenient()
            return adapter.fromJson(it)
        }
        return null
    }

    override fun saveRawList(campaignRules: ArrayList<CampaignRule>) {
        val type = Types.newParameterizedType(List::class.java, CampaignRule::class.java)
        val adapter = moshi.adapter<List<CampaignRule>>(type).nullSafe().lenient()

        prefs.edit {
            putString("KEY_CAMPAIGN_RULES", adapter.toJson(campaignRules))
        }
    }

    /**
     * Writes KEY_INITIAL_PAYWALLS, which loadPaywalls reads, while savePaywalls writes
     * KEY_PAYWALLS, which getPaywalls reads.
     */
    override fun setPaywalls(paywalls: List<Paywall2>) {
        val type = Types.newParameterizedType(List::class.java, Paywall2::class.java)
        val adapter = moshi.adapter<List<Paywall2>>(type).nullSafe().lenient()

        prefs.edit {
            putString("KEY_INITIAL_PAYWALLS", adapter.toJson(paywalls))
        }
    }

    override fun loadPaywalls(): List<Paywall2>? {
        prefs.getString("KEY_INITIAL_PAYWALLS", null)?.let {
            val type = Types.newParameterizedType(List::class.java, Paywall2::class.java)
            val adapter = moshi.adapter<List<Paywall2>>(type).nullSafe().lenient()
            return adapter.fromJson(it)
        }
        return null
    }

    override fun getPaywalls(): List<Paywall2>? {
        prefs.getString("KEY_PAYWALLS", null)?.let {
            val type = Types.newParameterizedType(List::class.java, Paywall2::class.java)
            val adapter = moshi.adapter<List<Paywall2>>(type).nullSafe().lenient()
            return adapter.fromJson(it)
        }
        return null
    }

    override fun savePaywalls(paywalls: List<Paywall2>) {
        val type = Types.newParameterizedType(List::class.java, Paywall2::class.java)
        val adapter = moshi.adapter<List<Paywall2>>(type).nullSafe().lenient()

        prefs.edit {
            putString("KEY_PAYWALLS", adapter.toJson(paywalls))
        }
    }

    override fun saveActiveEntitlements(entitlements: List<ActiveEntitlement>) {
        val type = Types.newParameterizedType(List::class.java, ActiveEntitlement::class.java)
        val adapter = moshi.adapter<List<ActiveEntitlement>>(type).nullSafe().lenient()
        prefs.edit {
            putString("KEY_ACTIVE_ENTITLEMENTS", adapter.toJson(entitlements))
        }
    }

    /**
     * Values written by setDeviceHash always parse back. Any non-numeric text under this key would
     * make Integer.valueOf throw NumberFormatException. Returns null after clearDeviceHash
     * removes the key.
     */
    override fun getDeviceHash(): Int? {
        prefs.getString("KEY_DEVICE_HASH", null)?.let {
            return Integer.valueOf(it)
        }
        return null
    }

    /**
     * Each value is converted with toString, so stored strings come back unchanged and any other
     * stored type comes back as its text form.
     */
    override fun getAll(): Map<String, String> = attributePrefs.all.mapValues { it.value.toString() }

    override fun hasKey(key: String): Boolean {
        val state = attributePrefs.contains(key)
        if (state) {
            attributePrefs.edit {
                remove(key)
            }
        }
        return state
    }

    override fun setPurchaseJsonSet(purchaseJsonSet: Set<String>) {
        prefs.edit {
            // Replaces the whole stored set in one step rather than merging with the previous one.
            putStringSet("KEY_NAMI_PURCHASE_JSON_SET", purchaseJsonSet)
        }
    }

    override fun getPurchaseJsonSet(): Set<String>? {
        // Returns null when no set was stored. The returned set is the instance held by
        // SharedPreferences and is not meant to be modified.
        return prefs.getStringSet("KEY_NAMI_PURCHASE_JSON_SET", null)
    }

    /**
     * Writes KEY_INITIAL_SKUS, which getPurchasedSkus reads, while saveSkus writes KEY_SKUS, which
     * getSkus reads.
     */
    override fun setSkus(skus: List<SKU>) {
        val type = Types.newParameterizedType(List::class.java, SKU::class.java)
        val adapter = moshi.adapter<List<SKU>>(type).nullSafe().lenient()

        prefs.edit {
            putString("KEY_INITIAL_SKUS", adapter.toJson(skus))
        }
    }

    override fun saveSkus(skus: List<SKU>) {
        val type = Types.newParameterizedType(List::class.java, SKU::class.java)
        val adapter = moshi.adapter<List<SKU>>(type).nullSafe().lenient()

        prefs.edit {
            putString("KEY_SKUS", adapter.toJson(skus))
        }
    }

    override fun getSkus(): List<SKU>? {
        prefs.getString("KEY_SKUS", null)?.let {
            val type = Types.newParameterizedType(List::class.java, SKU::class.java)
            val adapter = moshi.adapter<List<SKU>>(type).nullSafe().lenient()
            return adapter.fromJson(it)
        }
        return null
    }

    override fun getPurchasedSkus(): List<SKU>? {
        prefs.getString("KEY_INITIAL_SKUS", null)?.let {
            val type = Types.newParameterizedType(List::class.java, SKU::class.java)
            val adapter = moshi.adapter<List<SKU>>(type).nullSafe().lenient()
            return adapter.fromJson(it)
        }
        return null
    }

    override fun savePurchase(purchase: ProxyPurchase?) {
        // A null purchase is serialised by nullSafe as the text "null". The key then exists, yet
        // getPendingPurchase parses it back to null.
        moshi.adapter(ProxyPurchase::class.java).nullSafe().lenient().toJson(purchase).run {
            prefs.edit {
                putString("PROXY_PURCHASE", this@run)
            }
        }
    }

    override fun getPendingPurchase(): ProxyPurchase? {
        prefs.getString("PROXY_PURCHASE", null)?.run {
            return moshi.adapter(ProxyPurchase::class.java).nullSafe().lenient().fromJson(this)
        }
        return null
    }

    /**
     * Erases every NAMI_PREFS entry, including the device id, configs and setLong values, but
     * leaves customer attributes in place. Unlike clearDeviceId, it does not call the account
     * state handler.
     */
    override fun clearAll() {
        prefs.edit {
            clear()
        }
    }
}
