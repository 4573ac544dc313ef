/*
 * Each test writes chart XML into a temporary projects folder, starts a gateway on it through the
 * host's launcher and posts a licence state. It then drives the chart data routes, the status page
 * with its script, and the settings config page over HTTP with one cookie-keeping client. `start`
 * sets `context`, and every helper that sends a request or reads a record needs it, so it must run
 * first; the `@After` method shuts the gateway down. Chart state is never read just once after a
 * request: the await helpers poll the chart manager every 20 ms for up to ten seconds.
 */
package com.garvozo.sfc.web;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContextImpl;
import com.garvozo.ignition.launch.GatewayLauncher;
import com.garvozo.sfc.ChartInstance;
import com.garvozo.sfc.ChartManager;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.SfcGatewayHookImpl;
import com.garvozo.sfc.settings.SFCSettingsRecord;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Data routes, the settings record and config page, and the status panel, its script and the
 * overview line, over HTTP to the web server the host's launcher starts with the gateway.
 */
public class ChartStatusRoutesTest {

    /**
     * Gives each test a fresh root, which holds both the projects folder the charts are written to
     * and the gateway's data folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stays in step S1: its outgoing transition never fires. */
    static final String WAITING = chart(begin(), transition("true"), step("S1"), transition("false"), end());
    /**
     * Begin, an always-true transition and the end step, so an instance runs straight through to
     * Stopped.
     */
    static final String QUICK = chart(begin(), transition("true"), end());
    /**
     * Nothing follows S1, so the chart has no way to its end step; the first routes test expects
     * it counted among the defined charts but missing from the list.
     */
    static final String DEAD_END = chart(begin(), transition("true"), step("S1"));

    /**
     * The cookie handler carries any cookie the server sets from one request to the next, and
     * redirects are followed so each call returns the final response.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Null until `start` runs, so `stop` skips the shutdown when a test fails before a gateway
     * exists.
     */
    private GatewayContextImpl context;

    @BeforeClass
    public static void anyFreePort() {
        // Port 0 lets the web server bind any free port; `send` reads the port actually bound from
        // the context. Set once before any gateway in the class starts.
        System.setProperty("gateway.http.port", "0");
    }

    @After
    public void stop() {
        if (context != null) {
            context.shutdown();
        }
    }

    @Test
    public void routesListSteerAndDescribeCharts() throws Exception {
        // Arguments are path and XML pairs; the path "folder/waiting" becomes nested directories,
        // so the chart's path holds a slash.
        start("folder/waiting", WAITING, "quick", QUICK, "broken", DEAD_END);
        // The user name given here comes back as the instance's "startedBy".
        UUID id = manager().startChart("test", "folder/waiting", new HashMap<>(), "tester");
        awaitState(id, ChartStateEnum.Running);

        HttpResponse<String> response = send("GET", "/data/sfc/charts/status");
        assertEquals(200, response.statusCode());
        // Only the part before any ";" is compared, so a charset parameter on the header does not
        // matter.
        assertEquals("application/json", response.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        JSONObject status = new JSONObject(response.body());
        assertTrue(status.getBoolean("hasCharts"));
        // the chart that failed to compile is counted but left out of the list
        assertEquals(3, status.getInt("definedCount"));
        // Only the waiting instance is running: "quick" was never started and "broken" cannot be.
        assertEquals(1, status.getInt("runningCount"));
        JSONArray charts = status.getJSONArray("charts");
        // The list holds "folder/waiting" and "quick"; the broken chart is the third of the
        // defined count.
        assertEquals(2, charts.length());
        JSONObject waiting = find(charts, "path", "folder/waiting");
        assertEquals("test", waiting.getString("project"));
        assertEquals("Callable", waiting.getString("executionMode"));
        assertEquals(1, waiting.getInt("count"));
        assertEquals(0, find(charts, "path", "quick").getInt("count"));

        // `detail` checks the route echoes the path and returns the first instance of the chart.
        JSONObject instance = detail("folder/waiting");
        assertEquals(id.toString(), instance.getString("uuid"));
        assertEquals("Running", instance.getString("chartState"));
        assertEquals("tester", instance.getString("startedBy"));
        // Started from Java rather than from another chart, so the parent is an empty string.
        assertEquals("", instance.getString("parent"));
        assertEquals(List.of("S1"), instance.getJSONArray("steps").toList());
        // While Running the instance can be paused but not resumed; after the pause below the
        // resume flag turns true.
        assertTrue(instance.getBoolean("canPause"));
        assertFalse(instance.getBoolean("canResume"));

        // Each route answering success is followed by a poll for the new state, since the state is
        // not checked in the same step as the response.
        assertSuccess(send("POST", "/data/sfc/charts/" + id + "/pause"));
        awaitState(id, ChartStateEnum.Paused);
        assertTrue(detail("folder/waiting").getBoolean("canResume"));
        assertSuccess(send("POST", "/data/sfc/charts/" + id + "/resume"));
        awaitState(id, ChartStateEnum.Running);
        // DELETE on an instance cancels it, as the Canceled state awaited next shows.
        assertSuccess(send("DELETE", "/data/sfc/charts/" + id));
        awaitState(id, ChartStateEnum.Canceled);
    }

    @Test
    public void routesAnswerUnknownChartsAndInstances() throws Exception {
        start("quick", QUICK);
        // a malformed id fails in the route before the manager is asked
        HttpResponse<String> malformed = send("DELETE", "/data/sfc/charts/nope");
        // The UUID parse failure comes back as a 500 whose body carries the exception message.
        assertEquals(500, malformed.statusCode());
        assertTrue(malformed.body(), malformed.body().contains("Invalid UUID string: nope"));
        assertEquals(500, send("POST", "/data/sfc/charts/nope/pause").statusCode());
        // an id of no instance is ignored by the manager, and the route still answers success
        assertSuccess(send("POST", "/data/sfc/charts/" + UUID.randomUUID() + "/resume"));
        // a chart with no instances (or no chart at all) has an empty list of instances
        HttpResponse<String> none = send("GET", "/data/sfc/charts/test/" + encode("no/such chart"));
        // The path was sent form-encoded, the slash as %2F and the space as +, and the route
        // answers it decoded.
        assertEquals(200, none.statusCode());
        JSONObject json = new JSONObject(none.body());
        assertEquals("no/such chart", json.getString("path"));
        assertEquals(0, json.getJSONArray("instances").length());
    }

    @Test
    public void statusPageHoldsTheChartPanelAndItsScript() throws Exception {
        start("waiting", WAITING);
        manager().startChart("test", "waiting", new HashMap<>(), "tester");

        HttpResponse<String> response = send("GET", "/web/status");
        String page = response.body();
        assertTrue(page, page.contains("<h2>SFC Charts</h2>"));
        // (?s) lets "." match line breaks, so the div may sit anywhere in the multi-line page and
        // carry other attributes on either side of its id.
        assertTrue(page, page.matches("(?s).*<div[^>]* id=\"chartstatus\"[^>]*>.*"));
        // a browser runs the script only with the nonce of the page's content security policy
        Matcher nonce = Pattern.compile("'nonce-([^']+)'").matcher(
            response.headers().firstValue("Content-Security-Policy").orElse("'nonce-'"));
        // The fallback header value "'nonce-'" has no characters after the dash, so a missing
        // header fails this find instead of throwing later.
        assertTrue(nonce.find());
        // The script tag must carry the very nonce from the header.
        assertTrue(page, page.contains("<script src=\"/res/sfc/js/sfcchartstatus.js\" nonce=\"" + nonce.group(1) + "\">"));
        // The overview line links to a tab of its own, whose page is fetched next and must load
        // the same script.
        Matcher overview = Pattern.compile("<a href=\"([^\"]+)\"><span>SFCs</span></a>: <span>1 running</span>").matcher(page);
        assertTrue(page, overview.find());
        String tab = send("GET", overview.group(1)).body();
        assertTrue(tab, tab.contains("<script src=\"/res/sfc/js/sfcchartstatus.js\""));

        HttpResponse<String> script = send("GET", "/res/sfc/js/sfcchartstatus.js");
        assertEquals(200, script.statusCode());
        assertTrue(script.headers().firstValue("Content-Type").orElse("").contains("javascript"));
        // The served body must equal the classpath resource under mounted/js, both read as UTF-8
        // text.
        try (InputStream in = SfcGatewayHookImpl.class.getClassLoader().getResourceAsStream("mounted/js/sfcchartstatus.js")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), script.body());
        }
        assertTrue(script.body().contains("/data/sfc/charts/status"));
    }

    @Test
    public void configPageSavesTheSettingsThatTheRecorderFollows() throws Exception {
        start("quick", QUICK);
        UUID before = manager().startChart("test", "quick", new HashMap<>(), "tester");
        // QUICK runs straight to Stopped, so the instance is finished before its recordings are
        // counted.
        awaitState(before, ChartStateEnum.Stopped);
        // No recordings while the settings still have recording off.
        assertEquals(0, recordings(before));

        HttpResponse<String> page = send("GET", "/web/config/sfc.sfc");
        assertEquals(200, page.statusCode());
        assertTrue(page.body(), page.body().contains("<h1>SFC Settings</h1>"));
        assertTrue(page.body(), page.body().contains("Chart recording enabled"));

        // Values go in the record's field order: recording enabled, maximum recordings per chart,
        // then the age amount and its unit, which are stored together as one age in milliseconds.
        HttpResponse<String> saved = submit(page, "true", "3", "2", "HOUR");
        assertTrue(saved.body(), saved.body().contains("Saved."));
        // The settings are a single record with id 0.
        SFCSettingsRecord record = context.getPersistenceInterface().find(SFCSettingsRecord.META, 0L);
        assertTrue(record.isRecordingEnabled());
        assertEquals(3, record.getMaxRecordingsPerChart());
        assertEquals(TimeUnits.toMillis(2.0, TimeUnits.HOUR), (long) record.getMaxAgeMS());
        // the chart manager's record listener turned the recorder on
        UUID after = manager().startChart("test", "quick", new HashMap<>(), "tester");
        awaitState(after, ChartStateEnum.Stopped);
        // The same chart run after the save leaves one recording, so the new settings reached the
        // recorder without a restart.
        assertEquals(1, recordings(after));

        // a value that is not a number is refused and nothing is stored
        String refused = submit(saved, "false", "many", "2", "HOUR").body();
        // The page escapes the quotes around the refused value as &#039;.
        assertTrue(refused, refused.contains("Cannot coerce &#039;many&#039;"));
        // Recording is still on from the earlier save, so the refused form's "false" was not
        // stored either.
        assertTrue(context.getPersistenceInterface().find(SFCSettingsRecord.META, 0L).isRecordingEnabled());
    }

    // ------------------------------------------------------------------ helpers

    private void start(String... pathsAndXml) throws Exception {
        // Charts live under project "test", the module's charts folder, then the chart path, each
        // as one resource file.
        Path projects = folder.getRoot().toPath().resolve("projects");
        // Steps over path and XML pairs, so the arguments must come in pairs.
        for (int i = 0; i < pathsAndXml.length; i += 2) {
            Path dir = projects.resolve("test/com.garvozo.sfc/charts").resolve(pathsAndXml[i]);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(ChartUIModel.RESOURCE_NAME), pathsAndXml[i + 1]);
        }
        context = GatewayLauncher.start(projects, folder.getRoot().toPath().resolve("data"));
        // Posts the licence state TestGateway.licensed also posts, before any test talks to the
        // gateway.
        context.getLicenseManager().post(GatewayLauncher.MODULE_ID, new LicenseState(false));
    }

    private static ChartManager manager() {
        return SfcGatewayHookImpl.get().getChartManager();
    }

    private int recordings(UUID instanceId) {
        // Builds the RPC handler directly, with null in its second argument and project "test",
        // and counts the recordings filtered by instance id alone.
        return new SfcGatewayHookImpl.SfcRpcHandler(manager(), null, "test")
            .browseRecordings(null, null, null, instanceId.toString()).size();
    }

    private HttpResponse<String> send(String method, String path) throws Exception {
        // The URL uses the port the web server actually bound; every method, POST and DELETE
        // included, is sent with no body.
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + context.getWebServer().getPort() + path))
            .method(method, HttpRequest.BodyPublishers.noBody()).build());
    }

    private HttpResponse<String> send(HttpRequest request) throws Exception {
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private JSONObject detail(String chartPath) throws Exception {
        HttpResponse<String> response = send("GET", "/data/sfc/charts/test/" + encode(chartPath));
        assertEquals(200, response.statusCode());
        JSONObject json = new JSONObject(response.body());
        assertEquals(chartPath, json.getString("path"));
        // Throws from the JSON library when the chart has no instance, so callers need one
        // running.
        return json.getJSONArray("instances").getJSONObject(0);
    }

    /** Posts the config page's form with the fields' texts in the record's field order. */
    private HttpResponse<String> submit(HttpResponse<String> page, String... values) throws Exception {
        // Takes the action of the first form on the page.
        Matcher action = Pattern.compile("<form[^>]* action=\"([^\"]+)\"").matcher(page.body());
        assertTrue(page.body(), action.find());
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Names are "fields:<index>:value", form-encoded; for values "true" and "3" the body
            // is fields%3A0%3Avalue=true&fields%3A1%3Avalue=3.
            form.append(i == 0 ? "" : "&").append(encode("fields:" + i + ":value")).append('=').append(encode(values[i]));
        }
        // The action is taken from HTML, so "&amp;" is turned back into "&", and it is resolved
        // against the page's URI so a relative action works.
        return send(HttpRequest.newBuilder(page.uri().resolve(action.group(1).replace("&amp;", "&")))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build());
    }

    private static void assertSuccess(HttpResponse<String> response) {
        assertEquals(response.body(), 200, response.statusCode());
        // `getString` throws unless "success" is a JSON string, so the route must answer it as the
        // text "true".
        assertEquals("true", new JSONObject(response.body()).getString("success"));
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            // `optString` gives "" for a missing key, so objects without it are passed over rather
            // than failing.
            if (value.equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError("No " + key + " " + value + " in " + array);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void awaitState(UUID id, ChartStateEnum state) throws InterruptedException {
        await("state " + state, () -> {
            ChartInstance instance = manager().getChart(id);
            // An instance the manager no longer returns counts as not yet in the state.
            return instance != null && instance.getChartState() == state;
        });
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is tested at least once before any timeout, and a timeout raises an
        // AssertionError naming what was awaited.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // ------------------------------------------------------------------ chart XML

    private static String chart(String... elements) {
        // The execution mode is always Callable, which the first routes test reads back from the
        // list.
        StringBuilder xml = new StringBuilder("<?xml version='1.0'?><sfc execution-mode='Callable'>");
        for (int row = 0; row < elements.length; row++) {
            // The row index becomes the second location number, so elements stack down column 1,
            // each with a fresh random id.
            xml.append(elements[row].replace("LOCATION", "location='1 " + row + "' id='" + UUID.randomUUID() + "'"));
        }
        return xml.append("</sfc>").toString();
    }

    private static String begin() {
        return "<step LOCATION name='__begin' factory-id='begin-step'/>";
    }

    private static String transition(String expression) {
        // The expression goes in unescaped, so it must already be valid XML text; "true" and
        // "false" are.
        return "<transition LOCATION>" + expression + "</transition>";
    }

    private static String step(String name) {
        // An action step with no scripts, so it does nothing but wait for its outgoing transition.
        return "<step LOCATION name='" + name + "' factory-id='action-step'/>";
    }

    private static String end() {
        return "<step LOCATION name='End' factory-id='end-step'/>";
    }
}
