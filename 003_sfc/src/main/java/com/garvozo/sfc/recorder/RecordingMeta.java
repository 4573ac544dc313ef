/*
 * Describes one stored recording: its file, when the run started, the chart's id and a ChartMeta
 * chain that links each chart to its parent. Recordings sort by run start, and the id breaks ties.
 */
package com.garvozo.sfc.recorder;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class RecordingMeta implements Serializable, Comparable<RecordingMeta> {
  String file;
  Date runStart;
  UUID chartId;
  ChartMeta thisChart;

  public RecordingMeta(String file, UUID chartId, Date runStart, ChartMeta chartMeta) {
    this.file = file;
    this.chartId = chartId;
    this.runStart = runStart;
    this.thisChart = chartMeta;
  }

  public String getFile() {
    return file;
  }

  public Date getRunStart() {
    return runStart;
  }

  public ChartMeta getChartMeta() {
    return thisChart;
  }

  /**
   * Returns the chartId given to the constructor, which is set separately from thisChart's own
   * instanceId.
   */
  public UUID getInstanceId() {
    return chartId;
  }

  /**
   * Oldest run first, as the recorder's sorted sets and browse results are kept.
   */
  @Override
  public int compareTo(RecordingMeta other) {
    // Both runStart and chartId must be non-null on each side, since compareTo is called on them
    // directly.
    int byStart = runStart.compareTo(other.runStart);
    return byStart != 0 ? byStart : chartId.compareTo(other.chartId);
  }

  public static class ChartMeta implements Serializable {
    String chartPath;
    UUID instanceId;
    ChartMeta parent;


    public ChartMeta(String chartPath, UUID instanceId, ChartMeta parent) {
      this.chartPath = chartPath;
      this.instanceId = instanceId;
      this.parent = parent;
    }

    public String getChartPath() {
      return chartPath;
    }

    public UUID getInstanceId() {
      return instanceId;
    }

    public ChartMeta getParent() {
      return parent;
    }
  }
}
