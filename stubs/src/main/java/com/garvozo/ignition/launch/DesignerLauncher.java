// Stand-in for the host platform's designer start: a gateway in the same process, the designer hook loaded by class name and started, and the designer window.
package com.garvozo.ignition.launch;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContextImpl;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.ProjectBrowserRoot;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContextImpl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The designer's window: the project browser on the left; the workspace of the selected node with its
 * dockable frames beside it; File > New (the modules' merges) and Save; Edit > Undo, Redo (the
 * UndoManager's selected context) and Cut, Copy, Paste, Delete (the active workspace's edit handler).
 */
public class DesignerLauncher {
    public static final String HOOK_CLASS = "com.garvozo.sfc.designer.SFCDesignerHook";

    private final DesignerContextImpl context;
    private final JPanel workspaceHolder = new JPanel(new GridLayout(1, 1));
    private ResourceWorkspace active;

    private DesignerLauncher(DesignerContextImpl context) {
        this.context = context;
    }

    /**
     * A designer on the project of the gateway in this JVM, its RPC session the given one; the module's
     * designer hook is registered and started. On the event thread.
     */
    public static DesignerContextImpl start(GatewayContextImpl gateway, ClientReqSession session, String project,
                                            JFrame frame) throws Exception {
        ModuleRPCFactory.setClientSession(session, project);
        DesignerContextImpl context = new DesignerContextImpl(gateway, project);
        context.setFrame(frame);
        context.addModule(GatewayLauncher.MODULE_ID,
            (AbstractDesignerModuleHook) Class.forName(HOOK_CLASS).getDeclaredConstructor().newInstance());
        context.startModule(GatewayLauncher.MODULE_ID);
        return context;
    }

    /** Fills the frame: project browser, workspace with its frames, menu bar. */
    private void layOut(JFrame frame) {
        ProjectBrowserRoot root = (ProjectBrowserRoot) context.getProjectBrowserRoot();
        JTree tree = root.createTree();
        tree.addTreeSelectionListener(e -> {
            if (e.getNewLeadSelectionPath() != null) {
                AbstractNavTreeNode node = (AbstractNavTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
                String key = node.getWorkspaceName();
                if (key != null && context.getResourceWorkspace(key) != null) {
                    show(context.getResourceWorkspace(key));
                }
            }
        });
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), workspaceHolder);
        main.setDividerLocation(150);
        frame.setContentPane(main);

        JMenuBar bar = new JMenuBar();
        JMenu file = menu(bar, "file", "File");
        JMenu edit = menu(bar, "edit", "Edit");
        context.mergeModuleMenus(bar);
        item(file, "Save", KeyEvent.VK_S, e -> save());
        item(edit, "Undo", KeyEvent.VK_Z, e -> UndoManager.getInstance().undo());
        item(edit, "Redo", KeyEvent.VK_Y, e -> UndoManager.getInstance().redo());
        edit.addSeparator();
        item(edit, "Cut", KeyEvent.VK_X, e -> edit(h -> h.canCut(), h -> setClipboard(h.doCut())));
        item(edit, "Copy", KeyEvent.VK_C, e -> edit(h -> h.canCopy(), h -> setClipboard(h.doCopy())));
        item(edit, "Paste", KeyEvent.VK_V,
            e -> edit(h -> h.canPaste(clipboard()), h -> h.doPaste(clipboard().getContents(null))));
        item(edit, "Delete", 0, e -> edit(h -> h.canDelete(), EditActionHandler::doDelete));
        frame.setJMenuBar(bar);

        if (root.getChildCount() > 0) {
            AbstractNavTreeNode first = (AbstractNavTreeNode) root.getChildAt(0);
            tree.expandPath(first.getTreePath());
            first.select();
        }
    }

    private static JMenu menu(JMenuBar bar, String name, String text) {
        JMenu m = new JMenu(text);
        m.setName(name);
        bar.add(m);
        return m;
    }

    private static void item(JMenu menu, String text, int key, Consumer<ActionEvent> work) {
        AbstractAction a = new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    work.accept(e);
                } catch (RuntimeException ex) {
                    ErrorUtil.showError(ex);
                }
            }
        };
        if (key != 0) {
            a.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, KeyEvent.CTRL_DOWN_MASK));
        }
        menu.add(a);
    }

    /** Shows the workspace with its frames beside it; the one shown before is deactivated. */
    private void show(ResourceWorkspace ws) {
        if (ws == active) {
            return;
        }
        if (active != null) {
            active.onDeactivation();
        }
        active = ws;
        JPanel frames = new JPanel(new GridLayout(0, 1));
        for (ResourceWorkspaceFrame f : ws.getFrames()) {
            if (f instanceof Component c) {
                c.setVisible(f.isInitiallyVisible());
                frames.add(c);
            }
        }
        JComponent center = ws.getWorkspace();
        workspaceHolder.removeAll();
        if (frames.getComponentCount() > 0) {
            // the frames are as wide as an element editor's fields and buttons need; their minimum
            // does not hold the divider, so it can be dragged to give the workspace more room
            frames.setMinimumSize(new Dimension());
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, center, frames);
            split.setResizeWeight(1);
            workspaceHolder.add(split);
            EventQueue.invokeLater(() -> split.setDividerLocation(split.getWidth() - 400));
        } else {
            workspaceHolder.add(center);
        }
        workspaceHolder.revalidate();
        workspaceHolder.repaint();
        EventQueue.invokeLater(ws::onActivation);
    }

    private void edit(java.util.function.Predicate<EditActionHandler> can, Consumer<EditActionHandler> work) {
        EditActionHandler h = active == null ? null : active.getEditActionHandler();
        if (h != null && can.test(h)) {
            work.accept(h);
        }
    }

    private static Clipboard clipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    private static void setClipboard(Transferable t) {
        if (t != null) {
            clipboard().setContents(t, null);
        }
    }

    /** File > Save: the modules commit their open editors, then the project is written to the gateway. */
    private void save() {
        try {
            SaveContext save = context.saveProject();
            if (save.isAborted()) {
                ErrorUtil.showError("The project was not saved.", save.getAbortCause());
            }
        } catch (Exception e) {
            ErrorUtil.showError("The project was not saved.", e);
        }
    }

    /**
     * Arguments: the projects folder, the designer's project and, optionally, the gateway's data folder
     * (default: "data" beside the projects folder). The designer's user is "admin" with the sfc
     * permission. Closing the window shuts the designer and the gateway down.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DesignerLauncher <projects folder> <project> [data folder]");
            System.exit(2);
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("The designer needs a display (e.g. run it under xvfb-run).");
            System.exit(2);
        }
        Path projects = Paths.get(args[0]).toAbsolutePath();
        Path data = args.length > 2 ? Paths.get(args[2]) : projects.resolveSibling("data");
        GatewayContextImpl gateway = GatewayLauncher.start(projects, data);
        EventQueue.invokeAndWait(() -> {
            JFrame frame = new JFrame("SFC designer - project " + args[1]);
            try {
                DesignerContextImpl context = start(gateway, new ClientReqSession("admin", "sfc"), args[1], frame);
                new DesignerLauncher(context).layOut(frame);
                frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        context.shutdown();
                        frame.dispose();
                        new Thread(() -> {
                            gateway.shutdown();
                            System.exit(0);
                        }, "designer-stop").start();
                    }
                });
            } catch (Exception e) {
                gateway.shutdown();
                throw new IllegalStateException("The designer did not start", e);
            }
            frame.setSize(1280, 800);
            frame.setLocationByPlatform(true);
            frame.setVisible(true);
        });
    }
}
