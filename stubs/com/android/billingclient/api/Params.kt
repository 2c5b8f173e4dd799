// Stand-in for Google Play Billing's request parameters and their builders.
package com.android.billingclient.api

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        /**
         * Records nothing here; the library's builder uses it to allow pending one-time purchases.
         */
        fun enableOneTimeProducts(): Builder = this
        fun build(): PendingPurchasesParams = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String): Builder = apply { this.productId = productId }
            fun setProductType(productType: String): Builder = apply { this.productType = productType }
            /**
             * Builds even with no id or type set, leaving them empty, where the library's build
             * throws.
             */
            fun build(): Product = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList: List<Product> = emptyList()
        fun setProductList(productList: List<Product>): Builder = apply { this.productList = productList }
        fun build(): QueryProductDetailsParams = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String): Builder = apply { this.productType = productType }
        fun build(): QueryPurchasesParams = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }
        /**
         * Builds with an empty token when none is set, where the library's build throws.
         */
        fun build(): AcknowledgePurchaseParams = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }
        /**
         * Likewise builds with an empty token where the library throws.
         */
        fun build(): ConsumeParams = ConsumeParams(purchaseToken)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build(): GetBillingConfigParams = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingConfig internal constructor(val countryCode: String)

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
    val subscriptionUpdateParams: SubscriptionUpdateParams?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails): Builder = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String): Builder = apply { this.offerToken = offerToken }
            /**
             * No offer token is demanded for subscription products, though the library's build
             * requires one.
             */
            fun build(): ProductDetailsParams = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class SubscriptionUpdateParams private constructor(val oldPurchaseToken: String, val replacementMode: Int) {
        object ReplacementMode {
            const val UNKNOWN_REPLACEMENT_MODE = 0
            const val WITH_TIME_PRORATION = 1
            const val CHARGE_PRORATED_PRICE = 2
            const val WITHOUT_PRORATION = 3
            const val CHARGE_FULL_PRICE = 5
            const val DEFERRED = 6
        }

        class Builder internal constructor() {
            private var oldPurchaseToken = ""
            private var replacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE
            fun setOldPurchaseToken(token: String): Builder = apply { oldPurchaseToken = token }
            fun setSubscriptionReplacementMode(mode: Int): Builder = apply { replacementMode = mode }
            fun build(): SubscriptionUpdateParams = SubscriptionUpdateParams(oldPurchaseToken, replacementMode)
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var obfuscatedAccountId: String? = null
        private var subscriptionUpdateParams: SubscriptionUpdateParams? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>): Builder = apply { productDetailsParamsList = list }
        fun setObfuscatedAccountId(id: String): Builder = apply { obfuscatedAccountId = id }
        /**
         * Ignores its argument; the library's builder keeps the profile id for the billing flow.
         */
        fun setObfuscatedProfileId(id: String): Builder = this
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams): Builder = apply { subscriptionUpdateParams = params }
        fun build(): BillingFlowParams = BillingFlowParams(productDetailsParamsList, obfuscatedAccountId, subscriptionUpdateParams)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
