/*
 * Downloads paywall images, caches them and resolves paywall products. fetchImage requests a URL
 * with OkHttp and hands the response to decodeAndCacheImage, which decodes a sampled bitmap and
 * stores it in StoreState.images under the image URL. backgroundImageUrl picks the tablet or phone
 * background from a boolean resource. resolveProductGroups copies each product group and sets each
 * product's SKU type from the cached SKUs.
 */
package com.mirivan.api.model

import android.content.Context
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.api.model.paywall.ProductGroup
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiSKUType
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.decodeSampledBitmap
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.gildor.coroutines.okhttp.await
import java.io.IOException
import java.util.concurrent.TimeUnit

internal suspend fun fetchImage(
    context: Context,
    paywallId: String,
    imageUrl: String,
    callTimeOut: Long?
): Boolean {
    // A null timeout uses a default OkHttp client; otherwise the same number of seconds limits
    // both the whole call and the connect phase, so 10 means 10 s for each.
    val client = if (callTimeOut == null) {
        OkHttpClient()
    } else {
        OkHttpClient.Builder()
            .callTimeout(callTimeOut, TimeUnit.SECONDS)
            .connectTimeout(callTimeOut, TimeUnit.SECONDS)
            .build()
    }
    val request: Request = Request.Builder()
        .url(imageUrl)
        .build()
    // An IOException gives false instead of propagating, and use closes the response once decoding
    // has finished.
    return try {
        client.newCall(request).await().use { response ->
            decodeAndCacheImage(response, context, paywallId, imageUrl)
        }
    } catch (ex: IOException) {
        return false
    }
}

internal val Paywall.backgroundImageUrl: String?
    get() = Nami.refs.context.resources.getBoolean(R.bool.nami_is_tablet).let { isTablet ->
        if (isTablet) {
            NamiLog.info("Returning tablet specific background image for user paywall")
            backgroundImages.tablet
        } else {
            backgroundImages.phone
        }
    }

internal fun decodeAndCacheImage(
    response: Response,
    context: Context,
    paywallId: String,
    imageUrl: String
): Boolean =
    response.body?.use { body ->
        NamiLog.debug("Image fetched for paywall --> $paywallId")
        body.source().use { buffer ->
            val decodedImage = buffer.decodeSampledBitmap(context)

            if (decodedImage != null) {
                NamiLog.debug("Image cached and decoded for paywall --> $paywallId")
                val imageCache = StoreState.images

                imageCache[imageUrl] = decodedImage
                true
            } else {
                NamiLog.debug("Image fetching Error!")
                false
            }
        }
    } ?: kotlin.run {
        NamiLog.debug("Image fetching Error!")
        false
    }

internal fun Paywall2.resolveProductGroups(): List<ProductGroup> =
    Nami.refs.skuRepository.value.loadCachedSkus().let { skus ->
        productGroups()?.map { productGroup ->
            productGroup.copy(
                products = productGroup.products
                    ?.map { product ->
                        product.type =
                            skus?.find { sku -> sku.skuId == product.skuId }?.type ?: NamiSKUType.UNKNOWN

                        product
                    }
            )
        }
    } ?: emptyList()
