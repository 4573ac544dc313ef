/*
 * Shows a recorded chart's events as a horizontally scrolling timeline with a steps lane and a
 * transitions lane, plus playback, speed and zoom controls above it. init takes the container's
 * monitoring panel only when it is an SfcRecordingMonitor, loads the recording into EventPanel and
 * listens for the monitor's "sfc-playback-time", "sfc-playback-stop", "sfc-recording-shutdown" and
 * "sfc-playback-event" changes. EventPanel groups events by day into DateCell columns, each
 * holding one fixed-width EventComponent per event; subclasses draw a circle, box, triangle or bar
 * in their lane. Buttons, arrow keys and clicks on an event call monitor methods, while the red
 * highlight moves only when the monitor reports "sfc-playback-event". The zoom factor in
 * EventPanel is read by every component while painting and when resizing.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.MultimapBuilder;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.client.SfcRecordingMonitor;
import com.garvozo.sfc.recorder.ChartStateEvent;
import com.garvozo.sfc.recorder.ChartStatusEvent;
import com.garvozo.sfc.recorder.ElementStateEvent;
import com.garvozo.sfc.recorder.Event;
import com.garvozo.sfc.recorder.EventTimeline;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideComboBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class EventTimelinePanel extends JPanel {

    /**
     * Null until init finds an SfcRecordingMonitor, and set back to null when a later init finds
     * something else. The speed listener checks it for null; the playback actions and event clicks
     * call it directly.
     */
    SfcRecordingMonitor monitor;

    ControlPanel controlPanel = new ControlPanel();
    EventPanel eventPanel = new EventPanel();

    /**
     * Its output is the grouping key for DateCells, so events on the same local calendar day share
     * one column; the control panel also uses it for the time display's tooltip.
     */
    SimpleDateFormat dayFormat = new SimpleDateFormat("EEE MMM dd yyyy");
    /**
     * Hours come from a 12-hour clock, so a time of 13:05:07.250 is shown as 01:05:07.250.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss.SSS");

    // lane height * 2 (# of lanes) + tick height + date height + scrollbar allowance = SCROLL_HEIGHT
    private static final int LANE_HEIGHT = 50;
    /**
     * 50 * 2 + 1 = 101 pixels for the two lanes.
     */
    private static final int TIMELINE_HEIGHT = LANE_HEIGHT * 2 + 1;
    private static final int DATE_HEIGHT = 25;
    /**
     * 101 + 25 + 20 = 146 pixels; EventComponent draws its lines at y 0, 25, 75 and 127 within
     * this height.
     */
    private static final int SCROLL_HEIGHT = TIMELINE_HEIGHT + DATE_HEIGHT + 20;
    /**
     * Unscaled width of one event column; zoom multiplies it in setScale.
     */
    private static final int CELL_WIDTH = 100;


    public EventTimelinePanel() {
        // First column holds the fixed header of lane names, second the growing timeline.
        super(new MigLayout("ins 0, gap 0, fill", "[][grow]"));

        JPanel timeline = new JPanel(new MigLayout("ins 0", "[grow]"));
        timeline.add(controlPanel, "gaptop 5, grow, span, wrap");
        timeline.add(eventPanel, "grow, span");

        // Before layout the scroll bar has no size yet, so its height reads 0 and the 18-pixel
        // floor normally applies; the bottom gap lifts the header so its rows sit beside the lanes
        // rather than beside the scroll bar.
        int scrollHeight = eventPanel.getHorizontalScrollBar().getHeight();
        add(new TimelineHeader(), String.format("bottom, gapbottom %s", Math.max(scrollHeight, 18)));
        add(timeline, "grow, span");

        initKeyBindings();

        // take keyboard focus when the mouse enters or clicks this panel so the key bindings work
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                requestFocusInWindow();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                requestFocusInWindow();
            }
        });

        // Stays hidden until init finds a recording to show.
        setVisible(false);
    }


    /**
     * getInputMap() without an argument returns the WHEN_FOCUSED map, so the arrow keys work only
     * while this panel has focus, which is why the constructor requests focus on mouse entry and
     * click. The bound actions are the same instances as the previous and next buttons, so a key
     * press also stops playback.
     */
    private void initKeyBindings() {
        // when the user presses the left or right arrow key, move to the previous/next event
        setFocusable(true);
        InputMap im = getInputMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "key-prev-event");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "key-next-event");
        ActionMap am = getActionMap();
        am.put("key-prev-event", controlPanel.previousAction);
        am.put("key-next-event", controlPanel.nextAction);
    }


    /**
     * Only an SfcRecordingMonitor activates the panel. In any other case monitor is cleared and
     * visibility and events are left as they were.
     */
    void init(SfcDesignableContainer panel) {
        if (panel.getMonitoringPanel() instanceof SfcRecordingMonitor) {
            monitor = (SfcRecordingMonitor) panel.getMonitoringPanel();

            // Shows the recording's start time before any playback time arrives; setPlaybackTime
            // ignores null.
            controlPanel.setPlaybackTime(monitor.getRecording().getStart());
            monitor.addPropertyChangeListener("sfc-playback-time", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    controlPanel.setPlaybackTime((Date) evt.getNewValue());
                }
            });
            monitor.addPropertyChangeListener("sfc-playback-stop", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    controlPanel.playAction.showRunning(false);
                }
            });
            monitor.addPropertyChangeListener("sfc-recording-shutdown", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    controlPanel.resetRate();
                    // On shutdown the speed goes back to 1.0 and the timeline scrolls back to its
                    // left edge.
                    eventPanel.resetPosition();
                }
            });

            monitor.addPropertyChangeListener("sfc-playback-event", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // setCurrentEvent scrolls only if the new event's column is out of view; the
                    // repaint redraws the red marker and bold status on the new current event.
                    eventPanel.setCurrentEvent((Event) evt.getNewValue());
                    eventPanel.repaint();
                }
            });
            // Events are loaded after the listeners are attached, and the panel is shown and
            // focused so the arrow keys work at once.
            eventPanel.setEvents(monitor.getRecording());
            setVisible(true);
            requestFocusInWindow();
        } else {
            monitor = null;
        }
    }


    /**
     * Fixed two-row table to the left of the timeline naming its lanes; the row height equals
     * LANE_HEIGHT so each row lines up with its lane.
     */
    private class TimelineHeader extends JPanel {

        TimelineHeader() {
            super(new MigLayout("ins 0, gap 0"));

            DefaultTableModel model = new DefaultTableModel() {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            model.addColumn("");

            model.addRow(new Object[]{"Steps"});
            model.addRow(new Object[]{"Transitions"});


            JTable table = new JTable(model);
            table.setRowHeight(LANE_HEIGHT);
            table.setCellSelectionEnabled(false);
            table.setBorder(new LineBorder(Color.BLACK));
            Font tableFont = new Font("Monospaced", Font.PLAIN, 14);
            table.setFont(tableFont);
            table.setBackground(Color.LIGHT_GRAY);
            // Width is the pixel width of the longer label, "Transitions", plus 20 pixels, which
            // covers the renderer's 5-pixel padding on each side; height is both lanes, 100
            // pixels.
            table.setPreferredScrollableViewportSize(new Dimension(table.getFontMetrics(tableFont).stringWidth("Transitions") + 20, LANE_HEIGHT * 2));

            table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

                Border cellBorder = new EmptyBorder(0, 5, 0, 5);

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                               int row, int column) {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    setBorder(cellBorder);
                    return this;
                }

            });

            add(new JScrollPane(table));
        }

    }


    /**
     * Scroll pane whose view is a row of DateCells. It keeps the loaded events, a map from each
     * event to its drawn component, the first, current and last events, step names and the zoom
     * factor.
     */
    private class EventPanel extends JScrollPane {

        List<Event> events;
        /**
         * Filled by the DateCell constructors; scrollTo looks components up here and setScale
         * resizes every entry.
         */
        Map<Event, EventComponent> shapes;
        List<DateCell> dateCells;

        Event firstEvent;
        Event currentEvent;
        Event lastEvent;

        /**
         * Element id to step name, read from the chart scope JSON; the first name found for an id
         * is kept.
         */
        Map<UUID, String> stepNames;

        /**
         * 1.0 is full size; the zoom actions keep it between 0.1 and 1.0.
         */
        double scale;

        JPanel view;


        EventPanel() {
            events = Collections.emptyList();
            shapes = Maps.newHashMap();
            dateCells = Lists.newArrayList();

            stepNames = Maps.newHashMap();

            scale = 1;

            // The view height is pinned at 146 pixels with "!", so only horizontal scrolling is
            // ever needed.
            view = new JPanel(new MigLayout(String.format("gap 0, ins 0, fill, h %spx!", SCROLL_HEIGHT)));
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            setViewportView(view);
            setPreferredSize(new Dimension(view.getPreferredSize().width, SCROLL_HEIGHT));
            setMinimumSize(new Dimension(view.getPreferredSize().width, SCROLL_HEIGHT));
            // The viewport repaints the whole visible area on each scroll rather than copying
            // pixels already drawn.
            getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        }


        /**
         * Rebuilds the view from the recording: one DateCell for each day, in the order the
         * days first appear in the events, holding that day's events in timeline order. With no
         * events, the view stays empty and first, current and last are left as they were.
         */
        void setEvents(EventTimeline timeline) {
            view.removeAll();
            events = timeline.getEvents();
            if (!events.isEmpty()) {
                // The highlight starts on the first event of the recording.
                firstEvent = currentEvent = events.get(0);
                lastEvent = events.get(events.size() - 1);

                ListMultimap<String, Event> dates = loadNamesAndGroupByDate(events);
                // Day keys come out in the order they first appeared, so columns follow the
                // recording order.
                for (String d : dates.keySet()) {
                    DateCell cell = new DateCell(d, dates.get(d));
                    view.add(cell, "grow, push");
                    dateCells.add(cell);
                }
            }
            // Cells are added after the view may already be showing, so layout has to be redone.
            view.revalidate();
        }


        void setCurrentEvent(Event event) {
            currentEvent = event;
            scrollTo(event);
        }


        /**
         * Converts the event component's bounds from its DateCell's coordinates into view
         * coordinates, then scrolls so the column's left edge is at the viewport's left only when
         * no part of it is visible. With x 0 to 600 in view, a column at 700 to 800 sets the
         * scroll value to 700, while one at 550 to 650 leaves the view unchanged.
         */
        void scrollTo(Event event) {
            EventComponent shape = shapes.get(event);
            Rectangle r = SwingUtilities.convertRectangle(shape.getParent(), shape.getBounds(), view);
            boolean seen = getViewport().getViewRect().getBounds().intersects(r);
            if (!seen) {
                getHorizontalScrollBar().setValue(r.x);
            }
        }


        /**
         * Each component's preferred size is its unscaled 100 by 146 times scale, truncated: at
         * 0.3 that is 30 by 43. Painting applies the same factor through Graphics2D.scale.
         */
        void setScale(double scale) {
            this.scale = scale;
            for (EventComponent s : shapes.values()) {
                Dimension o = s.getOriginalSize();
                s.setPreferredSize(new Dimension((int) (o.width * scale), (int) (o.height * scale)));
            }
            for (DateCell d : dateCells) {
                d.revalidate();
                d.repaint();
            }
            // Deferred so the scroll happens after the revalidated cells have laid out with the
            // new sizes; run at once, it would use the old bounds.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    scrollTo(currentEvent);
                }
            });
        }


        double getScale() {
            return scale;
        }


        /**
         * Every event is passed through loadStepName before any DateCell is built. As a result, a
         * step name found on a later event also labels the earlier events of that element.
         */
        ListMultimap<String, Event> loadNamesAndGroupByDate(List<Event> events) {
            // Keys keep the order in which the days first appear in the events.
            ListMultimap<String, Event> map = MultimapBuilder.linkedHashKeys().arrayListValues().build();
            for (Event e : events) {
                loadStepName(e);
                map.put(dayFormat.format(new Date(e.getTimestamp())), e);
            }
            return map;
        }


        /**
         * Reads activeSteps[id].name from the event's chart scope JSON, only for element events
         * whose id has no name yet. If a key is missing, the id stays unnamed so a later event for
         * the same element can still supply it. A JSONException from a malformed entry is dropped
         * and leaves the step unnamed.
         */
        private void loadStepName(Event e) {
            try {
                if (e instanceof ElementStateEvent) {
                    ElementStateEvent element = (ElementStateEvent) e;
                    if (!stepNames.containsKey(element.getElementId())) {
                        JSONObject o = element.getStatus().getChartScopeJson();
                        if (o.has("activeSteps")) {
                            JSONObject activeSteps = o.getJSONObject("activeSteps");
                            String id = element.getElementId().toString();
                            if (activeSteps.has(id)) {
                                String name = activeSteps.getJSONObject(id).getString("name");
                                stepNames.put(element.getElementId(), name);
                            }
                        }
                    }
                }
            }
            catch (JSONException jse) {
            }
        }


        /**
         * Used on recording shutdown to return to the left edge.
         */
        public void resetPosition() {
            getHorizontalScrollBar().setValue(0);
        }


        /**
         * One column per day, its events laid out left to right. The index passed to each
         * component restarts at 0 for every day, so the third event of a day shows "Event #2".
         */
        class DateCell extends JPanel {

            String date;


            DateCell(String date, List<Event> events) {
                super(new MigLayout(String.format("ins 0, gap 0, fill, h %spx!", SCROLL_HEIGHT)));
                this.date = date;
                setBackground(Color.WHITE);
                for (int i = 0; i < events.size(); i++) {
                    EventComponent shape = shapeForEvent(events.get(i), i);
                    shapes.put(events.get(i), shape);
                    add(shape);
                }
            }


            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    int endX = getWidth() - 1;
                    g2.setColor(Color.GRAY);
                    // Gray line on the right edge separates one day from the next.
                    g2.drawLine(endX, 0, endX, getHeight() - 1);
                }
                finally {
                    g2.dispose();
                }
            }


            /**
             * Chooses the component by the event's type string, and the casts rely on that string
             * matching the event's class. Both chart kinds become white circles in the transitions
             * lane. Element events become boxes when their element type is a step and bars
             * otherwise. Any other type gets a gray circle with no status text.
             */
            EventComponent shapeForEvent(Event e, int index) {
                String type = e.getType();
                if ("chartstatus".equals(type)) {
                    ChartStateEnum state = ((ChartStatusEvent) e).getStatus().getChartState();
                    return new StatusComponent(e, state.toString(), Color.WHITE, index);
                }
                else if ("chartevent".equals(type)) {
                    ChartStateEnum state = ((ChartStateEvent) e).getCurrentState();
                    return new StatusComponent(e, state.toString(), Color.WHITE, index);
                }
                else if ("elementevent".equals(type)) {
                    ElementStateEvent stateEvent = (ElementStateEvent) e;
                    ElementStateEnum state = stateEvent.getCurrent();
                    if (isStepElement(stateEvent))
                        return new StepComponent(stateEvent, state.toString(), colorForState(state), index);
                    else
                        return new TransitionComponent(stateEvent, state.toString(), colorForState(state), index);
                }
                else {
                    return new StatusComponent(e, Color.GRAY, index);
                }
            }


            /**
             * equalsIgnoreCase treats a null element type as not equal, so such an event is drawn
             * as a transition.
             */
            boolean isStepElement(ElementStateEvent e) {
                return StringUtils.equalsIgnoreCase(e.getElementType(), "step");
            }


            /**
             * States that are winding down or ended use the semi-transparent yellow NOTICE,
             * Inactive is white and Paused is light blue. Every other state, including any not
             * listed in the switch, falls through to the semi-transparent green OK.
             */
            Color colorForState(ElementStateEnum state) {
                switch (state) {
                    case Aborting:
                    case Deactivating:
                    case Pausing:
                    case Cancelling:
                    case Aborted:
                    case Canceled:
                        return NOTICE;
                    case Inactive:
                        return Color.WHITE;
                    case Paused:
                        return PAUSED;
                }
                return OK;
            }

        }


        // A component that represents an event
        class EventComponent extends JComponent {
            /**
             * Base component for one event column. The constructor fixes the unscaled size, the
             * time label and the tooltip. paintComponent draws the grid and time, and subclasses
             * add their shape in their own lane through drawShape and drawStatus.
             */
            Event event;
            String timestamp;
            Shape shape;
            Dimension originalSize;
            String status;
            Color statusColor;
            int index;


            EventComponent(Event e, Shape shape, String status, Color statusColor, int index) {
                event = e;
                this.shape = shape;
                this.index = index;
                this.status = status;
                this.statusColor = statusColor;
                timestamp = timeFormat.format(new Date(e.getTimestamp()));
                setOpaque(true);
                // Kept unscaled so setScale can always compute the new size from full size instead
                // of from an already scaled one.
                originalSize = new Dimension(CELL_WIDTH, SCROLL_HEIGHT);
                setPreferredSize(originalSize);
                // Subclasses prepend a label line to this text by wrapping it in HTML.
                String toolTip = String.format("Event #%d", index);
                setToolTipText(toolTip);

                // Pressing an event stops playback and asks the monitor to jump to it. The
                // highlight itself moves only when the monitor reports "sfc-playback-event".
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        monitor.stopPlayback();
                        monitor.setEvent(event);
                    }
                });
            }


            /**
             * Draws in unscaled coordinates after scaling the graphics, so lines and text shrink
             * with zoom. Black lines mark the top, the bottom of the 25-pixel date strip and y
             * 127; gray lines mark the cell sides and the lane divider at y 75. The time is
             * centered on x 50 with its baseline at y 20.
             */
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                try {
                    g2.scale(scale, scale);

                    g2.setColor(Color.BLACK);

                    // horizontal lane lines
                    g2.drawLine(0, 0, CELL_WIDTH, 0);
                    g2.drawLine(0, DATE_HEIGHT, CELL_WIDTH, DATE_HEIGHT);
                    g2.drawLine(0, SCROLL_HEIGHT - 19, CELL_WIDTH, SCROLL_HEIGHT - 19);

                    // cell borders and the divider between the two lanes
                    g2.setColor(Color.LIGHT_GRAY);
                    g2.drawLine(0, 0, 0, SCROLL_HEIGHT - 20);
                    g2.drawLine(CELL_WIDTH, 0, CELL_WIDTH, SCROLL_HEIGHT - 20);
                    g2.drawLine(0, DATE_HEIGHT + LANE_HEIGHT, CELL_WIDTH, DATE_HEIGHT + LANE_HEIGHT);

                    int centerX = CELL_WIDTH / 2;
                    int stringWidth = g2.getFontMetrics().stringWidth(timestamp);
                    // Compared by identity with the panel's current event. The current event gets
                    // a red 1.5-pixel line from y 26 to 125 and a red time label.
                    if (event == currentEvent) {
                        g2.setStroke(new BasicStroke(1.5f));
                        g2.setColor(Color.RED);
                        g2.drawLine(centerX, 26, centerX, SCROLL_HEIGHT - 21);
                        g2.drawString(timestamp, centerX - stringWidth / 2, DATE_HEIGHT - 5);
                    }
                    else {
                        g2.setColor(Color.BLACK);
                        g2.drawString(timestamp, centerX - stringWidth / 2, DATE_HEIGHT - 5);
                    }
                }
                finally {
                    g2.dispose();
                }
            }


            /**
             * Fills the shape with the component's background first so the semi-transparent NOTICE
             * and OK colours blend against that background rather than against lines already
             * painted. The 1.5-pixel black outline is drawn last.
             */
            void drawShape(Graphics2D g) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(getBackground());
                    g2.fill(shape);
                    g2.setColor(statusColor);
                    g2.fill(shape);
                    g2.setColor(Color.black);
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.draw(shape);
                }
                finally {
                    g2.dispose();
                }
            }


            /**
             * A null status, used for unknown event types, draws nothing. The baseline at y 45 in
             * lane coordinates puts the text under the shape, which ends at y 28, and the current
             * event's status is bold.
             */
            void drawStatus(Graphics2D g) {
                if (status != null) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    try {
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        if (event == currentEvent)
                            g2.setFont(g2.getFont().deriveFont(Font.BOLD));
                        int w = g2.getFontMetrics().stringWidth(status);
                        int startX = CELL_WIDTH / 2 - w / 2;
                        int startY = LANE_HEIGHT - 5;
                        g2.setColor(Color.BLACK);
                        g2.drawString(status, startX, startY);
                    }
                    finally {
                        g2.dispose();
                    }
                }
            }


            public Dimension getOriginalSize() {
                return originalSize;
            }

        }


        /**
         * Circle drawn in the transitions lane for chart-level events.
         */
        class StatusComponent extends EventComponent {

            StatusComponent(Event e, Color statusColor, int index) {
                // No status text is drawn for this variant.
                this(e, null, statusColor, index);
            }


            StatusComponent(Event e, String status, Color statusColor, int index) {
                super(e, statusShape, status, statusColor, index);
                setToolTipText(String.format("<html>%s<br>%s", "Chart Transition", getToolTipText()));
            }


            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.scale(scale, scale);

                    // move to start of the transitions lane
                    g2.translate(0, DATE_HEIGHT + LANE_HEIGHT + 1);

                    drawShape(g2);
                    drawStatus(g2);
                }
                finally {
                    g2.dispose();
                }
            }

        }


        /**
         * Step events drawn in the top lane; the label comes from stepNames, which is complete
         * before any DateCell is built.
         */
        class StepComponent extends EventComponent {

            String displayName;


            StepComponent(ElementStateEvent e, String status, Color statusColor, int index) {
                super(e, stepShape, status, statusColor, index);

                // With no name found the step is drawn as a plain box with no label, and the
                // tooltip has no name line.
                displayName = stepNames.get(e.getElementId());
                if (displayName != null) {

                    // The tooltip gets the full name because it is set before the name is
                    // shortened below.
                    String contextMenu = String.format("<html>%s<br>%s", displayName, getToolTipText());
                    setToolTipText(contextMenu);

                    // "__begin" in any case becomes a downward triangle labelled "B". Names
                    // starting with "__end" become an upward triangle labelled "E". Others longer
                    // than 8 characters are cut, so "FillTankStep" shows "FillTank...".
                    if (StringUtils.equalsIgnoreCase(displayName, "__begin")) {
                        shape = beginShape;
                        displayName = "B";
                    }
                    else if (StringUtils.startsWithIgnoreCase(displayName, "__end")) {
                        shape = endShape;
                        displayName = "E";
                    }
                    else {
                        if (displayName.length() > 8) {
                            displayName = displayName.substring(0, 8) + "...";
                        }
                    }
                }
                setOpaque(true);
            }


            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                try {

                    g2.scale(scale, scale);

                    // move to start of the steps lane
                    g2.translate(0, DATE_HEIGHT);

                    drawShape(g2);
                    drawStatus(g2);

                    if (displayName != null) {
                        Rectangle bounds = shape.getBounds();
                        FontMetrics m = g2.getFontMetrics(g2.getFont());
                        int w = m.stringWidth(displayName);
                        // Centers the label in the shape's bounds, with +5 bringing the baseline
                        // down near the middle. For the step box at 12,6 sized 76 by 22 the center
                        // is (50, 17) and the baseline is y 22.
                        g2.drawString(displayName, bounds.x + bounds.width / 2 - w / 2, bounds.y + bounds.height / 2 + 5);
                    }

                }
                finally {
                    g2.dispose();
                }
            }
        }


        /**
         * Element events that are not steps, drawn as a small bar in the transitions lane and
         * labelled "Step Transition" in the tooltip.
         */
        class TransitionComponent extends EventComponent {
            TransitionComponent(ElementStateEvent e, String status, Color statusColor, int index) {
                super(e, transitionShape, status, Color.WHITE, index);
                setToolTipText(String.format("<html>%s<br>%s", "Step Transition", getToolTipText()));
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.scale(scale, scale);

                    // move to start of the transitions lane
                    g2.translate(0, DATE_HEIGHT + LANE_HEIGHT + 1);

                    drawShape(g2);
                    drawStatus(g2);
                }
                finally {
                    g2.dispose();
                }
            }
        }

    }


    // playback and zoom controls above the timeline
    private class ControlPanel extends JPanel {

        /**
         * Read-only field showing the playback time; its tooltip shows the day.
         */
        JTextField timeDisplay;
        JideComboBox rate;


        ControlPanel() {
            super(new MigLayout("ins 0"));

            timeDisplay = new JTextField(new Date().toString());
            // Speed choices; the listener parses the selection with a fallback of 1 if parsing
            // fails.
            rate = new JideComboBox(new String[] {"0.25", "0.5", "0.75", "1.0", "2.0", "4.0"});

            // time display
            add(new JLabel("Playback Time:"), "gapleft 5px");
            Font timeFont = new Font("Monospaced", Font.PLAIN, 18);
            timeDisplay.setFont(timeFont);
            timeDisplay.setBorder(new CompoundBorder(timeDisplay.getBorder(), new EmptyBorder(0, 5, 0, 5)));
            timeDisplay.setEditable(false);
            timeDisplay.setBackground(Color.WHITE);
            add(timeDisplay);

            // playback controls
            JPanel buttons = new JPanel(new MigLayout("ins 0"));
            buttons.setBorder(new LineBorder(Color.GRAY));
            buttons.add(new JideButton(firstAction));
            buttons.add(new JideButton(previousAction));
            buttons.add(new JideButton(playAction));
            buttons.add(new JideButton(nextAction));
            buttons.add(new JideButton(lastAction));
            add(buttons, "gapleft 20px");

            // playback speed
            add(new JLabel("Speed:"), "gapleft 10px");
            rate.setBorder(new LineBorder(Color.GRAY));
            add(rate);
            rate.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String selected = String.valueOf(((JideComboBox) e.getSource()).getSelectedItem());
                    if (monitor != null)
                        monitor.setRate(NumberUtils.toDouble(selected, 1));
                }
            });
            // During construction monitor is still null, so this only sets the shown speed.
            resetRate();

            // zoom controls
            JPanel zoomPanel = new JPanel();
            zoomPanel.add(new JideButton(zoomOut));
            zoomPanel.add(new JideButton(zoomIn));
            zoomPanel.add(new JideButton(maxZoom));
            add(zoomPanel, "gapleft 10px");

        }


        void resetRate() {
            rate.setSelectedItem("1.0");
        }


        /**
         * Null is ignored so a missing time leaves the previous text in place.
         */
        public void setPlaybackTime(Date time) {
            if (time != null) {
                timeDisplay.setText(timeFormat.format(time));
                timeDisplay.setToolTipText(dayFormat.format(time));
            }
        }


        /**
         * Shared by the first, previous, next and last actions so the play button's icon matches
         * the stopped playback.
         */
        void stopPlaybackAndPause() {
            monitor.stopPlayback();
            playAction.showRunning(false);
        }


        private final ImageIcon playIcon = new ImageIcon(getClass().getResource("/status/play.png"));
        private final ImageIcon pauseIcon = new ImageIcon(getClass().getResource("/status/pause.png"));

        PlayAction playAction = new PlayAction();

        /**
         * running records whether this panel last started playback. A click flips it, and the
         * "sfc-playback-stop" listener sets it to false.
         */
        class PlayAction extends AbstractAction {

            boolean running;


            PlayAction() {
                super(null, playIcon);
                putValue(SHORT_DESCRIPTION, "Play");
            }


            @Override
            public void actionPerformed(ActionEvent e) {
                if (running) {
                    monitor.stopPlayback();
                }
                else {
                    monitor.startPlayback();
                }
                // Flips the shown state after telling the monitor, so the icon offers the opposite
                // action.
                showRunning(!running);
            }


            void showRunning(boolean running) {
                this.running = running;
                updateIcon();
            }


            /**
             * While running the button offers pause; otherwise it offers play.
             */
            void updateIcon() {
                if (running) {
                    putValue(SMALL_ICON, pauseIcon);
                    putValue(SHORT_DESCRIPTION, "Pause");
                }
                else {
                    putValue(SMALL_ICON, playIcon);
                    putValue(SHORT_DESCRIPTION, "Play");
                }
            }

        }


        private final Action firstAction = new AbstractAction(null, new ImageIcon(getClass().getResource("/img/first.png"))) {

            {
                putValue(SHORT_DESCRIPTION, "First");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                stopPlaybackAndPause();
                monitor.reset();
            }

        };
        /**
         * Also bound to the left arrow key through initKeyBindings.
         */
        private final Action previousAction = new AbstractAction(null, new ImageIcon(getClass().getResource("/img/prev.png"))) {

            {
                putValue(SHORT_DESCRIPTION, "Previous");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                stopPlaybackAndPause();
                monitor.previousEvent();
            }

        };
        /**
         * Also bound to the right arrow key through initKeyBindings.
         */
        private final Action nextAction = new AbstractAction(null, new ImageIcon(getClass().getResource("/img/1159-forward3.png"))) {
            {
                putValue(SHORT_DESCRIPTION, "Next");
            }


            @Override
            public void actionPerformed(ActionEvent e) {
                stopPlaybackAndPause();
                monitor.nextEvent();
            }

        };
        private final Action lastAction = new AbstractAction(null, new ImageIcon(getClass().getResource("/img/1163-next2.png"))) {

            {
                putValue(SHORT_DESCRIPTION, "Last");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                stopPlaybackAndPause();
                monitor.lastEvent();
            }

        };
        private final Action zoomIn = new AbstractAction(null, ClientIconUtil.getIcon("zoom_in")) {

            {
                putValue(SHORT_DESCRIPTION, "Zoom In");
            }


            @Override
            public void actionPerformed(ActionEvent e) {
                // Steps by 0.1 up to 1.0, so 0.95 becomes 1.0.
                eventPanel.setScale(Math.min(1.0, eventPanel.getScale() + 0.1));
            }

        };
        private final Action zoomOut = new AbstractAction(null, ClientIconUtil.getIcon("zoom_out")) {

            {
                putValue(SHORT_DESCRIPTION, "Zoom Out");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Steps by 0.1 down to a floor of 0.1, so 0.15 becomes 0.1.
                eventPanel.setScale(Math.max(eventPanel.scale - 0.1, 0.1));
            }

        };
        private final Action maxZoom = new AbstractAction(null, ClientIconUtil.getIcon("view_1_1")) {

            {
                putValue(SHORT_DESCRIPTION, "Reset Zoom");
            }


            @Override
            public void actionPerformed(ActionEvent e) {
                // Returns every column to its full 100 by 146 size.
                eventPanel.setScale(1);
            }

        };
    }


    // box drawn for a step
    private static final Rectangle stepShape = new Rectangle(12, 6, 76, 22);

    // downward triangle drawn for the begin step
    private static final Polygon beginShape = new Polygon(
        new int[] {24, 76, 50},
        new int[] {6, 6, 28}, 3);

    // upward triangle drawn for an end step
    private static final Polygon endShape =  new Polygon(
        new int[] {24, 76, 50},
        new int[] {28, 28, 6}, 3);

    // circle drawn for a chart status event
    private static final Shape statusShape = new Ellipse2D.Float(40, 8, 20, 20);

    // small bar drawn for a transition
    private static Rectangle transitionShape = new Rectangle(CELL_WIDTH / 2 - 15, 12, 30, 10);

    /**
     * NOTICE and OK carry alpha 145 and 134 of 255, so they blend over the background fill in
     * drawShape; PAUSED is opaque.
     */
    private static final Color NOTICE = new Color(255, 255, 0, 145);
    private static final Color OK = new Color(0, 255, 0, 134);
    private static final Color PAUSED = new Color(168, 217, 245);

}
