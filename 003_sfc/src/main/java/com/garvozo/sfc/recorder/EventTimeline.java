/*
 * Holds a recorded list of events and a cursor, pos, that marks the next event to read. Seeking
 * moves the cursor by time or by identity, nextChartStatus advances it past the event it returns,
 * and previousEvent steps it back. The start, end and peek methods read without moving it. The
 * time-based seek assumes events are in time order.
 */
package com.garvozo.sfc.recorder;

import com.garvozo.sfc.rpc.ChartStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventTimeline implements Serializable {

  List<Event> events;
  int pos = 0;

  public EventTimeline() {
    events = new ArrayList<Event>();
  }

  public EventTimeline(List<Event> events) {
    // Copies the given list and turns null into an empty list, so later changes to the caller's
    // list do not reach the timeline.
    this.events = events == null ? new ArrayList<Event>() : new ArrayList<Event>(events);
  }

  public Date getStart() {
    return events.isEmpty() ? null : new Date(events.get(0).timestamp);
  }

  public Date getEnd() {
    return events.isEmpty() ? null : new Date(events.get(events.size() - 1).timestamp);
  }

  public Date peek() {
    return pos < events.size() ? new Date(events.get(pos).timestamp) : null;
  }

  public List<Date> getEventTimes() {
    List<Date> ret = new ArrayList<Date>();
    if (events != null) {
      for (Event e : events) {
        ret.add(new Date(e.timestamp));
      }
    }
    return ret;
  }

  public void resetPosition() {
    pos = 0;
  }

  public boolean hasMore() {
    return events.size() > pos;
  }

  public ChartStatus nextChartStatus() {
    Event e;
    do {
      // Events that are not chart status events are skipped; pos ends one past the returned event,
      // or at the end when null is returned.
      e = pos < events.size() ? events.get(pos++) : null;
    } while (e != null && !(e instanceof ChartStatusEvent));
    return e == null ? null : ((ChartStatusEvent) e).getStatus();
  }

  public void seekTo(Date position) {
    pos = 0;
    long dt = position.getTime();
    // Stops at the first event at or after the time: with times 10, 20, 30, a seek to 20 leaves
    // pos at 1.
    while (pos < events.size() && events.get(pos).timestamp < dt) {
      pos++;
    }
  }

  public void seekTo(Event event) {
    pos = 0;
    if (event != null) {
      // Matches by identity, not equals; an event not in the list leaves pos at the end, so
      // hasMore returns false.
      while (pos < events.size() && events.get(pos) != event) {
        pos++;
      }
    }
  }

  public List<Event> getEvents() {
    return events;
  }

  public Event peekEvent() {
    return pos < events.size() ? events.get(pos) : null;
  }

  public Event previousEvent() {
    Event e;
    // pos sits one past the last event read, so pos-2 is the event before it: with pos 4 this
    // returns index 2 and sets pos to 3.
    if (pos - 2 >= 0) {
      e = events.get(pos - 2);
      pos--;
    } else {
      e = null;
    }
    return e;
  }

  public Event getStartEvent() {
    return events.isEmpty() ? null : events.get(0);
  }

  public Event getEndEvent() {
    return events.isEmpty() ? null : events.get(events.size() - 1);
  }
}
