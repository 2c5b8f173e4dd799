/*
 * Defines the general error category, category code 0. Its only concrete form is DefaultError,
 * which wraps a GeneralErrorCode and an optional message into an EventError with no sub-code.
 * Whether an analytic event is sent depends on that code's integer value, so only push-token and
 * migration failures are reported.
 */
package com.briridor.common.data.events.errorcategories

sealed class GeneralErrorCategory : ErrorCategory {

    override fun categoryCode(): Int { return 0 }

    override fun categoryDescription(): String { return "General Error (Download errors that cannot be categorized into a specific type)"}

    /**
     * Matches on the integer value, not the enum constant. For example, a DefaultError built with
     * ASSET_INVALID (1) yields false, while one built with PUSH_TOKEN_INVALID (0) yields true.
     */
    override fun shouldSendAnalyticEvent(): Boolean {
        return when(eventError.errorCode.value()) {
            GeneralErrorCode.PUSH_TOKEN_INVALID.value -> true
            GeneralErrorCode.CORE_DATA_MIGRATION_ERROR.value -> true
            else -> false
        }
    }

    /**
     * Default Error category
     */
    class DefaultError(sourceFile: String?, sourceLine: Int?, generalErrorCode: GeneralErrorCode, errorMessage: String? = null, fastPlay: Boolean? = null)
        : GeneralErrorCategory(sourceFile, sourceLine, EventError(generalErrorCode, errorMessage), fastPlay)

    /**
     * Private, so the nested DefaultError is the only way to create an instance of this category.
     */
    private constructor(sourceFile: String?, sourceLine: Int?, eventError: EventError, fastPlay: Boolean?)
            : super(sourceFile, sourceLine, eventError, fastPlay)

    enum class GeneralErrorCode(val value : Int) : Code {
        PUSH_TOKEN_INVALID(0), // Invalid push token
        ASSET_INVALID(1),
        PARAMETER_INVALID(2),
        PERMISSION_REQUEST_FAILURE(3),
        CORE_DATA_MIGRATION_ERROR(4); // CoreData migration error

        override fun value(): Int {
            return value
        }

        /**
         * The when lists every constant and has no else branch, so a new constant won't compile
         * until it gets a description here.
         */
        override fun description(): String {
            return when(this) {
                PUSH_TOKEN_INVALID ->  {
                    "Invalid push token"
                }
                ASSET_INVALID -> {
                    "Invalid asset"
                }
                PARAMETER_INVALID -> {
                    "Invalid parameter"
                }
                PERMISSION_REQUEST_FAILURE -> {
                    "Unable to request permission (RPQ) while offline"
                }
                CORE_DATA_MIGRATION_ERROR -> {
                    "CoreData migration error"
                }
            }
        }
    }
}
