/*
 * Converts between JSON text and plain Java collections. jsonToMap parses a string and recursively
 * turns each JSONObject into a HashMap and each JSONArray into an ArrayList. toJson walks a
 * HashMap the other way, turning nested HashMaps, ArrayLists and primitive or String arrays back
 * into org.json values. Both public methods catch every Throwable, log it through SdkLog.error and
 * return an empty result instead of throwing, so a caller cannot tell a failure from empty input.
 */
package cn.sharesdk.framework.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {
  public JsonMapper() {}
  
  /**
   * Any failure, including a null json (which fails on startsWith) or malformed text, yields a new
   * empty map. A top-level array comes back as a one-entry map whose "fakelist" key holds the
   * list, e.g. "[1,2]" becomes {fakelist=[1, 2]}.
   */
  public HashMap<String, Object> jsonToMap(String json) {
    try {
      // a top-level array is wrapped so that it can be parsed as an object
      if ((json.startsWith("[")) && (json.endsWith("]"))) {
        json = "{\"fakelist\":" + json + "}";
      }
      return toMap(new JSONObject(json));
    } catch (Throwable t) {
      SdkLog.error(t);
      return new HashMap<String, Object>();
    }
  }
  
  /**
   * Keys whose value is JSON null are left out of the map rather than stored as null, so
   * containsKey is false for them; e.g. {"a":null,"b":1} becomes {b=1}.
   */
  private HashMap<String, Object> toMap(JSONObject json) {
    HashMap map = new HashMap();
    Iterator keys = json.keys();
    while (keys.hasNext()) {
      String key = (String)keys.next();
      Object value = json.opt(key);
      if (JSONObject.NULL.equals(value)) {
        value = null;
      }
      if (value != null) {
        if ((value instanceof JSONObject)) {
          value = toMap((JSONObject)value);
        } else if ((value instanceof JSONArray)) {
          value = toList((JSONArray)value);
        }
        map.put(key, value);
      }
    }
    return map;
  }
  
  /**
   * Unlike toMap, every index is added, so the list size equals the array length; a JSON null
   * element stays as the JSONObject.NULL sentinel.
   */
  private ArrayList<Object> toList(JSONArray array) {
    ArrayList list = new ArrayList();
    int j = array.length();
    int i = 0;
    while (i < j) {
      Object item = array.opt(i);
      Object converted = item;
      if ((item instanceof JSONObject)) {
        converted = toMap((JSONObject)item);
      }
      item = converted;
      // After the object branch converted is a HashMap, so this check only matches items that were
      // arrays from the start.
      if ((converted instanceof JSONArray)) {
        item = toList((JSONArray)converted);
      }
      list.add(item);
      i += 1;
    }
    return list;
  }
  
  /**
   * Returns an empty string rather than null when conversion fails, for instance when a double is
   * NaN or infinite, which JSONObject.put rejects.
   */
  public String toJson(HashMap<String, Object> map) {
    try {
      return toJsonObject(map).toString();
    } catch (Throwable t) {
      SdkLog.error(t);
      return "";
    }
  }
  
  private JSONObject toJsonObject(HashMap<String, Object> map) throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      Object value = entry.getValue();
      // Only HashMap and ArrayList are matched by class, so other Map or List implementations
      // reach put unchanged.
      if ((value instanceof HashMap)) {
        value = toJsonObject((HashMap)value);
      } else if ((value instanceof ArrayList)) {
        value = toJsonArray((ArrayList)value);
      } else if (isPrimitiveArray(value)) {
        value = toJsonArray((ArrayList)primitiveArrayToList(value));
      }
      json.put((String)entry.getKey(), value);
    }
    return json;
  }
  
  private boolean isPrimitiveArray(Object value) {
    return ((value instanceof byte[])) || ((value instanceof short[])) || ((value instanceof int[])) || ((value instanceof long[])) || ((value instanceof float[])) || ((value instanceof double[])) || ((value instanceof char[])) || ((value instanceof boolean[])) || ((value instanceof String[]));
  }
  
  /**
   * Boxes each element in array order; the trailing null is only reached for types outside
   * isPrimitiveArray, which toJsonObject never passes in.
   */
  private ArrayList<?> primitiveArrayToList(Object array) {
    if ((array instanceof byte[])) {
      ArrayList list = new ArrayList();
      for (byte b : (byte[])array) {
        list.add(Byte.valueOf(b));
      }
      return list;
    }
    if ((array instanceof short[])) {
      ArrayList list = new ArrayList();
      for (short s : (short[])array) {
        list.add(Short.valueOf(s));
      }
      return list;
    }
    if ((array instanceof int[])) {
      ArrayList list = new ArrayList();
      for (int i : (int[])array) {
        list.add(Integer.valueOf(i));
      }
      return list;
    }
    if ((array instanceof long[])) {
      ArrayList list = new ArrayList();
      for (long l : (long[])array) {
        list.add(Long.valueOf(l));
      }
      return list;
    }
    if ((array instanceof float[])) {
      ArrayList list = new ArrayList();
      for (float f : (float[])array) {
        list.add(Float.valueOf(f));
      }
      return list;
    }
    if ((array instanceof double[])) {
      ArrayList list = new ArrayList();
      for (double d : (double[])array) {
        list.add(Double.valueOf(d));
      }
      return list;
    }
    if ((array instanceof char[])) {
      ArrayList list = new ArrayList();
      for (char c : (char[])array) {
        list.add(Character.valueOf(c));
      }
      return list;
    }
    if ((array instanceof boolean[])) {
      ArrayList list = new ArrayList();
      for (boolean z : (boolean[])array) {
        list.add(Boolean.valueOf(z));
      }
      return list;
    }
    if ((array instanceof String[])) {
      ArrayList list = new ArrayList();
      for (String s : (String[])array) {
        list.add(s);
      }
      return list;
    }
    return null;
  }
  
  /**
   * Nested HashMap and ArrayList items are converted recursively; any other item, arrays included,
   * goes to JSONArray.put as it is.
   */
  private JSONArray toJsonArray(ArrayList<Object> list) throws JSONException {
    JSONArray array = new JSONArray();
    for (Object item : list) {
      if ((item instanceof HashMap)) {
        item = toJsonObject((HashMap)item);
      } else if ((item instanceof ArrayList)) {
        item = toJsonArray((ArrayList)item);
      }
      array.put(item);
    }
    return array;
  }
}
