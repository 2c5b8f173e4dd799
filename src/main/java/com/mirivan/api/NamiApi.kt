/*
 * Declares the Retrofit endpoints as suspend functions returning Response, so HTTP error statuses
 * reach callers as a Response rather than as an exception. Each path except getUrl's starts with
 * the app platform id, and device-scoped calls add the device id. Most calls return the raw body
 * as a String for the caller to parse, postImpression returns a typed IdResponse, and several
 * writes return an unparsed ResponseBody. Kotlin chooses between overloads by their argument
 * lists, so each call that has a language variant can be made with or without the language query.
 */
package com.mirivan.api

import com.mirivan.api.model.RfvData
import com.mirivan.api.request.DeviceRequestAdvertisingIdBody
import com.mirivan.api.request.DeviceRequestBody
import com.mirivan.api.request.DeviceRequestCustomerDataPlatformIdBody
import com.mirivan.api.request.DeviceRequestVendorIdBody
import com.mirivan.api.request.ImpressionRequest
import com.mirivan.api.request.LoginRequest
import com.mirivan.api.request.PurchaseValidationRequest
import com.mirivan.api.request.SessionRequest
import com.mirivan.api.request.TransactionRequest
import com.mirivan.api.request.amazon.AmazonPurchaseValidationRequest
import com.mirivan.api.request.amazon.AmazonTransactionRequest
import com.mirivan.api.response.IdResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit network api
 */
@Suppress("ktlint")
internal interface NamiApi {

    /**
     * This overload sends no language query; the one below adds it.
     */
    @GET("{appPlatformId}/device/{deviceId}/campaign_rules/")
    public suspend fun getDeviceCampaignRules(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String
    ): Response<String>

    /**
     * Same path with a language query, for example languageCode fr gives
     * campaign_rules/?language=fr.
     */
    @GET("{appPlatformId}/device/{deviceId}/campaign_rules/")
    public suspend fun getDeviceCampaignRules(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String,
        @Query("language") languageCode: String
    ): Response<String>

    /**
     * Rules for the app as a whole, with no device segment in the path.
     */
    @GET("{appPlatformId}/campaign_rules/")
    public suspend fun getCampaignRules(
        @Path("appPlatformId") appPlatformId: String
    ): Response<String>

    @GET("{appPlatformId}/config/")
    public suspend fun getConfig(
        @Path("appPlatformId") appPlatformId: String
    ): Response<String>

    @GET("{appPlatformId}/device/{deviceId}/paywalls/")
    public suspend fun getDevicePaywalls(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String
    ): Response<String>

    /**
     * The Kotlin parameter is named appId, but Retrofit matches the Path annotation value, so it
     * still fills the appPlatformId placeholder; the same holds for the other methods that use
     * appId.
     */
    @GET("{appPlatformId}/device/{deviceId}/profile/")
    public suspend fun getProfile(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String
    ): Response<String>

    @GET("{appPlatformId}/products/")
    public suspend fun getProducts(
        @Path("appPlatformId") appPlatformId: String
    ): Response<String>

    @GET("{appPlatformId}/paywalls/")
    public suspend fun getPaywalls(
        @Path("appPlatformId") appPlatformId: String,
        @Query("sdk_version") sdkVersion: String
    ): Response<String>

    /**
     * Both values become query parameters, for example sdkVersion 3.0 and language de give
     * paywalls/?sdk_version=3.0&language=de.
     */
    @GET("{appPlatformId}/paywalls/")
    public suspend fun getPaywalls(
        @Path("appPlatformId") appPlatformId: String,
        @Query("sdk_version") sdkVersion: String,
        @Query("language") languageCode: String
    ): Response<String>

    /**
     * Has no Body parameter, so Retrofit sends an empty request body with this PUT.
     */
    @PUT("{appPlatformId}/device/{deviceId}/logout/")
    public suspend fun logout(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
    ): Response<String>

    /**
     * The Url parameter replaces the annotated path: an absolute URL is used as given, and a
     * relative one resolves against the Retrofit base URL.
     */
    @GET
    public suspend fun getUrl(
        @Url url: String
    ): Response<String>

    /**
     * Language variant of getDevicePaywalls, declared apart from its pair but sent to the same
     * path.
     */
    @GET("{appPlatformId}/device/{deviceId}/paywalls/")
    public suspend fun getDevicePaywalls(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String,
        @Query("language") languageCode: String
    ): Response<String>

    @GET("{appPlatformId}/campaign_rules/")
    public suspend fun getCampaignRules(
        @Path("appPlatformId") appPlatformId: String,
        @Query("language") languageCode: String
    ): Response<String>

    @GET("{appPlatformId}/device/{deviceId}/active_entitlements/")
    public suspend fun getActiveEntitlements(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String
    ): Response<String>

    /**
     * ImpressionEmitter calls this and emits the Response as returned, with no status check.
     */
    @POST("{appPlatformId}/device/{deviceId}/impression/")
    public suspend fun postImpression(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String,
        @Body impressionRequest: ImpressionRequest
    ): Response<IdResponse>

    @POST("{appPlatformId}/device/{deviceId}/session/")
    public suspend fun startSession(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body body: SessionRequest
    ): Response<String>

    @PUT("{appPlatformId}/device/{deviceId}/login/")
    public suspend fun login(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body requestBody: LoginRequest
    ): Response<String>

    /**
     * Creates the device, so the path has no device id; updateDevice below sends a full
     * DeviceRequestBody to that device's own path.
     */
    @POST("{appPlatformId}/device/")
    public suspend fun registerDevice(
        @Path("appPlatformId") appPlatformId: String,
        @Body requestBody: DeviceRequestBody,
    ): Response<String>

    @PUT("{appPlatformId}/device/{deviceId}/")
    public suspend fun updateDevice(
        @Path("appPlatformId") appPlatformId: String,
        @Path("deviceId") deviceId: String,
        @Body requestBody: DeviceRequestBody
    ): Response<String>

    /**
     * This PATCH and the two after it share one URL and differ only in body class; Retrofit
     * serializes whichever body type the chosen method declares.
     */
    @PATCH("{appPlatformId}/device/{deviceId}/")
    public suspend fun updateCustomerDataPlatformId(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body requestBody: DeviceRequestCustomerDataPlatformIdBody
    ): Response<String>

    @PATCH("{appPlatformId}/device/{deviceId}/")
    public suspend fun updateVendorId(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body requestBody: DeviceRequestVendorIdBody
    ): Response<String>

    @PATCH("{appPlatformId}/device/{deviceId}/")
    public suspend fun updateAdvertisingId(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body requestBody: DeviceRequestAdvertisingIdBody
    ): Response<String>

    /**
     * validateAmazonPurchase uses the same PUT path with a different body class.
     */
    @PUT("{appPlatformId}/device/{deviceId}/purchase_event/")
    public suspend fun validatePurchase(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body requestBody: PurchaseValidationRequest
    ): Response<String>

    /**
     * A ResponseBody must be read or closed by the caller so OkHttp can release the connection;
     * this also applies to postTransaction, updateSession and postAmazonTransaction.
     */
    @POST("{appPlatformId}/device/{deviceId}/rfv/")
    public suspend fun postRfvData(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body rfvData: RfvData
    ): Response<ResponseBody>

    @POST("{appPlatformId}/device/{deviceId}/transaction/")
    public suspend fun postTransaction(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body transaction: TransactionRequest
    ): Response<ResponseBody>

    /**
     * Sends the same SessionRequest type as startSession, but as a PATCH to a single session under
     * the device.
     */
    @PATCH("{appPlatformId}/device/{deviceId}/session/{sessionId}/")
    public suspend fun updateSession(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Path("sessionId") sessionId: String,
        @Body body: SessionRequest
    ): Response<ResponseBody>

    // Amazon specific
    @PUT("{appPlatformId}/device/{deviceId}/purchase_event/")
    public suspend fun validateAmazonPurchase(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body requestBody: AmazonPurchaseValidationRequest
    ): Response<String>

    /**
     * Shares the transaction path with postTransaction; only the body class differs.
     */
    @POST("{appPlatformId}/device/{deviceId}/transaction/")
    public suspend fun postAmazonTransaction(
        @Path("appPlatformId") appId: String,
        @Path("deviceId") deviceId: String,
        @Body transaction: AmazonTransactionRequest
    ): Response<ResponseBody>

    public companion object {
        // A const val is inlined where it is used, so changing it takes effect only once those
        // callers are recompiled.
        public const val DEFAULT_VALUE: Int = 0
    }
}
