package com.briridor.virtuososdk.internal.interfaces;

/**
 * The files of downloaded assets.
 */
public interface IFileManager {
}
