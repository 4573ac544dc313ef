/*
 * End-to-end tests that start a designer with a gateway through TestDesigner, open one chart given
 * as XML, and work the chart control panel as a user would. Each test calls open first, which
 * stores the designer in a field that the panel, container and status helpers read. Clicks go to
 * the event thread with invokeLater, so a modal dialog they open does not block the test thread.
 * The test then polls with await: for the panel's instance list, for the gateway's status of an
 * instance, or for a window by its title. The panel's private fields are read by reflection to
 * reach its actions, tables and dialogs.
 */
package com.garvozo.sfc.designer;

import com.garvozo.ignition.gateway.localdb.persistence.FieldMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.SfcRecordingMonitor;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.designer.workspace.ChartControlPanel;
import com.garvozo.sfc.designer.workspace.EventTimelinePanel;
import com.garvozo.sfc.designer.workspace.SfcDesignableContainer;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ElementType;
import com.garvozo.sfc.uimodel.TransitionProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.garvozo.sfc.designer.TestDesigner.action;
import static com.garvozo.sfc.designer.TestDesigner.await;
import static com.garvozo.sfc.designer.TestDesigner.begin;
import static com.garvozo.sfc.designer.TestDesigner.chart;
import static com.garvozo.sfc.designer.TestDesigner.end;
import static com.garvozo.sfc.designer.TestDesigner.onEdt;
import static com.garvozo.sfc.designer.TestDesigner.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The chart control panel of an open chart (start, debug, custom run and run from here, view an
 * instance, pause/resume/cancel, debug step and resume, scope view and Set value) and the chart's
 * recordings (browse them and play one back on the event timeline), driven through the
 * panel's buttons and dialogs on the event thread.
 */
public class ChartControlPanelTest {

    /**
     * Each test gets its own root folder for the designer and gateway data, and the rule deletes
     * it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open and read by the helpers, so a helper that uses it fails if open has not run.
     */
    TestDesigner designer;

    /** Held at S1 under Debug; after S2 it waits until chart.go and S2's step.ready are both true. */
    static final String HELD = chart("Callable", begin(), transition("true"),
        action("S1", "def onStart(chart, step):\n\tchart.s1 = True").replace("<step ", "<step breakpoint='true' "),
        transition("true"), action("S2", "def onStart(chart, step):\n\tchart.go = False\n\tstep.ready = False"),
        transition("{chart.go} && {step.ready}"), end());

    @Test
    public void debugViewStepPauseResumeSetValueAndCancel() throws Exception {
        // try-with-resources closes the designer and its gateway even when an assertion fails.
        try (TestDesigner d = open(HELD)) {
            press("debugAction");
            // The breakpoint on S1 stops the only instance, so Debug lists it as Suspended.
            ChartInfo held = awaitListed(1, ChartStateEnum.Suspended).get(0);
            // Picking exactly one row enables View, which refuses two picked rows, as checked
            // further down.
            select(0, 0);
            press("monitorAction");
            // Monitoring is confirmed four ways: the container monitors, its panel shows this
            // instance id, the workspace has left design time, and the scope table's instanceId
            // row matches.
            await("the workspace shows the instance live", () -> container().isMonitoring()
                && container().getMonitoringPanel().isMonitoring(held.getInstanceId())
                && !d.hook.getWorkspace().getInnerWorkspace().isDesignTime() && held.getInstanceId().toString().equals(cell("instanceId")));

            press("debugStep");  // S1 runs, held again at S2
            // s1 present while go is absent shows that S1 ran and S2's onStart has not yet run.
            awaitStatus(held, s -> s.getChartState() == ChartStateEnum.Suspended && scope(s).has("s1") && !scope(s).has("go"));
            awaitListed(1, ChartStateEnum.Suspended);
            press("debugResume");  // S2 runs; the chart waits in its transition
            awaitListed(1, ChartStateEnum.Running);
            // go appearing in the scope confirms that S2's onStart ran after the resume.
            awaitStatus(held, s -> scope(s).has("go"));
            press("pauseAction");
            awaitListed(1, ChartStateEnum.Paused);
            press("resumeAction");
            awaitListed(1, ChartStateEnum.Running);

            setValue("go", "1 = 1");  // a chart variable
            // getBoolean throws until go holds a boolean, and awaitStatus counts that as not yet.
            awaitStatus(held, s -> scope(s).getBoolean("go"));
            setValue("ready", "true");  // S2's step variable
            // With chart.go and step.ready both true, S2's transition passes and the chart ends,
            // so it reaches Stopped.
            awaitStatus(held, s -> s.getChartState() == ChartStateEnum.Stopped);

            // a plain start passes the breakpoint; two picked instances are cancelled at once
            press("startAction");
            press("debugAction");
            // State null checks only the count, because the first instance is Stopped while the
            // two new ones differ.
            List<ChartInfo> three = awaitListed(3, null);
            for (ChartInfo info : three.subList(1, 3)) {  // held at S1 or waiting in S2, not between steps
                // The plain start runs through S1 and waits in S2 with go set, while the debug one
                // is held at S1.
                awaitStatus(info, s -> s.getChartState() == ChartStateEnum.Suspended || scope(s).has("go"));
            }
            select(1, 2);
            // The picks are rows 1 and 2, which are the two new instances in list order.
            assertFalse("View takes one instance", onEdt(() -> act("monitorAction").isEnabled()));
            assertFalse("Step needs each picked one held", onEdt(() -> act("debugStep").isEnabled()));
            // One press cancels both picked instances.
            press("cancelAction");
            for (ChartInfo info : three.subList(1, 3)) {
                awaitStatus(info, s -> s.getChartState() == ChartStateEnum.Canceled);
            }
        }
    }

    /** Begin-step inputs x and y; S1 keeps their sum, S2 that it ran; then it waits for chart.go. */
    static final String PARAMS = chart("Callable", "<step LOCATION name='__begin' factory-id='begin-step'><parameters>"
            + "<parameter><name>x</name><expression>6 * 7</expression></parameter>"
            + "<parameter><name>y</name><expression>1</expression></parameter></parameters></step>",
        transition("true"), action("S1", "def onStart(chart, step):\n\tchart.sum = chart.x + chart.y"), transition("true"),
        action("S2", "def onStart(chart, step):\n\tchart.s2 = True"), transition("{chart.go}"), end());

    @Test
    public void customRunPassesParametersAndRunsFromAStep() throws Exception {
        try (TestDesigner d = open(PARAMS)) {
            // The Custom Run dialog is modal, so press queues the click rather than waiting for
            // it.
            press("customRunAction");
            Window dialog = window("Run Chart");
            onEdt(() -> {
                // The dialog and its parameter table are private fields, so they are reached by
                // reflection.
                JTable table = field(field(panel(), "customRunDialog"), "table");
                // Row 0 is x, whose expression 6 * 7 is shown already evaluated as 42.
                assertEquals("the begin step's inputs, evaluated", 42, ((Number) table.getValueAt(0, 1)).intValue());
                // Row 1 column 1 is y, so the run gets y = 5 instead of 1.
                table.setValueAt(5, 1, 1);
                return button(dialog, "Run");
            }).doClick();
            // The instance stays Running because S2's transition waits for chart.go.
            ChartInfo custom = awaitListed(1, ChartStateEnum.Running).get(0);
            // sum is 42 + 5 = 47, and s2 shows that S2 ran too.
            awaitStatus(custom, s -> scope(s).getInt("sum") == 47 && scope(s).has("s2"));

            // Run from here, in the popup menu of step S2
            onEdt(() -> {
                SfcDisplayPanel display = container().getDisplayPanel();
                // The step is found by its Name property, and its component comes from the display
                // by element id.
                ChartUIElement s2 = elements(display).filter(e -> "S2".equals(e.get(ChartStepProperties.Name))).findFirst().get();
                // The popup menu is built for a selection holding only S2's component, and its Run
                // from here item is clicked.
                return button(d.hook.getWorkspace().getInnerWorkspace()
                    .getSelectionPopupMenu(List.of(display.getComponent(s2.getId()))), "Run from here");
            }).doClick();
            // Run from here opens the same Run Chart dialog.
            Window from = window("Run Chart");
            onEdt(() -> button(from, "Run")).doClick();
            // The second listed instance is the one started from S2.
            ChartInfo fromS2 = awaitListed(2, ChartStateEnum.Running).get(1);
            // Starting at S2 skips S1, so sum is missing, but the begin step's inputs still set x
            // to 42.
            awaitStatus(fromS2, s -> scope(s).has("s2") && !scope(s).has("sum") && scope(s).getInt("x") == 42);
        }
    }

    /**
     * S1 sets x to 1, so the transition passes at once and the chart ends.
     */
    static final String DONE = chart("Callable", begin(), transition("true"),
        action("S1", "def onStart(chart, step):\n\tchart.x = 1"), transition("{chart.x} = 1"), end());

    @Test
    public void recordingsAreBrowsedPlayedBackAndMissedWhenDeleted() throws Exception {
        try (TestDesigner d = open(DONE)) {
            // Recording is turned on before the start, so this run is recorded.
            recordingOn();
            press("startAction");
            ChartInfo run = awaitListed(1, ChartStateEnum.Stopped).get(0);
            JComboBox<?> recordings = field(panel(), "recordingsList");
            // The combo box holds RecordingMeta items, and the one item must belong to this run's
            // instance.
            await("the run's recording listed", () -> recordings.getItemCount() == 1
                && ((RecordingMeta) recordings.getItemAt(0)).getInstanceId().equals(run.getInstanceId()));

            press("playbackAction");
            // Playback replaces the container's monitoring panel with a recording monitor.
            await("playing back", () -> container().getMonitoringPanel() instanceof SfcRecordingMonitor);
            SfcRecordingMonitor monitor = onEdt(() -> (SfcRecordingMonitor) container().getMonitoringPanel());
            // The timeline is the first EventTimelinePanel found in the workspace's component
            // tree.
            EventTimelinePanel timeline = onEdt(() -> find(d.hook.getWorkspace(), EventTimelinePanel.class, t -> true));
            await("the timeline shown", timeline::isShowing);
            // shown formats the chart state and then the names of the steps that are not inactive,
            // so no step is active here.
            assertEquals("the opening status", "Stopped []", onEdt(() -> shown(monitor)));

            // The timeline's controls and their actions are private fields.
            Object controls = field(timeline, "controlPanel");
            Object play = field(controls, "playAction");
            onEdt(() -> button(timeline, play)).doClick();
            // what is recorded ends at Stopped: the last state events come before the cleanup that finishes the recording
            await("played to the end", () -> !(boolean) field(play, "running") && shown(monitor).equals("Stopped []"));
            // The scope table shows the recorded value of x as the text 1.
            assertEquals("the recorded scope", "1", onEdt(() -> cell("x")));
            // First moves playback back to the opening state before the events are stepped
            // through.
            onEdt(() -> button(timeline, field(controls, "firstAction"))).doClick();
            List<String> stepped = new ArrayList<>();
            // One Next per recorded event passes each event once, and the state after every step
            // is collected.
            for (int i = 0; i < monitor.getRecording().getEvents().size(); i++) {
                onEdt(() -> button(timeline, field(controls, "nextAction"))).doClick();
                stepped.add(onEdt(() -> shown(monitor)));
            }
            // Somewhere along the way S1 was shown active, and the last step ends at Stopped with
            // no active step.
            assertTrue(stepped.toString(), stepped.contains("Running [S1]") && stepped.get(stepped.size() - 1).equals("Stopped []"));

            // the file is gone before the user's click reaches the gateway
            Path file = d.data.resolve("sfc/recording").resolve(onEdt(() -> ((RecordingMeta) recordings.getItemAt(0)).getFile()));
            // Deleting and clicking in one event-thread task means nothing can read the file
            // between the two.
            EventQueue.invokeLater(() -> {
                assertTrue(file.toFile().delete());
                button(panel(), act("playbackAction")).doClick();
            });
            // message waits for the modal error, reads it and closes it with OK.
            assertTrue(message(window("Error")).startsWith("Error loading chart recording."));
            // A failed load leaves the earlier recording monitor in place.
            assertTrue("still the last playback", onEdt(() -> container().getMonitoringPanel() == monitor));
        }
    }

    /**
     * The begin step's batch parameter is marked as the key, so Start prompts for its value.
     */
    static final String KEYED = chart("Callable", "<step LOCATION name='__begin' factory-id='begin-step'><parameters>"
        + "<parameter key='true'><name>batch</name><expression>0</expression></parameter></parameters></step>",
        transition("{chart.go}"), end());

    @Test
    public void startAsksForTheKeyParameterInItsType() throws Exception {
        try (TestDesigner d = open(KEYED)) {
            // The value is typed as 7 with String picked as the type.
            keyParameter("7", String.class);
            ChartInfo started = awaitListed(1, ChartStateEnum.Running).get(0);
            assertEquals("batch", started.getKeyParamName().get());
            // The key value comes back as the text 7, in the String type that was picked.
            assertEquals("the text in the type picked", "7", started.getKeyParamValue().get());

            // Here the text seven with Integer picked must fail to convert.
            keyParameter("seven", Integer.class);
            String error = message(window("Error"));
            assertTrue(error, error.startsWith("Cannot coerce 'seven'"));
            // The rejected start adds nothing, so the gateway still runs one chart.
            assertEquals("nothing else started", 1, designer.hook.getWorkspace().getRpc().getRunningCharts().size());
        }
    }

    /**
     * The transition expression ends in an operator, so the chart compiles with one error.
     */
    static final String BROKEN = chart("Callable", begin(), transition("{chart.x} +"), end());

    @Test
    public void aChartThatDoesNotCompileIsNotStarted() throws Exception {
        try (TestDesigner d = open(BROKEN)) {
            JLabel status = field(panel(), "statusLabel");
            // The status label is private, and its text becomes Errors once compilation is
            // reported.
            await("the errors shown", () -> "Errors".equals(status.getText()));
            assertEquals("The chart has 1 error(s) and 0 warning(s)", onEdt(status::getToolTipText));
            // None of the three run actions can be used while the chart has errors.
            for (String name : List.of("startAction", "debugAction", "customRunAction")) {
                assertFalse(name, onEdt(() -> act(name).isEnabled()));
            }

            // mended in the designer but not saved: the gateway still has the chart that does not compile
            onEdt(() -> elements(container().getDisplayPanel()).filter(e -> e.getType() == ElementType.Transition)
                .peek(e -> e.set(TransitionProperties.Expression, "true")).count());
            press("startAction");
            // Starting in this state asks for confirmation in a Continue dialog first.
            Window confirm = window("Continue");
            onEdt(() -> button(confirm, "Yes")).doClick();
            String error = message(window("Error"));
            // The gateway still has the saved definition, so the start fails with an
            // invalid-definition error.
            assertTrue(error, error.contains("Cannot start chart 'c', invalid definition"));

            // Saving sends the mended chart, and the start then runs it to the end.
            onEdt(() -> d.context.saveProject());
            press("startAction");
            awaitListed(1, ChartStateEnum.Stopped);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A licensed designer with chart c open in its workspace. */
    TestDesigner open(String xml) throws Exception {
        // The builder registers chart c with the given XML, starts the designer and gateway, and
        // licenses them.
        designer = new TestDesigner(folder.getRoot().toPath()).withChart("c", xml).start().licensed();
        // onEdt takes a callable that returns a value, so null is returned after opening the
        // chart.
        onEdt(() -> {
            designer.hook.getWorkspace().openChart(ChartUIModel.RESOURCE_TYPE.rootPath().getChild("c"));
            return null;
        });
        return designer;
    }

    /**
     * The chart control panel is the object the workspace returns as its compilation feedback.
     */
    ChartControlPanel panel() {
        return designer.hook.getWorkspace().getCompilationFeedback();
    }

    SfcDesignableContainer container() {
        return designer.hook.getWorkspace().getSelectedContainer();
    }

    JList<ChartInfo> list() {
        return field(panel(), "instanceList");
    }

    /**
     * Each action is a private field of the panel, looked up by its field name.
     */
    Action act(String name) {
        return field(panel(), name);
    }

    /** Clicks the panel's button of that action once it is enabled, as a user would. */
    void press(String name) throws Exception {
        // A click on a disabled button would do nothing, so the wait comes first.
        await(name + " enabled", () -> act(name).isEnabled());
        // invokeLater, because the click may open a modal dialog that would block invokeAndWait.
        EventQueue.invokeLater(() -> button(panel(), act(name)).doClick());
    }

    void select(int from, int to) throws Exception {
        // invokeAndWait, so the selection is in place before the next step reads it.
        EventQueue.invokeAndWait(() -> list().setSelectionInterval(from, to));
    }

    /** Waits until the panel lists that many instances, the picked ones (else all) in that state. */
    List<ChartInfo> awaitListed(int count, ChartStateEnum state) throws Exception {
        // The lambda rebuilds the list on each poll and stores it here, so the last list that
        // passed the check is returned.
        AtomicReference<List<ChartInfo>> shown = new AtomicReference<>();
        await(count + " listed " + state, () -> {
            shown.set(IntStream.range(0, list().getModel().getSize()).mapToObj(list().getModel()::getElementAt).collect(Collectors.toList()));
            // With no selection the state check covers every listed instance, so after select only
            // the picked rows must match.
            List<ChartInfo> picked = list().isSelectionEmpty() ? shown.get() : list().getSelectedValuesList();
            return shown.get().size() == count && (state == null || picked.stream().allMatch(i -> i.getChartState() == state));
        });
        return shown.get();
    }

    /** Waits until the gateway's status of the instance passes the check. */
    void awaitStatus(ChartInfo info, Predicate<ChartStatus> check) throws Exception {
        await("status of " + info.getInstanceId(), () -> {
            ChartStatus status = designer.hook.getWorkspace().getRpc().getChartStatus(info.getInstanceId(), false);
            try {
                // A null status means the gateway has not answered for the instance yet.
                return status != null && check.test(status);
            } catch (RuntimeException e) {
                // JSONObject getters throw when a key is missing or has another type, and this is
                // treated as not yet.
                return false;  // a variable not there yet
            }
        });
    }

    static JSONObject scope(ChartStatus status) {
        return status.getChartScopeJson();
    }

    static Stream<ChartUIElement> elements(SfcDisplayPanel display) {
        return StreamSupport.stream(display.getModel().getChartElements().spliterator(), false);
    }

    /** The chart state a monitor displays and the names of the steps it shows not inactive. */
    static String shown(Object monitor) {
        // The monitor's display and its status context are private fields.
        SfcDisplayPanel display = field(monitor, "display");
        ChartStatus status = ((ChartStatusContext) field(display, "status")).getChartStatus().get();
        // For example, a running chart with only S1 active gives Running [S1], and a chart with no
        // active step gives Stopped [].
        return status.getChartState() + " " + elements(display).filter(e -> status.getElementStatus().get(e.getId())
                instanceof ChartStatus.StepElementStatus && status.getElementStatus().get(e.getId()).getElementState() != ElementStateEnum.Inactive)
            .map(e -> e.get(ChartStepProperties.Name)).collect(Collectors.toList());
    }

    /** The value in the scope table's row of that name, or null. */
    Object cell(String name) {
        JTable table = field(panel(), "scopeTable");
        int row = row(table, name);
        // Column 1 holds the value.
        return row < 0 ? null : table.getValueAt(row, 1);
    }

    static int row(JTable table, String name) {
        // Column 0 holds the name, and -1 means the row is absent.
        return IntStream.range(0, table.getRowCount()).filter(r -> name.equals(table.getValueAt(r, 0))).findFirst().orElse(-1);
    }

    /** Right-clicks the scope table's row of that name, picks Set value... and answers its dialog. */
    void setValue(String name, String expression) throws Exception {
        JTable table = field(panel(), "scopeTable");
        // The row must exist before its cell rectangle can be taken.
        await("scope row " + name, () -> cell(name) != null);
        JPopupMenu popup = onEdt(() -> {
            Rectangle at = table.getCellRect(row(table, name), 1, true);
            // The right-button press lands 2 pixels inside the value cell, where the scope table's
            // listener opens its popup.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, at.x + 2, at.y + 2, 1, true, MouseEvent.BUTTON3));
            // The popup is read from the table's most recently added mouse listener, through that
            // listener's private popup field.
            return (JPopupMenu) field(table.getMouseListeners()[table.getMouseListeners().length - 1], "popup");
        });
        assertTrue("the scope popup shown", onEdt(popup::isVisible));
        EventQueue.invokeLater(() -> ((AbstractButton) popup.getComponent(0)).doClick());  // the dialog is modal
        Window dialog = window("Set Value");
        onEdt(() -> {
            ((com.jidesoft.editor.CodeEditor) field(field(panel(), "setValueDialog"), "valueEditor")).setText(expression);
            return button(dialog, "Ok");
        }).doClick();
    }

    /** Presses Start and answers the key parameter's prompt. */
    void keyParameter(String text, Class<?> type) throws Exception {
        // Start opens a Key Param prompt because the chart's begin step has a key parameter.
        press("startAction");
        Window prompt = window("Key Param");
        onEdt(() -> {
            find(prompt, JTextField.class, t -> true).setText(text);
            // The combo box is selected by the Class object itself.
            find(prompt, JComboBox.class, t -> true).setSelectedItem(type);
            return button(prompt, "OK");
        }).doClick();
    }

    /** Switches the gateway's flight recorder on through its settings record (of a gateway class). */
    @SuppressWarnings("unchecked")
    void recordingOn() throws Exception {
        // The settings class is loaded by name and its static META field is read with a null
        // owner.
        RecordMeta<?> meta = (RecordMeta<?>) Class.forName("com.garvozo.sfc.settings.SFCSettingsRecord").getField("META").get(null);
        PersistenceInterface persistence = designer.gateway.getPersistenceInterface();
        // The settings live in the record with id 0, and saving it makes the new flag persistent.
        PersistentRecord settings = persistence.find(meta, 0L);
        settings.setValue((FieldMeta<Boolean>) meta.getField("rec_enabled"), true);
        persistence.save(settings);
    }

    /** Waits for a shown window of that title. */
    static Window window(String title) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        // Only dialogs and frames have titles, so any other window maps to null and never matches.
        await("window " + title, () -> Stream.of(Window.getWindows()).filter(w -> w.isShowing() && title.equals(
                w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null))
            .peek(found::set).findFirst().isPresent());
        return found.get();
    }

    /** The message of an option pane's dialog, which is then closed with its OK button. */
    static String message(Window dialog) throws Exception {
        return onEdt(() -> {
            // String.valueOf turns a non-string message into text and turns a null message into
            // the text null.
            String text = String.valueOf(find(dialog, JOptionPane.class, t -> true).getMessage());
            button(dialog, "OK").doClick();
            return text;
        });
    }

    /** The button in the component tree that acts for the Action or has the text. */
    static AbstractButton button(Container c, Object actionOrText) {
        // A button matches when it holds that exact Action or when its text equals the given
        // string.
        return find(c, AbstractButton.class, b -> b.getAction() == actionOrText || actionOrText.equals(b.getText()));
    }

    /**
     * Depth-first search in component order, returning the first match or null when there is none.
     */
    static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A private field of the program's object, for what its user sees but the code keeps private. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // The search climbs from the object's class up through its superclasses, so inherited
        // private fields are found too.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Only a field missing from every class in the hierarchy ends up here.
        throw new IllegalArgumentException("no field " + name + " in " + owner.getClass());
    }
}
