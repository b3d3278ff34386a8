/*
 * Converts an object to a JSONObject by reflection, with one key per field declared on its own
 * class and null fields omitted. Fields holding the program's own types recurse through
 * getJsonObject, collections become arrays of converted elements, and other values are stored as
 * they are.
 */
package de.lorrazo.budgetbuddy.common.helpers;

import java.lang.reflect.Field;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {
    public static JSONObject getJsonObject(Object dataObject) {
        JSONObject localDataToSend = new JSONObject();
        Field[] fields = dataObject.getClass().getDeclaredFields();

        for (Field localField : fields) {
            try {
                // setAccessible lets private fields be read. Any failure on a field is printed,
                // and only that field is skipped.
                localField.setAccessible(true);
                Object reflObject =  localField.get(dataObject);

                if (reflObject != null) {
                    // the program's own types are serialized recursively
                    if (reflObject.getClass().getPackage().getName().contains("lorrazo")){
                        localDataToSend.put(localField.getName(), getJsonObject(reflObject));
                    }else if (reflObject instanceof Collection){
                        localDataToSend.put(localField.getName(), getJSONArray((Collection<?>)reflObject));
                    } else {
                        localDataToSend.put(localField.getName(), reflObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return localDataToSend;
    }

    /**
     * Each element is converted into an object built from its declared fields, not stored as a
     * plain value.
     */
    private static JSONArray getJSONArray(Collection<? extends Object> array){
        JSONArray newArray = new JSONArray();
        for (Object currentObject:array){
            newArray.put(getJsonObject(currentObject));
        }
        return newArray;
    }
}
