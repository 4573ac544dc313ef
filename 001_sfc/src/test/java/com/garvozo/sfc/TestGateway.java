package com.garvozo.sfc;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContextImpl;
import com.garvozo.ignition.launch.GatewayLauncher;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/**
 * A gateway started by the host's launcher on a projects folder of chart resources written by the
 * test, with the chart XML the tests use.
 */
class TestGateway implements AutoCloseable {

    static final String PROJECT = "test";

    final Path projects;
    final Path data;
    GatewayContextImpl context;

    TestGateway(Path folder) {
        this.projects = folder.resolve("projects");
        this.data = folder.resolve("data");
    }

    /**
     * Writes a chart resource before the gateway starts.
     */
    TestGateway withChart(String path, String xml) throws Exception {
        // A path with slashes becomes nested folders under test/com.garvozo.sfc/charts:
        // "folder/waiting" ends in .../charts/folder/waiting/ followed by the resource file.
        Path dir = projects.resolve(PROJECT).resolve("com.garvozo.sfc").resolve("charts").resolve(path);
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(ChartUIModel.RESOURCE_NAME), xml);
        return this;
    }

    TestGateway start() throws Exception {
        // Chart resources written by withChart must exist by now, since the gateway reads the
        // projects folder it is given here.
        context = GatewayLauncher.start(projects, data);
        return this;
    }

    /**
     * What the licence server of the host would post once the trial is no longer expired.
     */
    TestGateway licensed() {
        // Posted under the module's id. The value sent is the same one ChartStatusRoutesTest and
        // SfcClientTest post after start.
        context.getLicenseManager().post(GatewayLauncher.MODULE_ID, new LicenseState(false));
        return this;
    }

    ChartManager chartManager() {
        return SfcGatewayHookImpl.get().getChartManager();
    }

    /**
     * Writes a chart resource into the running gateway's project, as a designer save does.
     */
    void saveChart(String path, String xml) throws Exception {
        context.getProjectManager().createOrModify(PROJECT, new ResourcePath(ChartUIModel.RESOURCE_TYPE, path),
            Map.of(ChartUIModel.RESOURCE_NAME, xml.getBytes(StandardCharsets.UTF_8)));
    }

    void deleteChart(String path) throws Exception {
        context.getProjectManager().delete(PROJECT, new ResourcePath(ChartUIModel.RESOURCE_TYPE, path));
    }

    /**
     * Runs a gateway script and answers the value it leaves in "result".
     */
    PyObject script(String code) {
        ScriptManager scriptManager = context.getScriptManager();
        PyStringMap locals = scriptManager.createLocalsMap();
        // One map serves as both globals and locals, so a top-level "result = ..." lands in the
        // map read below.
        scriptManager.runCode(Py.compile_flags(code, "<test>", CompileMode.exec, new CompilerFlags()), locals, locals);
        // Null when the script never assigns result.
        return locals.__finditem__("result");
    }

    /**
     * Waits up to ten seconds for the condition.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    ChartStateEnum state(UUID instanceId) {
        ChartInstance instance = chartManager().getChart(instanceId);
        // Null once the manager no longer knows the instance, so a removed instance never matches
        // a non-null state.
        return instance == null ? null : instance.getChartState();
    }

    void awaitState(UUID instanceId, ChartStateEnum state) throws InterruptedException {
        // The message is built once, before waiting, so "is" shows the state at the start of the
        // wait, not at the timeout.
        await("chart state " + state + " (is " + state(instanceId) + ")", () -> state(instanceId) == state);
    }

    @Override
    public void close() {
        // Null when start was never called or failed.
        if (context != null) {
            context.shutdown();
        }
    }

    // ------------------------------------------------------------------ chart XML

    /**
     * A chart of the given mode whose elements are laid out top to bottom in column 1, each given as
     * XML with a LOCATION placeholder.
     */
    static String chart(String mode, String chartScripts, String... elements) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0'?><sfc execution-mode='" + mode + "'>" + chartScripts);
        for (int row = 0; row < elements.length; row++) {
            // Each element gets its index as row in column 1 and a fresh random id. The third
            // element becomes location='1 2'.
            xml.append(elements[row].replace("LOCATION", "location='1 " + row + "' id='" + UUID.randomUUID() + "'"));
        }
        return xml.append("</sfc>").toString();
    }

    static String begin() {
        return "<step LOCATION name='__begin' factory-id='begin-step'/>";
    }

    static String transition(String expression) {
        // The expression sits in element text, so "{chart.x} > 5" is written as "{chart.x} &gt;
        // 5".
        return "<transition LOCATION>" + escape(expression) + "</transition>";
    }

    static String action(String name, String startScript) {
        return step(name, "action-step", script("start-script", startScript));
    }

    /**
     * A step of any type, with the XML its delegate reads inside it.
     */
    static String step(String name, String factoryId, String inner) {
        return "<step LOCATION name='" + name + "' factory-id='" + factoryId + "'>" + inner + "</step>";
    }

    static String end() {
        return "<step LOCATION name='End' factory-id='end-step'/>";
    }

    static String script(String tag, String text) {
        return "<" + tag + ">" + escape(text) + "</" + tag + ">";
    }

    static String escape(String s) {
        // The ampersand goes first so the entities added after it are not escaped again. Quotes
        // are left alone, so this fits element text, not attribute values.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
