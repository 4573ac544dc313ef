/*
 * Drives a test designer end to end through its hook, workspace, project browser popup menus and
 * the dialogs they open, then checks the chart XML in the designer's project, on disk and in the
 * gateway's compiled definitions. Each test calls start for a designer on the temporary folder,
 * which sets the shared designer field. Swing work runs on the event dispatch thread through onEdt
 * and edt, and the test thread polls with await. A click that opens a modal dialog goes through
 * clickLater, so the test thread can then find that dialog with dialog and answer it with fill,
 * message or choose. close disposes the tree window and the designer after each test.
 */
package com.garvozo.sfc.designer;

import static com.garvozo.sfc.designer.TestDesigner.action;
import static com.garvozo.sfc.designer.TestDesigner.await;
import static com.garvozo.sfc.designer.TestDesigner.begin;
import static com.garvozo.sfc.designer.TestDesigner.chart;
import static com.garvozo.sfc.designer.TestDesigner.end;
import static com.garvozo.sfc.designer.TestDesigner.onEdt;
import static com.garvozo.sfc.designer.TestDesigner.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.ProjectBrowserRoot;
import com.garvozo.sfc.SfcGatewayHookImpl;
import com.garvozo.sfc.definitions.ChartDefinition;
import com.garvozo.sfc.designer.tree.SfcFolderNode;
import com.garvozo.sfc.designer.tree.SfcNode;
import com.garvozo.sfc.designer.workspace.ElementEditorFrame;
import com.garvozo.sfc.designer.workspace.SfcWorkspace;
import com.garvozo.sfc.designer.workspace.editors.ActionStepEditor;
import com.garvozo.sfc.designer.workspace.editors.AssertionStepEditor;
import com.garvozo.sfc.designer.workspace.editors.BeginStepEditor;
import com.garvozo.sfc.designer.workspace.editors.EnclosingStepEditor;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.google.common.collect.Iterables;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The designer hook, the project tree and saving charts into the project: driven through the hook,
 * the workspace, the project browser's popup menus and the dialogs they open.
 */
public class SFCDesignerHookTest {
    /**
     * Gives each test a fresh root folder, used for the designer's files and for the export and
     * import files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The New Chart dialog is recognised by its title alone.
     */
    private static final Predicate<JDialog> NEW_CHART = d -> d.getTitle().equals("New Chart");
    /**
     * Input and message dialogs are recognised by holding a JOptionPane anywhere in their
     * component tree.
     */
    private static final Predicate<JDialog> OPTION_PANE = d -> find(d, JOptionPane.class, p -> true) != null;

    /**
     * Set by start; it stays null when a test fails before start, which close checks.
     */
    private TestDesigner designer;
    /**
     * Set only by tree, so tests that never show the project browser have nothing to dispose here.
     */
    private JFrame treeFrame;

    /**
     * Disposes the tree window on the event dispatch thread before closing the designer.
     */
    @After
    public void close() throws Exception {
        if (treeFrame != null) {
            edt(treeFrame::dispose);
        }
        if (designer != null) {
            designer.close();
        }
    }

    /** A designer on charts of begin, action step A and end. */
    private SfcWorkspace start(String... charts) throws Exception {
        // The designer's folder is the test's temporary root, so exports and imports in the same
        // root sit beside it.
        designer = new TestDesigner(tmp.getRoot().toPath());
        for (String c : charts) {
            // Every chart gets the same content, so step(ws, "A") and editStepA find step A in any
            // chart a test starts with.
            designer.withChart(c, chart("Callable", begin(), transition("true"), action("A", "x = 1"),
                transition("true"), end()));
        }
        // Charts must be added before start; the hook's workspace is returned for the test to
        // drive.
        return designer.start().hook.getWorkspace();
    }

    /** What the hook registers with the designer, and the commit of open editors on save. */
    @Test
    public void hookRegistersWithTheDesignerAndCommitsOpenChartsOnSave() throws Exception {
        SfcWorkspace ws = start("c");
        // The checks run inside onEdt, and only the File > New > New Chart item comes back, so it
        // can be clicked from the test thread.
        JMenuItem newChart = onEdt(() -> {
            assertSame(ws, designer.context.getResourceWorkspace(SfcWorkspace.KEY));
            // Each of the four step types must map to its editor factory; the end step has none,
            // as the next check shows.
            Map.of("begin-step", BeginStepEditor.BeginStepFactory.class,
                "action-step", ActionStepEditor.ActionStepFactory.class,
                "assertion-step", AssertionStepEditor.AssertionStepFactory.class,
                "enclosing-step", EnclosingStepEditor.EnclosingStepFactory.class)
                .forEach((id, type) -> assertTrue(id, type.isInstance(designer.hook.getConfigFactory(id))));
            assertNull(designer.hook.getConfigFactory("end-step"));
            Map<String, String> keys = designer.context.getPermissionKeys();
            assertEquals(Map.of("sfc", "sfc.ClientPermissions.sfc"), keys);
            // The key must resolve through the bundle to real text rather than come back as a key
            // starting with "sfc.".
            assertFalse(BundleUtil.i18n(keys.get("sfc")).startsWith("sfc."));

            // The SFC folder is the first child of the project browser root, with chart "c" as its
            // first child.
            SfcFolderNode root = (SfcFolderNode) designer.context.getProjectBrowserRoot().getChildAt(0);
            assertEquals("SFCs", root.getText());
            assertEquals(SfcWorkspace.KEY, root.getWorkspaceName());
            assertEquals("c", ((SfcNode) root.getChildAt(0)).getName());

            JMenuBar bar = new JMenuBar();
            designer.context.mergeModuleMenus(bar);
            // Expects the module's menu first in the merged bar, with the New submenu as its first
            // entry.
            JMenu fileNew = (JMenu) bar.getMenu(0).getMenuComponent(0);
            assertEquals("File > New", bar.getMenu(0).getText() + " > " + fileNew.getText());
            return (JMenuItem) fileNew.getMenuComponent(0);
        });
        assertEquals("New Chart", newChart.getText());
        // New Chart opens a modal dialog, so the click is queued and fill then finds and answers
        // that dialog.
        clickLater(newChart);
        fill(NEW_CHART, "fresh", "OK");
        // Waits until the new chart is open and its XML, containing "<sfc", is in the project.
        await("new chart open", () -> ws.isOpen(path("fresh")) && project("fresh").contains("<sfc"));

        // a note typed into the open step editor, not committed yet, is part of the save
        ElementEditorFrame frame = editStepA(ws, "c");
        // Types into the first text area of step A's editor without committing it; the check that
        // follows passes only if saveProject commits open editors.
        edt(() -> find(frame.getContentPane(), JTextArea.class, t -> true).setText("noted"));
        onEdt(designer.context::saveProject);
        // saved reads the file on disk, not the in-memory project resource.
        assertTrue(saved("c").contains("noted"));
        assertTrue(saved("fresh").contains("<sfc"));
    }

    /** The project tree's new folder and chart, rename, copy/paste, delete, export and import. */
    @Test
    public void projectTreeManagesCharts() throws Exception {
        SfcWorkspace ws = start("a");
        // Shows the browser in a window so that popup can place a right click on a node.
        SfcFolderNode root = tree();
        // An empty folder path makes popup use the SFC root itself.
        clickLater(popup(root, "").get("New Folder"));
        fill(OPTION_PANE, "f", "OK");
        await("folder f", () -> node(root, "f") instanceof SfcFolderNode);

        clickLater(popup(root, "").get("New Chart"));
        fill(NEW_CHART, "b", "OK");
        // A new chart must be both opened and selected in the tree.
        await("chart b open and selected", () -> ws.isOpen(path("b"))
            && node(root, "b").getTreePath().equals(jtree().getSelectionPath()));

        clickLater(popup(root, "b").get("Rename"));
        fill(OPTION_PANE, "c", "OK");
        // Rename moves the data: the old path has no resource, and the new one holds the chart
        // XML.
        await("b renamed to c", () -> project("b").isEmpty() && node(root, "c") != null
            && project("c").contains("<sfc"));

        // Copy and Paste open no dialog, so click runs them at once on the event dispatch thread.
        click(popup(root, "a").get("Copy"));
        click(popup(root, "f").get("Paste"));
        // The pasted chart lands at "f/a", with XML equal to the original.
        await("a pasted into f", () -> project("f/a").equals(project("a")));

        click(popup(root, "c").get("Delete"));
        await("c deleted", () -> project("c").isEmpty() && node(root, "c") == null);

        clickLater(popup(root, "a").get("Export"));
        // The chooser is given "out" with no extension, and the export is expected at "out.xml"
        // with the same XML as chart a.
        choose(tmp.getRoot().toPath().resolve("out"));
        Path xml = tmp.getRoot().toPath().resolve("out.xml");
        await("exported with .xml added", () -> read(xml).equals(project("a")));

        clickLater(popup(root, "").get("Import"));
        choose(xml);
        // Import asks for a name; "a2" must then hold step A from the exported file.
        fill(OPTION_PANE, "a2", "OK");
        await("imported as a2", () -> project("a2").contains("name=\"A\""));
    }

    /** The project tree's error paths: a taken name for a new or renamed chart, and a broken file to import. */
    @Test
    public void projectTreeRefusesTakenNamesAndBrokenImports() throws Exception {
        start("a", "b");
        SfcFolderNode root = tree();
        // Snapshot of a's XML, used later to prove that neither the rename nor the import
        // overwrote it.
        String before = onEdt(() -> project("a"));
        clickLater(popup(root, "").get("New Chart"));
        // A taken name keeps the dialog open with an error label instead of creating the chart.
        JDialog create = fill(NEW_CHART, "a", "OK");
        edt(() -> {
            assertTrue(create.isShowing());
            // The error label is picked by its foreground being the very Color.RED constant.
            JLabel error = find(create, JLabel.class, l -> l.getForeground() == Color.RED);
            assertEquals("'a' exists already", error.getText());
            find(create, JButton.class, b -> b.getText().equals("Cancel")).doClick();
        });

        clickLater(popup(root, "b").get("Rename"));
        // Renaming b to the taken name "a" gives a message dialog, and both charts keep their
        // data.
        fill(OPTION_PANE, "a", "OK");
        assertTrue(message().contains("exists already"));
        assertTrue(onEdt(() -> project("b").contains("<sfc") && project("a").equals(before)));

        Path bad = tmp.getRoot().toPath().resolve("bad.xml");
        // A file that is not chart XML, used to reach the import error.
        Files.writeString(bad, "no chart");
        clickLater(popup(root, "a").get("Import"));
        choose(bad);
        assertTrue(message().startsWith("Error importing chart."));
        assertEquals(before, onEdt(() -> project("a")));
    }

    /** A saved chart is written to its project folder and the gateway compiles it again. */
    @Test
    public void saveWritesTheChartAndTheGatewayRecompilesIt() throws Exception {
        // Renames step A through the first text field in its editor; the model updates later, so
        // the next line waits.
        SfcWorkspace ws = start("c");
        ElementEditorFrame frame = editStepA(ws, "c");
        edt(() -> find(frame.getContentPane(), JTextField.class, t -> true).setText("Renamed"));
        await("step renamed", () -> step(ws, "Renamed") != null);
        onEdt(designer.context::saveProject);
        // The file on disk must hold the new name and no longer the old one.
        assertTrue(saved("c").contains("name=\"Renamed\"") && !saved("c").contains("name=\"A\""));
        // The gateway picks up the save later, so this waits for a definition whose model has a
        // step named Renamed.
        await("gateway compiled the saved chart", () -> definition("c") != null && Iterables.any(
            definition("c").getModel().getChartElements(), e -> "Renamed".equals(e.get(ChartStepProperties.Name))));
        // After saving, the project no longer marks the chart as changed.
        assertFalse(onEdt(() -> designer.context.getProject().isChanged(path("c"))));
    }

    /** Saving, its error path: a broken chart shows its compile errors, and the gateway's compile of it fails. */
    @Test
    public void brokenChartShowsErrorsAndFailsToCompileOnTheGateway() throws Exception {
        SfcWorkspace ws = start("c");
        // Waiting for the first compile makes a later null definition mean a failed compile rather
        // than one not yet done.
        await("compiled on the gateway", () -> definition("c") != null);
        edt(() -> {
            // Deleting A leaves begin, two transitions and end, which the compile feedback reports
            // as errors.
            ws.openChart(path("c"));
            ws.selectElementWithId(step(ws, "A").getId());
            ws.getEditActionHandler().doDelete();
        });
        // The label text comes from the bundle, so the check does not depend on the wording.
        String errors = BundleUtil.i18n("sfc.Feedback.Errors");
        await("errors shown",
            () -> find(ws.getCompilationFeedback(), JLabel.class, l -> errors.equals(l.getText())) != null);
        onEdt(designer.context::saveProject);
        assertFalse(saved("c").contains("name=\"A\""));
        // A non-null id with a null definition means the chart's key is in the gateway's map but
        // maps to null.
        await("failed compile on the gateway", () -> id("c") != null && definition("c") == null);
    }

    // ------------------------------------------------------------------ helpers

    private static ResourcePath path(String chart) {
        // Every chart sits directly under the chart resource type's root path.
        return ChartUIModel.RESOURCE_TYPE.rootPath().getChild(chart);
    }

    /** The chart's XML in the designer's project, or "" when there is none. */
    private String project(String chart) {
        // A missing resource or missing data gives "", which lets await and equality checks run
        // before the chart exists.
        return designer.context.getProject().getResource(path(chart)).map(r -> r.getData(ChartUIModel.RESOURCE_NAME))
            .map(b -> new String(b, StandardCharsets.UTF_8)).orElse("");
    }

    /** The chart's XML in the projects folder. */
    private String saved(String chart) {
        // The disk layout is projects folder, project, module folder, "charts", chart name,
        // resource file.
        return read(designer.projects.resolve(TestDesigner.PROJECT).resolve("com.garvozo.sfc").resolve("charts")
            .resolve(chart).resolve(ChartUIModel.RESOURCE_NAME));
    }

    /**
     * An unreadable or missing file reads as "", so polling on a file that is not yet written
     * keeps waiting.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Scans the gateway's definition keys for the first whose folder path equals the chart name,
     * or null.
     */
    private static ProjectResourceId id(String chart) {
        return SfcGatewayHookImpl.get().getChartManager().getChartDefinitions().keySet().stream()
            .filter(i -> i.getFolderPath().equals(chart)).findFirst().orElse(null);
    }

    private static ChartDefinition definition(String chart) {
        return SfcGatewayHookImpl.get().getChartManager().getChartDefinitions().get(id(chart));
    }

    /**
     * Searches only the currently selected container, so the chart must be open and selected; null
     * when no element has the name.
     */
    private static ChartUIElement step(SfcWorkspace ws, String name) {
        return Iterables.find(ws.getSelectedContainer().getDisplayPanel().getModel().getChartElements(),
            e -> name.equals(e.get(ChartStepProperties.Name)), null);
    }

    /** Opens the chart, selects its step A and answers the element editor frame once it shows A's editor. */
    private static ElementEditorFrame editStepA(SfcWorkspace ws, String chart) throws Exception {
        edt(() -> {
            ws.openChart(path(chart));
            ws.selectElementWithId(step(ws, "A").getId());
        });
        // Takes the workspace's first frame; its content switches to A's editor later, hence the
        // wait.
        ElementEditorFrame frame = (ElementEditorFrame) ws.getFrames().iterator().next();
        await("action step editor", () -> frame.getContentPane() instanceof ActionStepEditor);
        return frame;
    }

    /** The project browser in a window of its own; answers the SFC root node. */
    private SfcFolderNode tree() throws Exception {
        // The window is built and shown on the event dispatch thread, so the tree is showing when
        // a popup is opened against it.
        return onEdt(() -> {
            treeFrame = new JFrame("tree");
            ProjectBrowserRoot browser = (ProjectBrowserRoot) designer.context.getProjectBrowserRoot();
            treeFrame.add(new JScrollPane(browser.createTree()));
            treeFrame.setSize(300, 500);
            treeFrame.setVisible(true);
            return (SfcFolderNode) browser.getChildAt(0);
        });
    }

    private JTree jtree() {
        return ((ProjectBrowserRoot) designer.context.getProjectBrowserRoot()).getTree();
    }

    /** The node of the resource at the folder path, below the node, or null. */
    private static AbstractNavTreeNode node(AbstractNavTreeNode in, String folderPath) {
        // Depth-first: each child is matched before its descendants, and only resource nodes
        // compare folder paths, e.g. "f/a" is found below folder f.
        for (int i = 0; i < in.getChildCount(); i++) {
            AbstractNavTreeNode c = (AbstractNavTreeNode) in.getChildAt(i);
            AbstractNavTreeNode hit = c instanceof AbstractResourceNavTreeNode r
                && r.getResourcePath().getFolderPath().equals(folderPath) ? c : node(c, folderPath);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** The items of the node's popup menu by text, as a right click on the node shows them. */
    private Map<String, JMenuItem> popup(SfcFolderNode root, String folderPath) throws Exception {
        return onEdt(() -> {
            // The parent is expanded so the node is visible and getPathBounds gives its rectangle.
            TreePath path = (folderPath.isEmpty() ? root : node(root, folderPath)).getTreePath();
            jtree().expandPath(path.getParentPath());
            Rectangle r = jtree().getPathBounds(path);
            // A synthetic right-button press with the popup trigger flag set, 4 pixels inside the
            // node, stands in for a user's right click.
            jtree().dispatchEvent(new MouseEvent(jtree(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, r.x + 4, r.y + 4, 1, true, MouseEvent.BUTTON3));
            // The open popup is the first element of the menu selection path.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            Map<String, JMenuItem> items = new HashMap<>();
            for (Component c : menu.getComponents()) {
                if (c instanceof JMenuItem i) {
                    // Separators are skipped; when two items share a text, the first one is kept.
                    items.putIfAbsent(i.getText(), i);
                }
            }
            // Closes the popup; the collected items can still be clicked with doClick.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return items;
        });
    }

    /**
     * Adapts a Runnable to onEdt by returning null.
     */
    private static void edt(Runnable work) throws Exception {
        onEdt(() -> {
            work.run();
            return null;
        });
    }

    private static void click(AbstractButton b) throws Exception {
        // Returns only after the click's action has run on the event dispatch thread, so it suits
        // actions that open no modal dialog.
        edt(b::doClick);
    }

    /** Clicks once the test goes on, for a click that opens a modal dialog. */
    private static void clickLater(AbstractButton b) {
        // A modal dialog would hold the event dispatch thread call open, so the click is queued
        // and the test thread goes on to answer the dialog.
        EventQueue.invokeLater(b::doClick);
    }

    /** Types the text into the dialog that is up and presses its button; answers the dialog. */
    private static JDialog fill(Predicate<JDialog> which, String text, String button) throws Exception {
        // Waits for the dialog, then fills its first text field and presses the button with the
        // given text.
        JDialog d = dialog(which);
        edt(() -> {
            find(d, JTextField.class, t -> true).setText(text);
            find(d, JButton.class, b -> b.getText().equals(button)).doClick();
        });
        return d;
    }

    /** The message of the message dialog that is up, which is then closed. */
    private static String message() throws Exception {
        JDialog d = dialog(OPTION_PANE);
        // String.valueOf turns a message object of any type into text.
        String m = onEdt(() -> String.valueOf(find(d, JOptionPane.class, p -> true).getMessage()));
        click(find(d, JButton.class, b -> b.getText().equals("OK")));
        return m;
    }

    /** Picks the file in the file chooser that is up, as its approve button does. */
    private static void choose(Path file) throws Exception {
        // A file chooser dialog is recognised by holding a JFileChooser.
        JDialog d = dialog(x -> find(x, JFileChooser.class, c -> true) != null);
        edt(() -> {
            JFileChooser chooser = find(d, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file.toFile());
            // approveSelection ends the chooser as its approve button would, returning the
            // selected file to the caller.
            chooser.approveSelection();
        });
    }

    /** The showing dialog that matches, once it is up. */
    private static JDialog dialog(Predicate<JDialog> which) throws Exception {
        // Carries the match out of the lambda; when several dialogs match, the last one in window
        // order wins.
        AtomicReference<JDialog> found = new AtomicReference<>();
        await("dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && which.test(d)) {
                    found.set(d);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The first component of the type inside that matches, or null. */
    private static <T> T find(Container in, Class<T> type, Predicate<T> which) {
        // Pre-order search: a matching component is returned before its children are searched, and
        // the first match found ends the search.
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && which.test(type.cast(c))) {
                return type.cast(c);
            }
            T t = c instanceof Container k ? find(k, type, which) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
