/*
 * Declares remote calls on top of the scripting functions: fetching a chart's status, listing
 * recordings by time range, chart path and instance, and loading one recording as an event
 * timeline.
 */
package com.garvozo.sfc.rpc;

import com.garvozo.sfc.recorder.EventTimeline;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.scripting.SfcScriptingFunctions;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

public interface SfcRpcFunctions extends SfcScriptingFunctions {

    @Nullable
    ChartStatus getChartStatus(UUID chartId, boolean waitForNextChange);
    
    List<RecordingMeta> browseRecordings(Date start, Date end, String chartPath, String instanceId);

    EventTimeline loadRecording(String recordingId) throws Exception;
}
