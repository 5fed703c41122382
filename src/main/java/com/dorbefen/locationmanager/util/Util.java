/*
 * Converts a JSONObject recursively into plain HashMaps and ArrayLists, turning JSONObject.NULL
 * into null and leaving other values as they are.
 */
package com.dorbefen.locationmanager.util;

import java.util.*;

import org.json.*;

public class Util {
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // For example {"a":[1,{"b":null}]} becomes a map with a = [1, {b=null}].
        return value == JSONObject.NULL ? null : value;
    }
}
