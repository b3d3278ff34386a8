/*
 * Keeps string settings in a Hashtable and serializes them as JSON for one account group.
 * createJSON emits {"AccountGroupId": id, "AllSettings": [{"key", "value"}, ...]}. Each key passes
 * through getJSONKey, which renames two settings, and is then uppercased.
 */
package de.lorrazo.budgetbuddy.common.config;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    /**
     * Hashtable rejects null keys and values, so saveSetting throws NullPointerException on
     * either.
     */
    private Dictionary<String,String> settings = new Hashtable<>();

    public void saveSetting(String key,String value){
        if (settings.get(key) != null){
            settings.put(key,value);
        }else{
            settings.put(key,value);
        }
    }


    /**
     * Case-insensitive renames: "globalCurrency" becomes "CURRENCY" and "showDisabled" becomes
     * "SHOWDEACTIVE". Other keys pass through unchanged; for example, "theme" stays "theme" and is
     * uppercased to "THEME" by createJSON.
     */
    private String getJSONKey(String javaKey){
        String jsonKey = javaKey;
        if (javaKey.equalsIgnoreCase("showDisabled")){
            jsonKey = "SHOWDEACTIVE";
        }else if (javaKey.equalsIgnoreCase("globalCurrency")){
            jsonKey = "CURRENCY";
        }
        return jsonKey;
    }

    public String getType() {
        return "0";
    }

    public JSONObject createJSON(String accountGroupId) {
        JSONObject newObject = new JSONObject();
        JSONArray newArray = new JSONArray();
        Enumeration<String> keys = settings.keys();
        String currentKey;
        // Array order follows Hashtable enumeration, not insertion order. A fresh object for each
        // entry keeps the array elements separate.
        while (keys.hasMoreElements()){
            currentKey = keys.nextElement();
            try {
                newObject.put("key",getJSONKey(currentKey).toUpperCase());
                newObject.put("value",settings.get(currentKey));
                newArray.put(newObject);
                newObject = new JSONObject();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // Starts a new object for the wrapper, so the leftover empty entry object is not
            // reused.
            newObject = new JSONObject();
            newObject.put("AccountGroupId",accountGroupId);
            newObject.put("AllSettings",newArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newObject;
    }
}
