/*
 * A NamedEntity with an extra type string; all three properties have defaults, so it can be built
 * with no arguments.
 */
package com.mirivan.paywall.model

data class UnsupportedNamiPaywall(override val id: String = "",
                                  val type: String = "",
                                  override val name: String? = "") : NamedEntity
