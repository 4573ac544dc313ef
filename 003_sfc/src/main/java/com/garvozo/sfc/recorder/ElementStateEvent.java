/*
 * Records one element's state change along with the chart status at that moment. It adds the
 * element id, a type label and the previous and current state names to the chart status JSON.
 */
package com.garvozo.sfc.recorder;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.rpc.ChartStatus;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementStateEvent extends ChartStatusEvent {
  public static final String TYPEID = "elementevent";

  UUID elementId;
  String elementType;
  ElementStateEnum prev;
  ElementStateEnum cur;

  public ElementStateEvent() { }

  /**
   * elementType stays null here: toJson computes the label without storing it, and only fromJson
   * sets the field, so getElementType returns null on events built this way.
   */
  public ElementStateEvent(UUID elementId, ElementStateEnum previous, ElementStateEnum current, ChartStatus status) {
    super(status);
    this.prev = previous;
    this.cur = current;
    this.elementId = elementId;
  }

  @Override
  public String getType() {
    return TYPEID;
  }

  public String getElementType() {
    return elementType;
  }

  public UUID getElementId() {
    return elementId;
  }

  public ElementStateEnum getPrevious() {
    return prev;
  }

  public ElementStateEnum getCurrent() {
    return cur;
  }

  @Override
  protected void toJson(JSONObject object) throws JSONException {
    super.toJson(object);
    object.put("elementId", elementId.toString());
    // The label comes from this element's entry in the status map; if the id has no entry, null is
    // passed and the label is step.
    object.put("elementType", getElementStatusType(getStatus().getElementStatus().get(elementId)));
    object.put("previous", prev.name());
    object.put("current", cur.name());
  }

  @Override
  protected void fromJson(JSONObject object) throws JSONException {
    super.fromJson(object);
    elementId = UUID.fromString(object.getString("elementId"));
    elementType = object.getString("elementType");
    prev = ElementStateEnum.valueOf(object.getString("previous"));
    cur = ElementStateEnum.valueOf(object.getString("current"));
  }
}
