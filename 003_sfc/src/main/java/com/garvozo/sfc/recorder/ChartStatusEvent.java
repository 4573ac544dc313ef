/*
 * Converts a ChartStatus snapshot to and from JSON for the recorder. The JSON holds the chart
 * state, the chart scope, an optional Base64 model and a map of per-element status keyed by
 * element id. Subclasses call super first in both directions, so their fields sit beside these in
 * one object. A round trip keeps only each element's id, type, state and last activation time.
 * Breakpoint flags come back as false and transition values as null.
 */
package com.garvozo.sfc.recorder;

import com.garvozo.ignition.common.Base64;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.rpc.ChartStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartStatusEvent extends Event {
  private ChartStatus status;
  public static final String TYPEID = "chartstatus";

  public ChartStatusEvent() { }

  public ChartStatusEvent(ChartStatus status) {
    this();
    this.status = status;
  }

  @Override
  public String getType() {
    return TYPEID;
  }

  public ChartStatus getStatus() {
    return status;
  }

  @Override
  protected void fromJson(JSONObject object) throws JSONException {
    super.fromJson(object);
    byte[] model = null;
    ChartStateEnum state = ChartStateEnum.valueOf(object.getString("state"));
    JSONObject scope = object.getJSONObject("chartScope");
    // The model key is optional; without it the rebuilt status has an absent model.
    if (object.has("model")) {
      model = Base64.decode(object.getString("model"));
    }
    JSONObject elements = object.getJSONObject("elementStatus");
    Map<UUID, ChartStatus.ElementStatus> elementStatus = new HashMap<UUID, ChartStatus.ElementStatus>();
    // getNames returns null for an empty object, so the length check guards the loop.
    if (elements != null && elements.length() > 0) {
      for (String key : JSONObject.getNames(elements)) {
        UUID eid = UUID.fromString(key);
        JSONObject element = elements.getJSONObject(key);
        String eType = element.getString("type");
        ElementStateEnum eState = ElementStateEnum.valueOf(element.getString("state"));
        Date eLastActivation = new Date(element.getLong("lastActivation"));
        // Any type other than transition or step is skipped, so that element is missing from the
        // rebuilt map.
        if ("transition".equals(eType)) {
          elementStatus.put(eid,
              new ChartStatus.TransitionElementStatus(eid, eState, eLastActivation, null));
        } else if ("step".equals(eType)) {
          elementStatus.put(eid, new ChartStatus.StepElementStatus(eid, eState, eLastActivation, false));
        }
      }
    }
    status = new ChartStatus(model, scope, state, elementStatus);
  }

  @Override
  protected void toJson(JSONObject object) throws JSONException {
    super.toJson(object);
    object.put("state", status.getChartState().name());
    object.put("chartScope", status.getChartScopeJson());
    if (status.getModel().isPresent()) {
      object.put("model", Base64.encodeBytes(status.getModel().get()));
    }
    object.put("state", status.getChartState().name());
    JSONObject elementStatus = new JSONObject();
    for (ChartStatus.ElementStatus e : status.getElementStatus().values()) {
      // Inactive elements are not written, so after a reload they are missing from the map rather
      // than present as Inactive.
      if (e.getElementState() != ElementStateEnum.Inactive) {
        JSONObject eStatus = new JSONObject();
        String eType = getElementStatusType(e);
        eStatus.put("type", eType);
        // A null activation is written as 0, which reads back as a Date at the epoch rather than
        // null.
        eStatus.put("lastActivation", e.getLastActivation() == null ? 0L : e.getLastActivation().getTime());
        eStatus.put("state", e.getElementState().name());
        elementStatus.put(e.getElementId().toString(), eStatus);
      }
    }
    object.put("elementStatus", elementStatus);
  }

  /**
   * Anything that is not a transition status is labelled step, including a parallel status or
   * null.
   */
  protected String getElementStatusType(ChartStatus.ElementStatus status) {
    if (status instanceof ChartStatus.TransitionElementStatus) {
      return "transition";
    }
    return "step";

  }
}
