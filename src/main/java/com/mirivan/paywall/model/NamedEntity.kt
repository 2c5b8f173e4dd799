package com.mirivan.paywall.model

/**
 * Shared contract for entities that carry both an id and a name. (The Kotlin form of
 * NamedEntity.java, whose getters Kotlin properties can't implement.)
 */
interface NamedEntity {
    val id: String
    val name: String?
}
