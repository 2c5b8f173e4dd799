package com.briridor.virtuososdk.database.impl.provider;

import com.briridor.common.utility.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to serialize and deserialize a map used to handle properties for a specified drm asset.
 *
 */
public class DrmPropertySettings {

    /**
     * A raw map whose keys and values toJson casts to String.
     */
    private Map properties;

    /**
     * Constructor
     * @param properties The properties to be stored
     */
    DrmPropertySettings(Map properties) {
        // Keeps the caller's map itself, so later changes to it appear in toJson.
        this.properties=properties;
    }

    /**
     * Serialize the properties
     * @return The JSON string representing the properties
     */
    String toJson() {
        // An empty string is returned when serialization fails.
        String retval="";
        try {
            JSONObject obj = new JSONObject();
            for (String key : (Set<String>)properties.keySet()) {
                // Keys and values must be Strings. Anything else throws ClassCastException here.
                obj.put(key, (String)properties.get(key));
            }
            retval = obj.toString();
        } catch (JSONException e) {
            Logger.w("Issue serializing drm properties: " + e.getMessage());
        }
        return retval;
    }

    /**
     * @return The properties being stored.
     */
    Map getProperties() {
        // Returns the stored map, not a copy.
        return properties;
    }

    /**
     * Deserialization constructor
     * @param json The JSON string holding the properties
     */
    DrmPropertySettings(String json) {
        // The map is always non-null, and malformed JSON leaves it empty.
        properties = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // optString turns non-string values into text; for example, 5 becomes "5".
                String value = obj.optString(key);
                if (value!=null) {
                    properties.put(key, value);
                }
            }
        } catch (JSONException e){
            Logger.w("Issue loading json for drm properties: " + e.getMessage());
        }
    }
}
