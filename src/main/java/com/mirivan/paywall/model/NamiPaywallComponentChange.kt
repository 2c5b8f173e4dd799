/*
 * Data class naming a changed paywall component, with both fields nullable.
 */
package com.mirivan.paywall.model

data class NamiPaywallComponentChange(
    val id: String?,
    val name: String?,
) {
    override fun toString(): String {
        return "NamiPaywallComponentChange(id=$id, name=$name)"
    }
}
