package com.briridor.virtuososdk.internal.interfaces;

/**
 * Hands new assets to the service for manifest parsing.
 */
public interface IParsingServiceManager {
}
