/*
 * Project-browser folder node for chart resources, used both for the single root (built from the
 * resource type) and for each subfolder (built from a folder resource). It creates its own
 * children: subfolders become further folder nodes and charts become SfcNode entries. The context
 * menu offers new chart, new folder and XML import. Copy, cut, paste and delete go through
 * resource actions added to the undo manager under this class, the same key onSelected activates.
 * Open charts are committed before a copy and closed and committed before a delete, so the
 * resources carry their latest edits.
 */
package com.garvozo.sfc.designer.tree;

import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;
import com.garvozo.ignition.designer.project.CreateResourceDialog;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.designer.SFCDesignerHook;
import com.garvozo.sfc.designer.workspace.SfcWorkspace;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class SfcFolderNode extends FolderNode {

    public static SfcFolderNode createRootNode(DesignerContext context, SfcWorkspace workspace) {
        return new SfcFolderNode(context, workspace);
    }

    /**
     * Import flow: pick an XML file, parse it into a chart model with the step registry, serialize
     * it again, and ask for a name. It then creates the resource, or overwrites an existing one
     * after confirmation.
     */
    protected Action importChart = new AbstractAction(BundleUtil.i18n("words.import"), IconUtil.getIcon("import1")) {
        public void actionPerformed(ActionEvent e) {
            JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG, "XML File", "xml");
            int response = chooser.showOpenDialog(context.getFrame());

            // Cancelling the chooser ends the import with no change.
            if (response != JFileChooser.APPROVE_OPTION)
                return;

            File file = chooser.getSelectedFile();

            if (!file.exists() || !file.isFile())
                return;

            try {
                ClientStepRegistry registry = SFCDesignerHook.get(context).getStepRegistry();
                ChartUIModel model;
                try (FileInputStream in = new FileInputStream(file)) {
                    model = ChartUIModel.fromXml(in, registry);
                }
                // The stored data is the re-serialized model, not the file bytes. A file that
                // fails to parse stops the import before the name prompt and is reported by the
                // catch below.
                String xml = model.toXml(registry);
                String newName = JOptionPane.showInputDialog(context.getFrame(),
                    BundleUtil.i18n("sfc.Import.ChartName"));

                if (!isValidName(newName)) {
                    ErrorUtil.showError(BundleUtil.i18n("NavTree.InvalidName", newName));
                } else {
                    // The new chart goes directly under this node's folder.
                    ResourcePath path = resourceId.getResourcePath().getChild(newName);
                    Optional<ProjectResource> existing = project().getResource(path);

                    if (existing.isPresent()) {
                        int r = JOptionPane.showConfirmDialog(
                            context.getFrame(), BundleUtil.i18n("sfc.Import.ConfirmOverwrite", newName, file.getName()));

                        // Only YES overwrites; NO or cancel leaves the existing chart unchanged.
                        if (r == JOptionPane.YES_OPTION) {
                            project().createOrModify(
                                path, b -> b.putData("sfc.xml", xml.getBytes(StandardCharsets.UTF_8)));
                        }
                    } else {
                        context.getProject().createResourceSafe(
                            path, b -> b.putData("sfc.xml", xml.getBytes(StandardCharsets.UTF_8)));
                    }
                }

            }
            catch (Exception ex) {
                ErrorUtil.showError("Error importing chart.", ex);
            }
        }
    };


    private SfcWorkspace workspace;

    public SfcFolderNode(DesignerContext context, SfcWorkspace workspace, ProjectResource folder) {
        super(context, folder, 1);
        this.workspace = workspace;
    }

    private SfcFolderNode(DesignerContext context, SfcWorkspace workspace) {
        super(context, ChartUIModel.RESOURCE_TYPE, 1);
        setName("sfc");
        setText(BundleUtil.get().getString("sfc.Nav.RootNode"));
        this.workspace = workspace;
        setIcon(NavTreeIcon.createIcon("nav/sfc.png"));
    }

    @Override
    public Icon getExpandedIcon() {
        // The root keeps its chart icon when expanded, while subfolders use the inherited expanded
        // icon.
        return this.isTopLevelNode() ? getIcon() : super.getExpandedIcon();
    }

    @Override
    public boolean isEditActionHandler() {
        return isTopLevelNode();
    }

    @Override
    public String getWorkspaceName() {
        return "sfc-workspace";
    }

    @Override
    public int getSortOrder() {
        // Gives the root a lower sort value than the 0 that every subfolder returns.
        return isTopLevelNode() ? -100 : 0;
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection,
                                 int modifiers) {
        setupEditActions(paths, selection);
        // This new-chart action targets this folder and selects the new child once it is created.
        menu.add(new NewChartAction(context, workspace, resourcePath) {
            protected void onChartAdded(ResourcePath newPath) {
                selectChild(newPath);
            }
        });
        menu.add(newFolderAction);
        menu.add(importChart);

        // Only subfolders get the separator and edit actions; the root offers creation and import
        // alone.
        if (!this.isTopLevelNode()) {
            menu.addSeparator();
            addEditActions(menu);
        }
    }


    @Override
    protected AbstractNavTreeNode createChildNode(ProjectResource r) {
        // Resources of any other type get no node (null).
        if (ChartUIModel.RESOURCE_TYPE.equals(r.getResourceType())) {
            if (r.isFolder()) {
                return new SfcFolderNode(context, workspace, r);
            } else {
                return new SfcNode(context, workspace, r);
            }
        } else {
            return null;
        }
    }


    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents,
                           boolean isDrop) {
        try {
            // With exactly one selected child the paste targets that child. With none, several or
            // a null list, it targets this folder.
            AbstractNavTreeNode node = (selectedChildren == null || selectedChildren.size() != 1) ? this :
                                       selectedChildren.get(0);

            // Pasting a node onto itself is refused before any clipboard parsing.
            if (pastingOnSelf(selectedChildren, clipboardContents)) {
                return false;
            }

            List<ProjectResource> resources;

            try {
                // Only chart resources are accepted. A transfer error and an empty result both
                // surface as the same wrong-format message through the catch at the end.
                resources = ResourceTransferUtil.fromTransferable(clipboardContents,
                    new ResourceType[]{ChartUIModel.RESOURCE_TYPE});
            }
            catch (ResourceTransferUtil.ResourceTransferException rte) {
                throw new LocalizedMessageException("sfc.Nav.Paste.WrongFormat");
            }

            if (resources.isEmpty()) {
                throw new LocalizedMessageException("sfc.Nav.Paste.WrongFormat");
            }

            AbstractResourceNavTreeNode parent;

            // A chart target resolves to its parent folder, so pasting on a chart places the copy
            // beside it.
            if (node instanceof SfcNode) {
                parent = (AbstractResourceNavTreeNode) node.getParent();
            } else {
                parent = (FolderNode) node;
            }

            ResourcePasteAction action = new ResourcePasteAction(context, node, parent, resources,
                "sfc.Chart.Noun");

            // Undo is recorded only when the paste executed.
            if (!action.execute()) {
                return false;
            }

            UndoManager.getInstance().add(action, SfcFolderNode.class);
        }
        catch (Exception ex) {
            // Any failure is shown to the user and reported as false, so callers see no exception.
            ErrorUtil.showError(ex);
            return false;
        }

        return true;
    }


    public void doDelete(List<? extends AbstractNavTreeNode> children, AbstractNavTreeNode.DeleteReason reason) {
        // closeAndCommit runs for each selected chart before any resource is deleted.
        for (AbstractNavTreeNode node : children) {
            if (node instanceof SfcNode) {
                ((SfcNode) node).closeAndCommit();
            }
        }

        ResourceDeleteAction delete = new ResourceDeleteAction(
            (DesignerContext) context,
            (List) children, reason.getActionWordKey(), "alarm.PipelineNav.UndoNoun");

        // Undo is recorded only for a delete that executed.
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, SfcFolderNode.class);
        }
    }


    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("doCopy: %s", selectedChildren);

        // Each selected chart is committed if open, so the copy includes its unsaved edits. One
        // failed commit aborts the whole copy with null, which doCut treats as nothing to cut.
        for (AbstractNavTreeNode node : selectedChildren) {
            if (node instanceof SfcNode) {
                try {
                    workspace.commitIfOpen(((SfcNode) node).getResourcePath());
                }
                catch (Exception e) {
                    ErrorUtil.showError("Unable to commit pipeline.", e);
                    return null;
                }
            }
        }

        // Raw cast so the selection can be passed to extractProjectResources as resource nodes.
        List<AbstractResourceNavTreeNode> navTreeChildren = (List) selectedChildren;
        List<ProjectResource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);
        return createResourceCopy(resources);
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("Cut: %s", selectedChildren);
        // The copy is placed on the clipboard before the delete, so a cut is never lost. If doCopy
        // fails and returns null, nothing is deleted.
        Transferable tx = doCopy(selectedChildren);
        if (tx == null) {
            return null;
        }
        getClipboard().setContents(tx, null);
        doDelete(selectedChildren, AbstractNavTreeNode.DeleteReason.Cut);
        return tx;
    }


    @Override
    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        // Drops are allowed onto any chart folder or chart; doPaste then resolves a chart target
        // to its parent.
        return dropTarget instanceof SfcFolderNode || dropTarget instanceof SfcNode;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable clipboard) {
        // A null clipboard, or one without the resource flavor, disables paste.
        return clipboard != null && clipboard.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    @Override
    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return true;
    }


    /**
     * Creates a blank chart in a given folder through the create-resource dialog and opens it
     * after creation. It is used from the module menu with no folder and from folder popups with
     * their own path.
     */
    public static class NewChartAction extends BaseAction {
        private final DesignerContext context;
        private final SfcWorkspace workspace;
        private final ResourcePath parentFolder;

        public NewChartAction(DesignerContext context, SfcWorkspace workspace,
                              @Nullable ResourcePath parentFolder) {
            super("sfc.Nav.NewChart", IconUtil.getRootIconScaled("nav/sfc.png", 16));

            this.context = context;
            this.workspace = workspace;
            // Null means the chart root path, as with the File > New entry built in the module
            // hook.
            this.parentFolder = parentFolder == null ? ChartUIModel.RESOURCE_TYPE.rootPath() : parentFolder;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                ChartUIModel model = ChartUIModel.createNew();
                // A new blank model is serialized with the step registry and stored as sfc.xml,
                // the same data key the import writes.
                String xml = model.toXml(SFCDesignerHook.get(context).getStepRegistry());

                CreateResourceDialog.newBuilder()
                    .setContext(context)
                    .setNoun("Chart")
                    .setFolder(parentFolder)
                    .setResourceBuilder(builder -> builder.setApplicationScope(1)
                        .putData("sfc.xml", xml.getBytes(StandardCharsets.UTF_8)))
                    .setOnAfterCreated(newPath -> {
                        // onChartAdded runs before the chart is opened; the folder popup uses it
                        // to select the new node.
                        onChartAdded(newPath);
                        workspace.openChart(newPath);
                    })
                    .buildAndDisplay();
            }
            catch (Exception err) {
                // Failures while building the XML or showing the dialog are shown rather than
                // thrown.
                ErrorUtil.showError(err);
            }
        }

        /** A hook that can be overridden. */
        protected void onChartAdded(ResourcePath newPath) {
        }
    }

    public void onSelected() {
        // Makes this class the active undo context, the same key that paste, cut and delete
        // register their actions under.
        UndoManager.getInstance().setSelectedContext(SfcFolderNode.class);
    }

}
