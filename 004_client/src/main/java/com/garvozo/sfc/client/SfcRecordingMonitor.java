/*
 * Replays a recorded EventTimeline in a chart display. init deserializes the model from the first
 * chart status, builds the display and creates a Playback clock at the recording start. The
 * navigation methods move the timeline and the playback time together and fire NEW_EVENT.
 * Playback's Swing Timer advances time by wall-clock time scaled by rate, applies every status now
 * due, and stops at the recording end. Listeners follow the TIME_CHANGE, PLAYBACK_STOP, NEW_EVENT
 * and SHUTDOWN properties.
 */
package com.garvozo.sfc.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.recorder.Event;
import com.garvozo.sfc.recorder.EventTimeline;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import javax.swing.Timer;

public class SfcRecordingMonitor extends SfcMonitor {

    /**
     * These properties are fired with a null old value, so listeners receive every firing even
     * when the new value repeats.
     */
    public static final String TIME_CHANGE = "sfc-playback-time";
    public static final String PLAYBACK_STOP = "sfc-playback-stop";
    public static final String NEW_EVENT = "sfc-playback-event";
    public static final String SHUTDOWN = "sfc-recording-shutdown";

    private final RecordingMeta meta;
    private final EventTimeline recording;
    private Playback playback;
    /**
     * Playback speed multiplier, read on each timer tick. With 2.0, one second of wall time
     * advances the playback by two seconds of recording.
     */
    private double rate = 1.0;

    public SfcRecordingMonitor(ClientContext context, RecordingMeta meta, EventTimeline recording) {
        super(context);
        this.meta = meta;
        this.recording = recording;
        // If init fails, construction fails with an exception rather than leaving display and
        // playback null.
        init(recording);
    }

    private void init(EventTimeline recording) {
        ChartStatus initialStatus = recording.nextChartStatus();
        try {
            // A missing model makes Optional.get throw. That exception, like any other failure
            // here, is rethrown as IllegalStateException.
            byte[] chart = initialStatus.getModel().get();
            ChartUIModel model = (ChartUIModel) context.deserialize(chart, log.getLogger());
            display = new SfcDisplayPanel(ClientStepRegistry.getInstance(context), model);
            display.setZoom(zoom);
            display.setLegendVisible(legendVisible);
            add(display, "push, grow");
            revalidate();
            updateChartUI(initialStatus);

            // The clock starts at the recording's start time, not at the timestamp of the first
            // status.
            playback = new Playback(recording.getStart().getTime());
        } catch (Exception e) {
            log.error("Error initializing chart playback: ", e);
            throw new IllegalStateException("Error initializing chart playback", e);
        }
    }

    public void setRate(double rate) {
        // Stopping and restarting resets lastTime in start, so the time since the last tick is
        // dropped rather than scaled by the new rate.
        boolean wasRunning =  playback.isRunning();
        playback.stop();
        this.rate = rate;
        if (wasRunning) {
            playback.start();
        }
    }

    public EventTimeline getRecording() {
        return recording;
    }

    public boolean isMonitoring(UUID instance) {
        // A recording is not tied to a live instance, so no instance id matches here and
        // getInstanceId returns null.
        return false;
    }

    public UUID getInstanceId() {
        return null;
    }

    public String getBannerMessage() {
        return BundleUtil.i18n("sfc.RecordingBanner.Message", meta.getFile(), meta.getRunStart());
    }

    public void shutdown() {
        stopPlayback();
        if (display != null) {
            display.updateStatus(NO_STATUS);
        }
        firePropertyChange(SHUTDOWN, null, true);
    }

    public void startPlayback() {
        playback.start();
    }

    public void stopPlayback() {
        playback.stop();
    }

    public void reset() {
        recording.resetPosition();
        // The event is peeked before nextChartStatus is taken, as in updateWorkspace, so the
        // NEW_EVENT that is fired matches the status shown.
        Event e = recording.peekEvent();
        Date start = recording.getStart();
        playback.setTime(start.getTime());
        updateChartUI(recording.nextChartStatus());
        firePropertyChange(NEW_EVENT, null, e);
    }

    public void setEvent(Event event) {
        playback.setTime(event.getTimestamp());
        recording.seekTo(event);
        updateChartUI(recording.nextChartStatus());
        firePropertyChange(NEW_EVENT, null, event);
    }

    public void lastEvent() {
        Event e = recording.getEndEvent();
        recording.seekTo(e);
        playback.setTime(e.getTimestamp());
        updateChartUI(recording.nextChartStatus());
        firePropertyChange(NEW_EVENT, null, e);
    }

    public void previousEvent() {
        Event e = recording.previousEvent();
        recording.seekTo(e);
        ChartStatus status = recording.nextChartStatus();
        // With no previous event or no status, the display, the playback time and the listeners
        // are all left untouched.
        if ((e != null) && (status != null)) {
            updateChartUI(status);
            playback.setTime(e.getTimestamp());
            firePropertyChange(NEW_EVENT, null, e);
        }
    }

    public void nextEvent() {
        Event e = recording.peekEvent();
        // At the end of the timeline peekEvent gives null, and nothing changes.
        if (e != null) {
            updateChartUI(recording.nextChartStatus());
            playback.setTime(e.getTimestamp());
            firePropertyChange(NEW_EVENT, null, e);
        }
    }

    private void updateChartUI(ChartStatus status) {
        display.updateStatus(optional(status));
        updateScopeTable(optional(status));
    }

    /**
     * Maps null to NO_STATUS so the display and the scope table are cleared instead of failing.
     */
    private Optional<ChartStatus> optional(ChartStatus status) {
        return status == null ? NO_STATUS : Optional.of(status);
    }

    private class Playback implements ActionListener {
        private Timer timer;
        long lastTime;
        long playbackTime;

        public Playback(long startTime) {
            this.playbackTime = startTime;
            // Fires every 100 ms, but each tick adds the measured elapsed time, not 100. For
            // example, a tick 120 ms after the previous one at rate 2.0 adds 240 ms.
            timer = new Timer(100, this);
            timer.setRepeats(true);
        }

        void start() {
            lastTime = System.currentTimeMillis();
            timer.start();
        }

        void stop() {
            timer.stop();
        }

        public boolean isRunning() {
            return timer.isRunning();
        }

        public void actionPerformed(ActionEvent e) {
            long currentTime = System.currentTimeMillis();
            // The cast truncates fractional milliseconds left by non-integer rates.
            incrementTime((long) ((currentTime - lastTime) * rate));
            lastTime = currentTime;
            updateWorkspace();
            // Once the playback time reaches the recording end, the timer stops and PLAYBACK_STOP
            // is fired.
            if (playbackTime >= recording.getEnd().getTime()) {
                stop();
                firePropertyChange(PLAYBACK_STOP, null, true);
            }
        }

        void setTime(long time) {
            this.playbackTime = time;
            firePropertyChange(TIME_CHANGE, null, new Date(time));
        }

        void incrementTime(long newTime) {
            playbackTime += newTime;
            firePropertyChange(TIME_CHANGE, null, new Date(playbackTime));
        }

        private void updateWorkspace() {
            Date nextTime;
            // Applies every entry whose time is at or before the playback time, so one large step
            // catches up over several events, each firing NEW_EVENT.
            while ((nextTime = recording.peek()) != null && nextTime.getTime() <= playbackTime) {
                Event event = recording.peekEvent();
                updateChartUI(recording.nextChartStatus());
                firePropertyChange(NEW_EVENT, null, event);
            }
            // Once the timeline is exhausted or passes the end, jumps to the end event and pins
            // playback time to its timestamp, which then stops the timer in actionPerformed.
            if (nextTime == null || nextTime.getTime() > recording.getEnd().getTime()) {
                Event end = recording.getEndEvent();
                recording.seekTo(end);
                updateChartUI(recording.nextChartStatus());
                firePropertyChange(NEW_EVENT, null, end);
                setTime(end.getTimestamp());
            }
        }
    }
}
