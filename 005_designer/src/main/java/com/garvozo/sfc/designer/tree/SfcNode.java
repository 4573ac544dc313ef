/*
 * Represents one chart resource as a node in the designer's navigation tree and ties it to the SFC
 * workspace that edits charts. The constructor registers a workspace listener so that selecting
 * the chart in the workspace selects this node, and uninstall removes that listener again.
 * Opening, open checks, commits and closing are all passed to the workspace by resource path. When
 * exactly one chart node is selected, the context menu offers XML export and import. Export
 * commits open edits and writes the stored chart XML to a file, while import parses a file into a
 * chart model and rewrites the resource data from it.
 */
package com.garvozo.sfc.designer.tree;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.designer.SFCDesignerHook;
import com.garvozo.sfc.designer.workspace.SfcWorkspace;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.apache.commons.io.IOUtils;

/**
 * Nav tree node for the SFC module.
 */
public class SfcNode extends AbstractResourceNavTreeNode {

    /**
     * Shared with the popup actions, which commit through it before exporting.
     */
    SfcWorkspace workspace;

    public SfcNode(DesignerContext context, SfcWorkspace ws, ProjectResource resource) {
        super(context, resource.getResourcePath());

        this.workspace = ws;
        setName(resource.getResourceName());
        setText(resource.getResourceName());
        setIcon(NavTreeIcon.createIcon("nav/sfc.png"));
        // The italic style reflects isChanged only at construction; nothing in this class updates
        // it later.
        setItalic(isChanged());
        // The listener field is initialised before this constructor body runs, so it is non-null
        // here, and it stays registered until uninstall.
        ws.getInnerWorkspace().addDesignableWorkspaceListener(workspaceListener);
    }

    private DesignableWorkspaceListener workspaceListener = new DesignableWorkspaceAdapter() {
        @Override
        public void containerSelected(DesignableContainer container) {
            // Null containers and containers for other resources are ignored, so only the
            // container whose path equals this node's path selects the node.
            if (container != null && container.getResourcePath().equals(resourcePath)) {
                select();
            }
        }
    };

    /**
     * Only charts that are already open are opened again, so selecting a node in the tree never
     * opens a new editor.
     */
    public void onSelected() {
        if (workspace.isOpen(resourcePath)) {
            workspace.openChart(resourcePath);
        }
    }

    protected void open() {
        workspace.openChart(getResourcePath());
    }

    protected boolean isOpen() {
        return workspace.isOpen(getResourcePath());
    }

    /**
     * A failure is shown to the user as an error dialog instead of being thrown to the caller.
     */
    public void commitIfOpen() {
        try {
            workspace.commitIfOpen(getResourcePath());
        } catch (Exception ex) {
            ErrorUtil.showError(ex.getMessage());
        }
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        super.initPopupMenu(menu, paths, selection, modifiers);

        // Only chart nodes in a mixed selection count toward the single-node check below.
        List<SfcNode> nodes = new ArrayList<SfcNode>();
        for (AbstractNavTreeNode node : selection) {
            if (node instanceof SfcNode)
                nodes.add((SfcNode) node);
        }

        // The separator is added on every popup, even when no chart actions follow it.
        menu.addSeparator();
        // Export and import act on a single chart, so they are offered only when the selection
        // holds exactly one chart node.
        if (nodes.size() == 1) {
            menu.add(new ExportXmlAction(context, nodes.get(0)));
            menu.add(new ImportXmlAction(context, nodes.get(0)));
        }

    }

    /**
     * Writes the chart's stored XML data to a file the user picks.
     */
    private static class ExportXmlAction extends AbstractAction {
        DesignerContext context;
        SfcNode node;

        public ExportXmlAction(DesignerContext context, SfcNode node) {
            super(BundleUtil.i18n("words.export"), IconUtil.getIcon("export1"));
            this.context = context;
            this.node = node;
        }

        public void actionPerformed(final ActionEvent evt) {
            JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, "XML File",
                    new String[]{"xml"});
            int response = chooser.showSaveDialog(context.getFrame());
            if (response != JFileChooser.APPROVE_OPTION) {
                return;
            }

            File theFile = chooser.getSelectedFile();

            // A new name with no extension gets ".xml" appended, so "chart" becomes "chart.xml".
            // The overwrite check below then tests this adjusted name.
            if (!theFile.exists() && !theFile.getName().contains(".")) {
                theFile = new File(theFile.getAbsolutePath() + ".xml");
            }

            if (theFile.exists()) {
                int overwrite = JOptionPane.showConfirmDialog(context.getFrame(),
                        BundleUtil.i18n("Exporter.OverwriteConfirm"));
                // Cancelling or declining the prompt ends the action without writing anything.
                if (overwrite != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            FileOutputStream fileOut = null;
            try {
                ResourcePath path = node.getResourcePath();
                // commit any open designable first
                node.workspace.commitIfOpen(path);
                ProjectResource resource = context.getProject().getResource(path)
                        .orElseThrow(() ->
                                new IllegalArgumentException(String.format("Project resource '%s' not found", path)));
                // The chart XML is stored under the "sfc.xml" key, and a resource without it
                // cannot be exported.
                byte[] data = resource.getData("sfc.xml");
                if (data == null) {
                    throw new IllegalStateException("Chart has no data");
                }
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                fileOut = new FileOutputStream(theFile);
                IOUtils.copy(is, fileOut);
            } catch (Exception ex) {
                ErrorUtil.showError("Error exporting chart.", ex);
                return;
            } finally {
                // fileOut is still null if the failure came before the stream was opened.
                // closeQuietly handles that case and also runs after a successful copy.
                IOUtils.closeQuietly(fileOut);
            }
        }
    }

    /**
     * Replaces a chart's contents with XML read from a file, once the user confirms.
     */
    private static class ImportXmlAction extends AbstractAction {
        DesignerContext context;
        SfcNode node;

        public ImportXmlAction(DesignerContext context, SfcNode node) {
            super(BundleUtil.i18n("words.import"), IconUtil.getIcon("import1"));
            this.context = context;
            this.node = node;
        }

        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG, "XML File",
                    new String[]{"xml"});
            int response = chooser.showOpenDialog(context.getFrame());
            if (response != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File file = chooser.getSelectedFile();

            // A missing path or a directory returns silently, without an error dialog.
            if (!file.exists() || !file.isFile()) {
                return;
            }

            try {
                ClientStepRegistry registry = SFCDesignerHook.get(context).getStepRegistry();
                ChartUIModel model;
                try (FileInputStream in = new FileInputStream(file)) {
                    // Parsing happens before the overwrite prompt, so an invalid file is reported
                    // before the user is asked anything.
                    model = ChartUIModel.fromXml(in, registry);
                }
                response = JOptionPane.showConfirmDialog(context.getFrame(),
                        BundleUtil.i18n("sfc.Import.ConfirmOverwrite", node.getName(), file.getName()));

                if (response == JOptionPane.OK_OPTION) {
                    importChart(model);
                }
            } catch (Exception ex) {
                ErrorUtil.showError("Error importing chart.", ex);
            }
        }

        /**
         * The model is serialized back to XML instead of copying the file bytes, so the stored
         * data is what the step registry could read and then write.
         */
        private void importChart(ChartUIModel model) {
            ClientStepRegistry registry = SFCDesignerHook.get(context).getStepRegistry();
            try {
                final String xml = model.toXml(registry);
                // clearData drops any other data keys before "sfc.xml" is put, so the resource
                // holds only the imported chart as UTF-8 bytes.
                context.getProject().createOrModify(
                        node.getResourceId().getResourcePath(),
                        builder -> builder.setApplicationScope(1)
                                .clearData()
                                .putData("sfc.xml", xml.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception ex) {
                ErrorUtil.showError(ex);
            }

        }
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        // Undoes the constructor's listener registration, so a removed node no longer reacts to
        // workspace selection.
        workspace.getInnerWorkspace().removeDesignableWorkspaceListener(workspaceListener);
    }

    public void closeAndCommit() {
        // Closes the chart through the workspace, and only when it is open.
        if (workspace.isOpen(resourcePath)) {
            workspace.closeChart(resourcePath);
        }
    }
}
