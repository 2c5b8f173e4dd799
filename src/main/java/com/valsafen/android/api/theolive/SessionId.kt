/*
 * Holds a random UUID internal id and an optional mutable external id.
 */
package com.valsafen.android.api.theolive

import java.util.UUID

@Deprecated("This is not used")
public class SessionId(val internal: String = UUID.randomUUID().toString(), var external: String? = null)
