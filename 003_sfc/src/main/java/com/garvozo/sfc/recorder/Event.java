/*
 * Base of the recorder events: each subclass names a type id, and toJson writes the type and
 * timestamp before handing the object to the subclass hook. createFrom reverses this: it looks the
 * type up in a static registry, builds the class reflectively, restores the timestamp and then
 * calls fromJson.
 */
package com.garvozo.sfc.recorder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event implements Serializable {
  private final static Map<String, Class<? extends Event>> EVENT_TYPES = new HashMap<String, Class<? extends Event>>();

  static {
    EVENT_TYPES.put(ChartStatusEvent.TYPEID, ChartStatusEvent.class);
    EVENT_TYPES.put(ChartStateEvent.TYPEID, ChartStateEvent.class);
    EVENT_TYPES.put(ElementStateEvent.TYPEID, ElementStateEvent.class);
  }


  public abstract String getType();

  /**
   * The timestamp of this event
   */
  long timestamp = System.currentTimeMillis();

  public long getTimestamp() {
    return timestamp;
  }

  public final JSONObject toJson() throws JSONException {
    JSONObject ret = new JSONObject();
    ret.put("type", getType());
    ret.put("timestamp", timestamp);
    toJson(ret);
    return ret;
  }

  protected void toJson(JSONObject object) throws JSONException{ }

  protected void fromJson(JSONObject object) throws JSONException { }

  public static Event createFrom(JSONObject object) throws Exception {
    String type = object.getString("type");
    Class<? extends Event> clazz = EVENT_TYPES.get(type);
    if (clazz == null) {
      throw new IllegalArgumentException(String.format("Unknown type '%s'", type));
    }
    Event ret = clazz.newInstance();
    // Replaces the construction-time stamp with the recorded one before the subclass reads its own
    // fields.
    ret.timestamp = object.getLong("timestamp");
    ret.fromJson(object);
    return ret;
  }
}
