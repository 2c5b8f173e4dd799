/*
 * The device form factors the server names in a campaign's form_factor, by their JSON names.
 */
package com.mirivan.api.model

import com.squareup.moshi.Json

enum class DeviceType {
    @Json(name = "phone") PHONE,
    @Json(name = "tablet") TABLET,
    @Json(name = "television") TELEVISION,
    @Json(name = "desktop") DESKTOP,
    @Json(name = "watch") WATCH,
    @Json(name = "car") CAR,
}
