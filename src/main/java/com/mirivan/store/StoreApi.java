/*
 * Declares the operations of a store for identity values (external, device, advertising, vendor
 * and CDP ids, device hash, anonymous mode), a session counter, pending and saved purchases, app
 * config, active entitlements, campaign rules, paywalls, SKUs and journey state, plus raw string
 * and long keys. The getters for config, campaign rules, paywalls, SKUs and journey state declare
 * IOException, as do the three load methods. The setters, savers and clear calls declare none.
 */
package com.mirivan.store;

import com.mirivan.api.model.ActiveEntitlement;
import com.mirivan.api.model.AppConfig;
import com.mirivan.api.model.CampaignRule;
import com.mirivan.api.model.Paywall2;
import com.mirivan.api.model.SKU;
import com.mirivan.billing.ProxyPurchase;
import com.mirivan.customer.CustomerJourneyState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface StoreApi {
    void clearCustomerAttributes();

    void clearExternalId();

    void clearAdvertisingId();

    void setAnonymousMode();

    void clearDeviceHash();

    void removeCdpId();

    void clearAll();

    void clearSession();

    void clearAnonymousMode();

    void clearDeviceId();

    AppConfig getAppConfig() throws IOException;

    java.util.Map<String, String> getAll();

    List<CampaignRule> getCampaignRules() throws IOException;

    String getExternalId();

    List<Paywall2> getPaywalls() throws IOException;

    ProxyPurchase getPendingPurchase();

    CustomerJourneyState getJourneyState() throws IOException;

    int nextSessionCounter();

    void resetSessionCounter();

    Set<String> getPurchaseJsonSet();

    List<SKU> getSkus() throws IOException;

    List<SKU> getPurchasedSkus() throws IOException;

    String getApiVersion();

    String getString(String str);

    String getToken();

    /**
     * Returns a boxed Integer, so callers must handle null, while setDeviceHash takes a primitive
     * int.
     */
    Integer getDeviceHash();

    boolean hasKey(String str);

    boolean isAnonymousMode();

    AppConfig loadAppConfig() throws IOException;

    List<CampaignRule> loadCampaignRules() throws IOException;

    List<Paywall2> loadPaywalls() throws IOException;

    void setCdpId(String str);

    void setExternalId(String str);

    void setDeviceId(String str);

    /**
     * Takes no argument, so the version it records comes from the implementation itself.
     */
    void setApiVersion();

    void savePurchase(ProxyPurchase proxyPurchase);

    void saveAppConfig(AppConfig appConfig);

    void saveActiveEntitlements(List<ActiveEntitlement> list);

    void saveCampaignRules(List<CampaignRule> list);

    /**
     * Accepts a list of any Paywall2 subtype, as setPaywalls does.
     */
    void savePaywalls(List<? extends Paywall2> list);

    /**
     * Takes a concrete ArrayList, unlike the List parameters of the other save methods.
     */
    void saveRawList(ArrayList<CampaignRule> arrayList);

    void saveSkus(List<SKU> list);

    void setAppConfig(AppConfig appConfig);

    void setVendorId(UUID uuid);

    void setJourneyState(CustomerJourneyState customerJourneyState);

    void setAdvertisingId(UUID uuid);

    void setLong(String str, long j);

    void setPaywalls(List<? extends Paywall2> list);

    void setDeviceHash(int i);

    void setPurchaseJsonSet(Set<String> set);

    void setSkus(List<SKU> list);

    void setString(String str, String str2);

    void clearAppConfig();

    void clearVendorId();
}
