/*
 * Static helpers that join a String array into one separator-delimited string and split it back,
 * and that copy a JSONArray into a list of strings, booleans or integers.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

class Util {

    private Util() {}

    static String join(String[] values, String separator) {
        // A null array gives an empty string, and String.join writes any null element as "null".
        return values == null ? "" : String.join(separator, values);
    }

    static String[] split(String value, String separator) {
        // Pattern.quote makes the separator literal, so "|" splits on a bar. The limit of -1 keeps
        // trailing empty fields, so "a,b," gives three items. Null or "" gives an empty array, not
        // one empty item.
        return value == null || value.isEmpty() ? new String[0] : value.split(Pattern.quote(separator), -1);
    }

    static List<String> convertJSONStringArray(JSONArray array) throws JSONException {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Any element that is missing or can't be read as the wanted type makes the getter
            // throw JSONException, and the conversion stops there.
            ret.add(array.getString(i));
        }
        return ret;
    }

    static List<Boolean> convertJSONBooleanArray(JSONArray array) throws JSONException {
        List<Boolean> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ret.add(array.getBoolean(i));
        }
        return ret;
    }

    static List<Integer> convertJSONIntegerArray(JSONArray array) throws JSONException {
        List<Integer> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ret.add(array.getInt(i));
        }
        return ret;
    }

}
