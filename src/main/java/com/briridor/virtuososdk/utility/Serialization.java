/*
 * Turns Serializable objects into bytes and back with Java object streams. Both directions log and
 * return null on an I/O or class failure, so callers must treat null as a failure.
 */
package com.briridor.virtuososdk.utility;

import com.briridor.common.utility.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of the SDK's stored objects; null when it fails.
 */
public final class Serialization {
    private Serialization() {
    }

    public static byte[] serializeObject(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which flushes its buffer before toByteArray reads
        // the bytes.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            Logger.e("Cannot serialize " + object, e);
            return null;
        }
        return bytes.toByteArray();
    }

    public static Object deserializeObject(byte[] data) {
        // A null input returns null without logging.
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // Returns an unchecked Object, so the caller must cast it to the type it expects.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.e("Cannot deserialize", e);
            return null;
        }
    }
}
