/*
 * Records a chart's move from one state to another along with the full chart status. It adds the
 * two state names to the JSON that ChartStatusEvent writes and reads them back by enum name.
 */
package com.garvozo.sfc.recorder;

import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.rpc.ChartStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartStateEvent extends ChartStatusEvent {
  public static final String TYPEID = "chartevent";

  ChartStateEnum prev;
  ChartStateEnum cur;

  public ChartStateEvent(ChartStateEnum prev, ChartStateEnum cur, ChartStatus status) {
    super(status);
    this.prev = prev;
    this.cur = cur;
  }

  /**
   * Event.createFrom needs this constructor: it builds the event reflectively, then fromJson fills
   * in the fields.
   */
  public ChartStateEvent() {}

  @Override
  public String getType() {
    return TYPEID;
  }

  public ChartStateEnum getPreviousState() {
    return prev;
  }

  public ChartStateEnum getCurrentState() {
    return cur;
  }

  @Override
  protected void toJson(JSONObject object) throws JSONException {
    super.toJson(object);
    object.put("previous", prev.name());
    object.put("current", cur.name());
  }

  @Override
  protected void fromJson(JSONObject object) throws JSONException {
    super.fromJson(object);
    // valueOf throws if a stored name no longer matches a ChartStateEnum constant.
    prev = ChartStateEnum.valueOf(object.getString("previous"));
    cur = ChartStateEnum.valueOf(object.getString("current"));
  }
}
