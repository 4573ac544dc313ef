// Stand-in for the host platform's gateway start: loads the module's gateway hook by class name,
// starts it on a projects folder and runs a script console on standard input.
package com.garvozo.ignition.launch;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContextImpl;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyStringMap;

public class GatewayLauncher {
    public static final String MODULE_ID = "com.garvozo.sfc";
    public static final String HOOK_CLASS = "com.garvozo.sfc.SfcGatewayHookImpl";

    private GatewayLauncher() {
    }

    /**
     * A running gateway on the folders, with the module's hook set up and started and its web server
     * listening on 127.0.0.1 at the port of the setting gateway.http.port (default 8088, 0 for any free
     * port; the actual port is context.getWebServer().getPort()).
     */
    public static GatewayContextImpl start(Path projectsFolder, Path dataFolder) throws ReflectiveOperationException {
        GatewayContextImpl context = new GatewayContextImpl(projectsFolder, dataFolder);
        GatewayModuleHook hook = (GatewayModuleHook) Class.forName(HOOK_CLASS).getDeclaredConstructor().newInstance();
        context.getModuleManager().register(MODULE_ID, hook);
        context.getModuleManager().startModule(MODULE_ID);
        try {
            context.setWebServer(WebServer.start(context));
        } catch (Exception e) {
            context.shutdown();
            throw new IllegalStateException(e.getMessage(), e);
        }
        ModuleRPCFactory.setGateway(context);
        return context;
    }

    /**
     * Arguments: the projects folder and, optionally, the data folder (default: "data" beside the
     * projects folder). Each line of standard input is run as Python, as in the host's script
     * console; the gateway shuts down at the end of input.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GatewayLauncher <projects folder> [data folder]");
            System.exit(2);
        }
        Path projects = Paths.get(args[0]).toAbsolutePath();
        Path data = args.length > 1 ? Paths.get(args[1]) : projects.resolveSibling("data");
        GatewayContextImpl context = start(projects, data);

        System.out.println("Gateway started. Type Python lines; end of input shuts it down.");
        console(context.getScriptManager());
        context.shutdown();
    }

    /**
     * Runs each line of standard input as Python in the script manager, printing what an
     * expression answers, until the end of input.
     */
    static void console(ScriptManager scriptManager) throws IOException {
        PyStringMap locals = scriptManager.createLocalsMap();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                scriptManager.runCode(Py.compile_flags(line, "<console>", CompileMode.single, new CompilerFlags()),
                    locals, locals);
            } catch (PyException e) {
                System.out.println(Py.formatException(e.type, e.value).trim());
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            System.out.flush();
        }
    }
}
