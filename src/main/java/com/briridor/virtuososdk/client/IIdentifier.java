package com.briridor.virtuososdk.client;

/**
 * An item the download engine knows: its row id and its type (0 identifier, 1 file, 4 segmented
 * asset).
 */
public interface IIdentifier {
    /** The row id. */
    int getId();

    /** The type: 0 identifier, 1 file, 4 segmented asset. */
    int getType();
}
