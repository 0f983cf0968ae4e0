package com.bralara.classmessenger.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization as Base64 text, for objects kept in the shared preferences.
 */
public class SerializeObject {

    public static String objectToString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Returns null for null or empty text, or when the text cannot be read back.
     */
    public static Object stringToObject(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
