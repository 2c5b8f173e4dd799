/*
 * Result of one playlist parse: a success flag plus error text, empty on success.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

data class ParserResultState(val success: Boolean, val errorMessage: String)
