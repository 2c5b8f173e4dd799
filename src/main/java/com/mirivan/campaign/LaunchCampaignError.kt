package com.mirivan.campaign

import com.mirivan.NamiError

/**
 * LaunchCampaignError represents the possible failures that can be caused by attempts to launch
 * Campaigns.
 */
enum class LaunchCampaignError : NamiError {
    /**
     * SDK_NOT_INITIALIZED is issued when the SDK is being used in a way that requires it to be
     * fully initialized yet still in progress.
     */
    SDK_NOT_INITIALIZED,

    /**
     * DEFAULT_CAMPAIGN_NOT_FOUND represents the case in which a request to launch the default
     * campaign is processed but no active campaign was found that matches.
     */
    DEFAULT_CAMPAIGN_NOT_FOUND,

    /**
     * LABELED_CAMPAIGN_NOT_FOUND represents the case in which a request to launch the campaign
     * associated with a specific [campaignLabel] is processed but no active campaign was found
     * that is associated with the requested label.
     */
    LABELED_CAMPAIGN_NOT_FOUND,

    /**
     * URL_CAMPAIGN_NOT_FOUND represents the case in which a request to launch the campaign
     * associated with a specific [campaignUriString] is processed but no active campaign was found
     * that is associated with the requested uri.
     */
    URL_CAMPAIGN_NOT_FOUND,

    /**
     * PAYWALL_ALREADY_DISPLAYED indicates there's an already "active" Paywall, i.e. the SDK is already
     * displaying a Paywall for the user.
     */
    PAYWALL_ALREADY_DISPLAYED,

    /**
     * CAMPAIGN_DATA_NOT_FOUND represents the case in which the data necessary to use the requested
     * campaign to view a Paywall is not available to the SDK.
     */
    CAMPAIGN_DATA_NOT_FOUND,

    /**
     * PRODUCT_GROUPS_NOT_FOUND is issued when the product groups passed through the launch context
     * when launching a Campaign don't match any expected by the Paywall to be launched.
     */
    PRODUCT_GROUPS_NOT_FOUND;

    /**
     * The label associated with the attempted launch.
     */
    var campaignLabel: String = ""

    /**
     * The uri associated with the attempted launch.
     */
    var campaignUriString: String = ""

    /**
     * errorMessage is an optional message that may be provided by the error if there is more context
     * available about the error at report time.
     */
    val errorMessage: String
        get() = when (this) {
            // Only the three not-found cases and the product-group case have text; every other
            // entry yields an empty message.
            DEFAULT_CAMPAIGN_NOT_FOUND ->
                "No live default campaign could be launched. See https://docs.sdkvendor.example/docs/campaign-troubleshooting for more info."
            // The label is read when the message is built, not when the error was raised. Enum
            // entries are single shared instances, so this shows the last label set on this entry
            // by any caller.
            LABELED_CAMPAIGN_NOT_FOUND ->
                "No live campaign could be launched for label \"" + this.campaignLabel + "\". See https://docs.sdkvendor.example/docs/campaign-troubleshooting for more info."
            // The uri is subject to the same rule as the label: it is read at message time from
            // the shared entry.
            URL_CAMPAIGN_NOT_FOUND ->
                "No live campaign could be launched for uri \"" + this.campaignUriString + "\". See https://docs.sdkvendor.example/docs/campaign-troubleshooting for more info."
            PRODUCT_GROUPS_NOT_FOUND ->
                "Campaign launched failed because product groups passed through launch context don't match any expected by the paywall."
            else -> ""
        }

    /**
     * Entries without a message still get the separator, e.g. "PAYWALL_ALREADY_DISPLAYED: ".
     */
    override fun toString(): String = super.toString() + ": " + errorMessage
}
