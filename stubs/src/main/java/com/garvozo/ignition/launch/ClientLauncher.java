// Stand-in for the host platform's client start: a gateway in the same process, the module's client hook
// loaded by class name and started, a window holding the module's SFC monitor component, and a script console.
package com.garvozo.ignition.launch;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.model.ClientContextImpl;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContextImpl;
import com.garvozo.vision.api.client.AbstractClientModuleHook;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class ClientLauncher {
    public static final String HOOK_CLASS = "com.garvozo.sfc.client.SFCClientHook";
    public static final String MONITOR_CLASS = "com.garvozo.sfc.client.vision.SFCMonitoringPanel";

    private ClientLauncher() {
    }

    /**
     * A client of the gateway in this JVM: its RPC session is the given one in the project, and the
     * module's client hook is registered, started and has added its script modules.
     */
    public static ClientContextImpl start(GatewayContextImpl gateway, ClientReqSession session, String project)
        throws Exception {
        ModuleRPCFactory.setClientSession(session, project);
        ClientContextImpl context = new ClientContextImpl();
        AbstractClientModuleHook hook =
            (AbstractClientModuleHook) Class.forName(HOOK_CLASS).getDeclaredConstructor().newInstance();
        context.addModule(GatewayLauncher.MODULE_ID, hook);
        hook.startup(context, gateway.getLicenseManager().getLicenseState(GatewayLauncher.MODULE_ID));
        hook.initializeScriptManager(context.getScriptManager());
        return context;
    }

    /** A new SFC monitor component (not yet started). */
    public static AbstractVisionPanel createMonitor() throws ReflectiveOperationException {
        return (AbstractVisionPanel) Class.forName(MONITOR_CLASS).getDeclaredConstructor().newInstance();
    }

    /**
     * Arguments: the projects folder, the client's project and, optionally, the gateway's data folder
     * (default: "data" beside the projects folder). The client's user is "admin" with the sfc
     * permission. Each line of standard input is run as Python in the client's script manager; end of
     * input or closing the window shuts the client and the gateway down.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ClientLauncher <projects folder> <project> [data folder]");
            System.exit(2);
        }
        Path projects = Paths.get(args[0]).toAbsolutePath();
        Path data = args.length > 2 ? Paths.get(args[2]) : projects.resolveSibling("data");
        GatewayContextImpl gateway = GatewayLauncher.start(projects, data);
        ClientContextImpl client = start(gateway, new ClientReqSession("admin", "sfc"), args[1]);

        AtomicBoolean stopped = new AtomicBoolean();
        AbstractVisionPanel monitor = createMonitor();
        JFrame[] frame = new JFrame[1];
        Runnable stop = () -> {
            if (stopped.compareAndSet(false, true)) {
                try {
                    EventQueue.invokeAndWait(() -> {
                        monitor.shutdownComponent();
                        if (frame[0] != null) {
                            frame[0].dispose();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ((AbstractClientModuleHook) client.getModule(GatewayLauncher.MODULE_ID)).shutdown();
                client.shutdown();
                gateway.shutdown();
                System.exit(0);
            }
        };
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("No display: the client runs without its window.");
        } else {
            EventQueue.invokeAndWait(() -> {
                frame[0] = new JFrame("SFC client - project " + args[1]);
                frame[0].setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame[0].addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        new Thread(stop, "client-stop").start();
                    }
                });
                frame[0].add(monitor);
                frame[0].setSize(1000, 700);
                frame[0].setLocationByPlatform(true);
                frame[0].setVisible(true);
                monitor.startupComponent(client);
            });
        }

        System.out.println("Client started. Type Python lines; end of input or closing the window shuts it down.");
        GatewayLauncher.console(client.getScriptManager());
        stop.run();
    }
}
