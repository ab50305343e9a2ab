package de.calvavio.norcamps.prefs;

import android.util.Base64;

import de.calvavio.norcamps.exception.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization wrapped in Base64 with DEFAULT flags, which insert line breaks, for values
 * stored as preference strings.
 */
public class ObjectSerializer {

    /**
     * Deserialize Object from base64
     *
     * @param base64EncodedObject Base64 representation of the object
     * @param clazz Class the read object is cast to
     * @param <T> Type of the returned object
     * @return the deserialized object
     * @throws SerializationException When reading or casting goes wrong
     */
    public static <T> T deserialize(String base64EncodedObject, Class<T> clazz) throws SerializationException {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is not converted here;
            // getGenericSetting catches it as a general Exception.
            byte[] data = Base64.decode(base64EncodedObject, Base64.DEFAULT);
            ObjectInputStream ois;
            ois = new ObjectInputStream(new ByteArrayInputStream(data));
            Object readObject = ois.readObject();
            ois.close();
            // The type is checked at runtime, and a mismatch becomes a SerializationException.
            return clazz.cast(readObject);
        } catch (IOException e) {
            throw new SerializationException(e);
        } catch (ClassNotFoundException e) {
            throw new SerializationException(e);
        } catch (ClassCastException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * Serialize Object to Base64 representation
     *
     * @param obj Object to serialize
     * @return String Base64 representation
     * @throws SerializationException When serializing goes wrong
     */
    public static String serialize(Serializable obj) throws SerializationException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // Every object in the graph must be Serializable; otherwise NotSerializableException,
            // an IOException, becomes a SerializationException.
            objectOutputStream.writeObject(obj);
            objectOutputStream.close();
            // Base64 output is ASCII, so decoding it with the default charset gives the same text.
            return new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }
}
