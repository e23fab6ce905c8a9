/*
 * A string-keyed map in which nested objects are C2SModuleArgument and arrays are Object[]. It can
 * be built recursively from org.json objects, its typed getters fall back to defaults on missing
 * or mistyped values, and it exports to a text dump or to a JSONObject through Gson.
 */
package com.daldavel.module;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C2SModuleArgument extends HashMap<String, Object> {
    private static final long serialVersionUID = -6546857311511278110L;

    public C2SModuleArgument() {
        super();
    }
    
    /**
     * A shallow copy: nested maps and arrays are shared with the source. A null source gives an
     * empty map.
     */
    public C2SModuleArgument(C2SModuleArgument data) {
        super();
        if (data != null) {
            putAll(data);
        }
    }

    /**
     * Fills this map from a recursively converted copy of data. A JSONException from org.json
     * reaches the caller.
     */
    public C2SModuleArgument(JSONObject data) throws JSONException {
        super();
        putAll(this.convert(data));
    }
    
    // JSONObject to C2SModuleArgument
    public C2SModuleArgument convert(JSONObject data) throws JSONException {
        C2SModuleArgument ret = new C2SModuleArgument();

        Iterator keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            Object val = data.get(key);
            if (val instanceof JSONObject) {
                ret.put(key, this.convert((JSONObject) val));
            } else if (val instanceof JSONArray) {
                ret.put(key, this.convert((JSONArray) val));
            } else {
                ret.put(key, val);
            }
        }

        return ret;
    }

    /**
     * Each element goes through the same object/array/other dispatch, so arrays nest to any depth.
     */
    private Object[] convert(JSONArray data) throws JSONException {
        Object[] ret = new Object[data.length()];

        for (int ii = 0; ii < data.length(); ++ii) {
            Object item = data.get(ii);
            if (item instanceof JSONObject) {
                ret[ii] = this.convert((JSONObject) item);
            } else if (item instanceof JSONArray) {
                ret[ii] = this.convert((JSONArray) item);
            } else {
                ret[ii] = item;
            }
        }

        return ret;
    }

    public void putData(String key, Object data) {
        this.put(key, data);
    }

    public void putData(String key, String data) {
        this.put(key, data);
    }

    public void putData(String key, boolean data) {
        this.put(key, data);
    }

    public void putData(String key, byte data) {
        this.put(key, data);
    }

    public void putData(String key, char data) {
        this.put(key, data);
    }

    public void putData(String key, short data) {
        this.put(key, data);
    }

    public void putData(String key, int data) {
        this.put(key, data);
    }

    public void putData(String key, long data) {
        this.put(key, data);
    }

    public void putData(String key, float data) {
        this.put(key, data);
    }

    public void putData(String key, byte[] data) {
        this.put(key, data);
    }

    public void putData(String key, C2SModuleArgument data) {
        this.put(key, data);
    }

    /**
     * Stores a snapshot array rather than the Vector itself, matching the Object[] shape used for
     * arrays elsewhere. A null Vector throws NullPointerException.
     */
    public void putData(String key, Vector<Object> data) {
        this.put(key, data.toArray());
    }

    /**
     * A missing key, or a value that is not a Boolean such as the string "true", gives false.
     */
    public boolean getBoolean(String key) {
        Object ret = this.get(key);
        if (ret == null || !(ret instanceof Boolean)) return false;
        return (boolean) ret;
    }

    /**
     * Any Number is narrowed with intValue. A Gson-parsed 3.0 gives 3, 3.9 gives 3, and a long
     * beyond the int range wraps.
     */
    public int getInteger(String key) {
        Object ret = this.get(key);
        if (ret == null || !(ret instanceof Number)) return 0;
        return ((Number) ret).intValue();
    }

    public long getLong(String key) {
        Object ret = this.get(key);
        if (ret == null || !(ret instanceof Number)) return 0L;
        return ((Number) this.get(key)).longValue();
    }

    /**
     * Numbers and other types are not converted; any non-String gives null.
     */
    public String getString(String key) {
        Object ret = this.get(key);
        if (!(ret instanceof String)) return null;
        return (String) ret;
    }

    /**
     * The cast is unchecked and erased, so a wrong type does not fail here; it surfaces as a
     * ClassCastException where the caller uses the result.
     */
    public <T> T getObject(String key) {
        try {
            Object ret = this.get(key);
            return (T) ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A checked variant: it returns null when the key is absent or the value is not an instance of
     * cls.
     */
    public <T> T getObject(String key, Class<T> cls) {
        Object ret = this.get(key);
        if (!cls.isInstance(ret)) return null;
        return cls.cast(ret);
    }

    @Override
    public String toString() {
        return toString(this);
    }

    /**
     * Output follows HashMap iteration order. For example, {a=1, b=[x,y]} prints as
     * Map:{a:1,b:Array[x,y]}, with the trailing comma of each level cut off by the substring
     * calls.
     */
    public static String toString(C2SModuleArgument data) {
        String ret = "Map:{";
        for (Map.Entry<String, Object> map : data.entrySet()) {
            String key = map.getKey();
            Object val = map.getValue();
            ret += key + ":";
            if (val instanceof C2SModuleArgument) {
                ret += toString((C2SModuleArgument) val);
            } else if (val instanceof Object[]) {
                ret += "Array[";
                for (Object item : (Object[]) val) {
                    ret += item + ",";
                }
                ret = ret.substring(0, ret.length() - 1) + "]";
            } else {
                ret += val;
            }
            ret += ",";
        }
        return ret.substring(0, ret.length() - 1) + "}";
    }
    
    public JSONObject toJSONObject() {
        return toJSONObject(this);
    }

    /**
     * Uses a plain Gson instance, not the shared one. Nested maps serialize as JSON objects and
     * Object[] as JSON arrays. Returns null if org.json rejects the text.
     */
    public static JSONObject toJSONObject(C2SModuleArgument data) {
        try {
            return new JSONObject(new Gson().toJson(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
