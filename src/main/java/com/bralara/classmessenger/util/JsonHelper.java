/*
 * Turns an org.json object into plain Java maps and lists. toMap walks the keys and hands each
 * value to fromJson, which calls back into toMap for nested objects and recurses over array
 * elements. Strings, numbers and booleans are returned as they are.
 */
package com.bralara.classmessenger.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonHelper {

    /**
     * Nested objects become maps and arrays become lists; JSON null becomes null.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // A HashMap does not keep the key order of the JSON text.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        // JSONObject.NULL is the single sentinel object org.json uses for JSON null, so an
        // identity check is enough to spot it.
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
