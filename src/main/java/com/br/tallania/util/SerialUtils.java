/*
 * Deep-copies an object by writing it to a byte array with Java serialization and reading the
 * bytes back as a new object graph.
 */
package com.br.tallania.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerialUtils {

    /**
     * A deep copy through Java serialization; the object must be Serializable.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cloneObject(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // A non-Serializable object fails this cast, and a nested non-Serializable field makes
            // writeObject throw; both end in the IllegalArgumentException below.
            out.writeObject((Serializable) object);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return (T) in.readObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("Object can't be copied", e);
        }
    }
}
