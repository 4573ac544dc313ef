package com.garvozo.sfc.designer;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.designer.model.DesignerContextImpl;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContextImpl;
import com.garvozo.ignition.launch.DesignerLauncher;
import com.garvozo.ignition.launch.GatewayLauncher;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

/**
 * A designer on project "test" of a gateway in the same process, joined as the host's designer
 * launcher joins them, with the chart XML the tests use.
 */
class TestDesigner implements AutoCloseable {

    static final String PROJECT = "test";

    final Path projects;
    final Path data;
    GatewayContextImpl gateway;
    DesignerContextImpl context;
    SFCDesignerHook hook;
    JFrame frame;

    TestDesigner(Path folder) {
        this.projects = folder.resolve("projects");
        this.data = folder.resolve("data");
    }

    /**
     * Writes a chart resource before the gateway starts.
     */
    TestDesigner withChart(String path, String xml) throws Exception {
        // The chart goes under the project's charts folder for the module, one folder per chart
        // path.
        Path dir = projects.resolve(PROJECT).resolve("com.garvozo.sfc").resolve("charts").resolve(path);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(ChartUIModel.RESOURCE_NAME), xml);
        return this;
    }

    TestDesigner start() throws Exception {
        // The project folder exists even when no chart was written.
        Files.createDirectories(projects.resolve(PROJECT));
        gateway = GatewayLauncher.start(projects, data);
        onEdt(() -> {
            frame = new JFrame("designer");
            context = DesignerLauncher.start(gateway, new ClientReqSession("designer", "sfc"), PROJECT, frame);
            hook = (SFCDesignerHook) context.getModule(GatewayLauncher.MODULE_ID);
            frame.setContentPane(hook.getWorkspace());
            frame.setSize(1200, 800);
            frame.setVisible(true);
            // the designer tells the workspace it is shown, as the launcher does
            hook.getWorkspace().onActivation();
            return null;
        });
        return this;
    }

    /**
     * What the licence server of the host would post once the trial is no longer expired.
     */
    TestDesigner licensed() {
        // A LicenseState of false marks the trial as no longer expired.
        gateway.getLicenseManager().post(GatewayLauncher.MODULE_ID, new LicenseState(false));
        return this;
    }

    /**
     * Runs the call on the event thread and answers its result.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait cannot be called from the event thread itself, so onEdt and await must
        // never be nested inside a call made through onEdt.
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                // Only Exceptions are carried back here. An Error such as a failed assertion
                // inside the call reaches the caller wrapped by invokeAndWait.
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Waits up to ten seconds for the condition, checked on the event thread.
     */
    static void await(String what, BooleanSupplier condition) throws Exception {
        // Worked timing: ten seconds polled every 20 ms gives about 500 checks.
        long end = System.currentTimeMillis() + 10_000;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        // start() may have failed before these fields were set.
        if (context != null) {
            onEdt(() -> {
                // The designer shuts down before the gateway it is joined to.
                context.shutdown();
                frame.dispose();
                return null;
            });
        }
        if (gateway != null) {
            gateway.shutdown();
        }
    }

    // ------------------------------------------------------------------ chart XML

    /**
     * A chart of the given mode whose elements are laid out top to bottom in column 1, each given as
     * XML with a LOCATION placeholder.
     */
    static String chart(String mode, String... elements) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0'?><sfc execution-mode='" + mode + "'>");
        for (int row = 0; row < elements.length; row++) {
            // Element i lands at (1, i) with a new random id. An empty string uses up a row and
            // adds nothing.
            xml.append(elements[row].replace("LOCATION", "location='1 " + row + "' id='" + UUID.randomUUID() + "'"));
        }
        return xml.append("</sfc>").toString();
    }

    static String begin() {
        return "<step LOCATION name='__begin' factory-id='begin-step'/>";
    }

    static String transition(String expression) {
        // The ampersand is escaped first, so the entities added after it are not escaped again.
        return "<transition LOCATION>" + expression.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            + "</transition>";
    }

    static String action(String name, String startScript) {
        // The name and script go in unescaped, so they must already be valid XML text.
        return "<step LOCATION name='" + name + "' factory-id='action-step'><start-script>" + startScript
            + "</start-script></step>";
    }

    static String end() {
        return "<step LOCATION name='End' factory-id='end-step'/>";
    }
}
