/*
 * Two charts are written into a temporary projects folder; `start` launches a gateway on it, posts
 * a licence state and starts a client for the given session. The tests call system.sfc from client
 * scripts, which reach the gateway over the module's RPC, and run the SFC monitor component in a
 * real window. Swing work is handed to `edt`, which queues a task on the event thread and blocks
 * until it finishes, while `await` polls its argument every 20 ms for up to ten seconds. Chart
 * state is read through the RPC's running-chart list, components are located by walking the
 * component tree, and a step's drawn colour is checked by painting it into an image.
 */
package com.garvozo.sfc.client;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.model.ClientContextImpl;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContextImpl;
import com.garvozo.ignition.launch.ClientLauncher;
import com.garvozo.ignition.launch.GatewayLauncher;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.client.ui.StepComponent;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.jidesoft.list.GroupList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyStringMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The client hook's system.sfc over the RPC and the SFC monitor component in a real window, on a
 * gateway and client started as the host's client launcher starts them.
 */
public class SfcClientTest {

    /**
     * A fresh root per test holds the projects and data folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Compared with a tolerance in `filled`, sampled from the step component painted over white.
     */
    static final Color RUNNING = new Color(121, 255, 121);   // a step's translucent green over white
    static final Color PAUSED = new Color(168, 217, 245);

    /**
     * LOCATION is replaced by `chart` with each element's position and id.
     */
    static final String BEGIN = "<step LOCATION name='__begin' factory-id='begin-step'/>";
    static final String END = "<step LOCATION name='End' factory-id='end-step'/>";

    /** S1 waits for chart.go; it sets chart.x and its own step.note. */
    static final String WAITING = chart(BEGIN, transition("true"), action("S1", "", "chart.x = 1\n\tstep.note = 'hi'"),
        transition("{chart.go}"), END);
    /** A breakpoint on S1; S1 and S2 each mark the chart. */
    static final String DEBUG = chart(BEGIN, transition("true"), action("S1", "breakpoint='true'", "chart.S1 = 1"),
        transition("true"), action("S2", "", "chart.S2 = 1"), transition("true"), END);

    /**
     * Set by `start`; `monitor` and `frame` only by `showMonitor`, so `stop` closes the window
     * only when one was shown.
     */
    GatewayContextImpl gateway;
    ClientContextImpl client;
    AbstractVisionPanel monitor;
    JFrame frame;

    /**
     * Charts "c" and "d" are written as "sfc.xml" under project "test".
     */
    void start(ClientReqSession session) throws Exception {
        Path projects = folder.getRoot().toPath().resolve("projects");
        for (String[] c : new String[][]{{"c", WAITING}, {"d", DEBUG}}) {
            Path dir = Files.createDirectories(projects.resolve("test/com.garvozo.sfc/charts").resolve(c[0]));
            Files.writeString(dir.resolve("sfc.xml"), c[1]);
        }
        gateway = GatewayLauncher.start(projects, folder.getRoot().toPath().resolve("data"));
        gateway.getLicenseManager().post(GatewayLauncher.MODULE_ID, new LicenseState(false));
        // The client runs as the session's user on project "test"; the permission test relies on
        // this session.
        client = ClientLauncher.start(gateway, session, "test");
    }

    @After
    public void stop() throws Exception {
        if (monitor != null) {
            // The monitor is shut down and its frame disposed on the event thread before the
            // client and gateway go away.
            edt(() -> { monitor.shutdownComponent(); frame.dispose(); return null; });
        }
        // Assumes `start` ran; a test failing before it would leave `client` null here.
        client.shutdown();
        gateway.shutdown();
    }

    // ------------------------------------------------------------------ system.sfc over the RPC

    @Test
    public void clientScriptsSteerChartsOnTheGateway() throws Exception {
        start(new ClientReqSession("tester", "sfc"));
        // The script leaves the new instance id in "result", returned as text.
        String id = script(client.getScriptManager(), "result = system.sfc.startChart('test', 'c', {})");
        awaitState(id, ChartStateEnum.Running);
        // Uses `run` rather than `script` to keep the Python value and convert it to a Dataset.
        Dataset running = (Dataset) run(client.getScriptManager(), "result = system.sfc.getRunningCharts('c')")
            .__finditem__("result").__tojava__(Dataset.class);
        assertEquals(1, running.getRowCount());
        assertEquals(id, running.getValueAt(0, "instanceId"));
        assertEquals("tester", running.getValueAt(0, "startedBy"));

        // Waits until S1's onStart has set chart.x, so the pause below lands while S1 is active;
        // `.get('x')` gives None until then.
        await("S1 started", () -> run(client.getScriptManager(), "result = system.sfc.getVariables('" + id + "').get('x')")
            .__finditem__("result") != Py.None);
        script(client.getScriptManager(), "system.sfc.pauseChart('" + id + "')");
        awaitState(id, ChartStateEnum.Paused);
        script(client.getScriptManager(), "system.sfc.resumeChart('" + id + "')");
        awaitState(id, ChartStateEnum.Running);
        script(client.getScriptManager(), "system.sfc.cancelChart('" + id + "')");
        awaitState(id, ChartStateEnum.Canceled);
    }

    // ------------------------------------------------------------------ the SFC monitor component

    @Test
    public void monitorShowsTheSelectedInstanceLiveAndSteersIt() throws Exception {
        start(new ClientReqSession("tester", "sfc"));
        // The debug parameter holds the instance at S1's breakpoint, seen as Suspended.
        String d = script(client.getScriptManager(), "result = system.sfc.startChart('test', 'd', {'debug': True})");
        awaitState(d, ChartStateEnum.Suspended);
        GroupList list = showMonitor();
        // With no instance picked, the monitor shows a "Nothing selected" label.
        await("nothing selected", this::nothingSelected);

        // the pick stays on its instance when a chart that sorts before it starts
        select(list, d);
        String c = script(client.getScriptManager(), "result = system.sfc.startChart('test', 'c', {})");
        // Row and selection are read in one event-thread call, so both are seen at the same
        // moment.
        await("c listed, d still picked", () -> edt(() -> row(list, c) >= 0
            && list.getSelectedValue() instanceof ChartInfo info && info.getInstanceId().toString().equals(d)));

        select(list, c);
        StepComponent s1 = await("chart display", () -> find(monitor, StepComponent.class,
            s -> "S1".equals(s.getElement().get(ChartStepProperties.Name))));
        await("S1 drawn active", () -> filled(s1, RUNNING));
        // The first table in the monitor's tree is taken as the step-scope table.
        JTable scope = find(monitor, JTable.class, t -> true);
        // x is 1, as S1's onStart set it.
        await("x in the scope table", () -> edt(() -> scopeValue(scope, "x")).equals("1"));

        // the onPopupTrigger extension function gets the element, its state and its step scope
        PyStringMap locals = run(client.getScriptManager(), "calls = []\ndef onPopupTrigger(self, event, instanceId, "
            + "chartState, elementId, elementType, elementState, location, stepType, stepScope):\n\tcalls.append("
            + "[str(instanceId), chartState, elementType, elementState, location.y, stepType, stepScope['note']])");
        ((ExtensibleComponent) monitor).setExtensionFunctions(
            Map.of("onPopupTrigger", new ExtensionFunction(locals.__finditem__("onPopupTrigger"))));
        // A popup-trigger press at the centre of S1 calls the extension function once.
        edt(() -> popupTrigger(s1, s1.getWidth() / 2, s1.getHeight() / 2));
        // Expected: the instance id, 'Running', 'Step', 'Active', location.y 2 because S1 is the
        // third element and so row 2, 'action-step', and 'hi' from step.note; the u prefixes
        // Jython prints for text are removed first.
        assertEquals("[['" + c + "', 'Running', 'Step', 'Active', 2, 'action-step', 'hi']]",
            locals.__finditem__("calls").toString().replace("u'", "'"));

        // The item is clicked only once the list's poll has enabled it.
        clickPopup(list, "Pause");
        awaitState(c, ChartStateEnum.Paused);
        // After the pause the active step is drawn in the paused colour.
        await("S1 drawn paused", () -> filled(s1, PAUSED));
        clickPopup(list, "Resume");
        awaitState(c, ChartStateEnum.Running);

        // debug step and resume of the chart held at its breakpoint
        select(list, d);
        // The Step button shows only while the selected instance is held for debugging.
        AbstractButton step = await("debug buttons", () -> edt(() -> showingButton("Step")));
        // One step runs S1, which sets chart.S1, and the chart stops again at S2.
        edt(() -> { step.doClick(); return null; });
        await("S1 ran", () -> edt(() -> scopeValue(scope, "S1")).equals("1"));
        awaitState(d, ChartStateEnum.Suspended);   // held again, at S2
        // Waits for Resume to be showing and enabled, returning the button itself.
        AbstractButton resume = await("resume enabled", () -> edt(() -> {
            AbstractButton b = showingButton("Resume");
            return b != null && b.isEnabled() ? b : null;
        }));
        edt(() -> { resume.doClick(); return null; });
        // Resume runs S2 and the end step, so the instance stops.
        awaitState(d, ChartStateEnum.Stopped);
        // Once the instance stops the debug buttons disappear.
        await("debug buttons hidden", () -> edt(() -> showingButton("Step") == null));

        select(list, c);
        clickPopup(list, "Cancel");
        awaitState(c, ChartStateEnum.Canceled);
        // Clearing the selection brings the "Nothing selected" label back.
        edt(() -> { list.clearSelection(); return null; });
        await("nothing selected again", this::nothingSelected);
    }

    @Test
    public void monitorShowsTheGatewaysRefusal() throws Exception {
        // A session given only a user name; the refusal below shows it lacks the sfc permission.
        start(new ClientReqSession("viewer"));
        // Started through the gateway's script manager, since the client's call would be refused.
        String c = script(gateway.getScriptManager(), "result = system.sfc.startChart('test', 'c', {})");
        awaitState(c, ChartStateEnum.Running);
        try {
            script(client.getScriptManager(), "system.sfc.cancelChart('" + c + "')");
            fail("a session without the sfc permission must be refused");
        } catch (PyException e) {
            assertTrue(e.toString(), e.toString().contains("lacks the 'sfc' permission"));
        }

        GroupList list = showMonitor();
        select(list, c);
        clickPopup(list, "Cancel");
        // Searches the showing windows for an option pane and disposes its window, so the error
        // dialog does not stay open.
        JOptionPane error = await("error dialog", () -> edt(() -> {
            for (Window w : Window.getWindows()) {
                JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, p -> true) : null;
                if (pane != null) {
                    w.dispose();
                    return pane;
                }
            }
            return null;
        }));
        assertTrue(String.valueOf(error.getMessage()),
            String.valueOf(error.getMessage()).contains("User 'viewer' lacks the 'sfc' permission for cancelChart"));
        // The refused cancel left the instance running.
        assertEquals(ChartStateEnum.Running, state(c));
    }

    // ------------------------------------------------------------------ the window

    GroupList showMonitor() throws Exception {
        // The frame is built and shown on the event thread, and the component is started with the
        // client there too.
        monitor = ClientLauncher.createMonitor();
        frame = edt(() -> {
            JFrame f = new JFrame("SFC monitor test");
            f.add(monitor);
            f.setSize(1000, 700);
            f.setVisible(true);
            monitor.startupComponent(client);
            return f;
        });
        // The first GroupList in the monitor is the instance list.
        return find(monitor, GroupList.class, l -> true);
    }

    /** The list's row of the instance, or -1. */
    static int row(GroupList list, String instanceId) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Only ChartInfo entries are matched; any other entry in the model is passed over.
            if (list.getModel().getElementAt(i) instanceof ChartInfo info && info.getInstanceId().toString().equals(instanceId)) {
                return i;
            }
        }
        return -1;
    }

    static void select(GroupList list, String instanceId) throws Exception {
        // Retries until the instance appears, since the list may not yet show it; the row is
        // selected in the same event-thread call that found it.
        await("row of " + instanceId, () -> edt(() -> {
            int row = row(list, instanceId);
            if (row >= 0) {
                list.setSelectedIndex(row);
            }
            return row >= 0;
        }));
    }

    /**
     * Opens the instance list's popup as a right click does and clicks the item once it is enabled
     * (the list shows a chart's new state from its next poll).
     */
    static void clickPopup(GroupList list, String item) throws Exception {
        // Each try opens the popup afresh and clears the menu selection afterwards, so no popup
        // stays open between tries; it relies on the popup being first on the selected path.
        await(item + " enabled", () -> edt(() -> {
            Rectangle row = list.getCellBounds(list.getSelectedIndex(), list.getSelectedIndex());
            popupTrigger(list, row.x + 5, row.y + 5);
            Container popup = (Container) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            JMenuItem menuItem = find(popup, JMenuItem.class, m -> item.equals(m.getText()));
            boolean enabled = menuItem.isEnabled();
            if (enabled) {
                menuItem.doClick();
            }
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return enabled;
        }));
    }

    static Void popupTrigger(Component c, int x, int y) {
        // A button-3 press with the popup-trigger flag set and a click count of 1.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, true,
            MouseEvent.BUTTON3));
        return null;
    }

    /** Whether the step's box, left of its name, is drawn in the colour (over white). */
    static boolean filled(Component c, Color expected) throws Exception {
        Color fill = edt(() -> {
            // Black differs from both step colours by far more than the tolerance, so `await`
            // tries again.
            if (c.getWidth() <= 0 || c.getHeight() <= 0) {
                return Color.BLACK; // not laid out yet
            }
            BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
            c.paint(g);
            g.dispose();
            // Samples at 15% of the width and 30% of the height; a 200 by 40 component is read at
            // pixel (30, 12).
            return new Color(image.getRGB(c.getWidth() * 15 / 100, c.getHeight() * 30 / 100));
        });
        // The summed channel differences must stay under 8: (118, 255, 123) against RUNNING's
        // (121, 255, 121) gives 3 + 0 + 2 = 5 and passes.
        return Math.abs(fill.getRed() - expected.getRed()) + Math.abs(fill.getGreen() - expected.getGreen())
            + Math.abs(fill.getBlue() - expected.getBlue()) < 8;
    }

    /**
     * Column 0 holds the name and column 1 the value; a missing name gives "", so the callers'
     * equals check fails rather than throwing.
     */
    static String scopeValue(JTable table, String name) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (name.equals(table.getValueAt(row, 0))) {
                return String.valueOf(table.getValueAt(row, 1));
            }
        }
        return "";
    }

    AbstractButton showingButton(String text) {
        // Only showing buttons count, so a hidden Step button gives null.
        return find(monitor, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
    }

    boolean nothingSelected() throws Exception {
        return edt(() -> find(monitor, JLabel.class, l -> l.isShowing() && "Nothing selected".equals(l.getText()))) != null;
    }

    /** The first component of the type in the tree that passes the test, or null. */
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        // Depth-first, testing the root before its children.
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        T found = null;
        if (root instanceof Container container) {
            // The loop stops at the first match in any subtree.
            for (int i = 0; found == null && i < container.getComponentCount(); i++) {
                found = find(container.getComponent(i), type, test);
            }
        }
        return found;
    }

    // ------------------------------------------------------------------ helpers

    static <T> T edt(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        // Blocks the calling thread until the event thread runs the task, so it must not be called
        // from the event thread itself.
        EventQueue.invokeLater(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Errors such as failed assertions are rethrown as they are; any other cause is
            // rethrown as an Exception.
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw (Exception) e.getCause();
        }
    }

    /** Waits up to ten seconds for a value that is neither null nor false. */
    static <T> T await(String what, Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        for (T v = value.call(); ; v = value.call()) {
            // Any other value, Boolean.TRUE included, is returned, so callers can await a
            // component and get it back.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    static ChartStateEnum state(String id) throws Exception {
        // Null when the instance is not in the running-chart list.
        return ModuleRPCFactory.create(GatewayLauncher.MODULE_ID, SfcRpcFunctions.class).getRunningCharts().stream()
            .filter(info -> info.getInstanceId().toString().equals(id)).map(ChartInfo::getChartState).findFirst().orElse(null);
    }

    static void awaitState(String id, ChartStateEnum expected) throws Exception {
        await("chart state " + expected, () -> state(id) == expected);
    }

    static PyStringMap run(ScriptManager scripts, String code) {
        PyStringMap locals = scripts.createLocalsMap();
        // The same map serves as globals and locals, so a function defined in the code, such as
        // onPopupTrigger, finds names like "calls" set beside it.
        scripts.runCode(Py.compile_flags(code, "<test>", CompileMode.exec, new CompilerFlags()), locals, locals);
        return locals;
    }

    /** Runs the code and answers its "result" as text (null when it sets none). */
    static String script(ScriptManager scripts, String code) {
        Object result = run(scripts, code).__finditem__("result");
        // `__finditem__` gives null when "result" was never set.
        return result == null ? null : result.toString();
    }

    // ------------------------------------------------------------------ chart XML

    /** A callable chart of the elements top to bottom in column 1. */
    static String chart(String... elements) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0'?><sfc execution-mode='Callable'>");
        for (int row = 0; row < elements.length; row++) {
            // Each element goes one row lower in column 1, with a fresh random id.
            xml.append(elements[row].replace("LOCATION", "location='1 " + row + "' id='" + UUID.randomUUID() + "'"));
        }
        return xml.append("</sfc>").toString();
    }

    static String transition(String expression) {
        // The expression is not escaped; "true" and "{chart.go}" are valid XML text.
        return "<transition LOCATION>" + expression + "</transition>";
    }

    /** An action step whose onStart runs the (tab-indented) body. */
    static String action(String name, String attributes, String body) {
        // Attributes are inserted as given, such as breakpoint='true'; the body follows the first
        // tab, so each further line of it needs its own tab, as WAITING's does.
        return "<step LOCATION name='" + name + "' " + attributes + " factory-id='action-step'><start-script>"
            + "def onStart(chart, step):\n\t" + body + "</start-script></step>";
    }
}
