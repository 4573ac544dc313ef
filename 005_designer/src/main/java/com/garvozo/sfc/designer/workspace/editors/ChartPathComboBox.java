/*
 * Provides an editable combo box whose dropdown is a tree of a project's charts: folders become
 * branches and charts become leaves. initRoot must run before the tree is used; it builds the
 * whole tree eagerly, because each folder node browses its own path when it is constructed.
 * Choosing a chart leaf in the popup puts its TreePath in the editor. getSelectedChartPath joins
 * that path into a slash-separated name without the hidden root, or returns typed text unchanged.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.jidesoft.combobox.TreeChooserPanel;
import com.jidesoft.combobox.TreeComboBox;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

/**
 * ComboBox that allows users to select a Chart by its browsepath relative to the
 * current Project.
 */
public class ChartPathComboBox extends TreeComboBox {
    public ChartPathComboBox() {
        super();
        // Being editable lets a path be typed directly, and that typed text reaches
        // getSelectedChartPath as a String.
        setEditable(true);
        setToolTipText(BundleUtil.i18n("sfc.EnclosingEditor.ChartPath.Tooltip"));
    }

    public void initRoot(Project globalProject) {
        setTreeModel(new DefaultTreeModel(new ChartFolderNode(globalProject)));
    }

    public String getSelectedChartPath() {
        Object selected = getSelectedItem();
        if (selected instanceof String) {
            // Editor is in editable state. Return the string value.
            return (String) selected;
        } else if (selected instanceof TreePath) {
            // Editor is not in editable state. Return the relative path.
            TreePath path = (TreePath) selected;
            // Joining starts at index 1 to skip the hidden root node. Each node's toString
            // supplies its name, so root, then folderA, then pump gives "folderA/pump".
            return StringUtils.join(path.getPath(), '/', 1, path.getPathCount());
        } else {
            // Anything else throws, including null when nothing has been selected or typed,
            // because null fails both instanceof tests.
            throw new IllegalArgumentException("Unexpected item selected: " + selected);
        }
    }

    protected TreeChooserPanel createTreeChooserPanel(TreeModel model) {
        return new TreeChooserPanel(model) {
            @Override
            protected void setupTree(final JTree tree) {
                super.setupTree(tree);
                tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
                    public void valueChanged(TreeSelectionEvent e) {
                        // Only a non-null path that was not produced by mouse rollover and that
                        // ends in a chart leaf updates the combo. Hovering and folder clicks
                        // change nothing.
                        if (e.getPath() != null &&
                                !Boolean.TRUE.equals(tree.getClientProperty("PopupPanel.selectedByMouseRollover")) &&
                                isValidSelection(e.getPath())) {
                            setSelectedObject(e.getPath(), false);
                            ChartPathComboBox.this.getEditor().setItem(e.getPath());
                            // The whole editor text is selected so that typing replaces the chosen
                            // path rather than appending to it.
                            ChartPathComboBox.this.getEditor().selectAll();
                        }
                    }
                });
                // The synthetic root is hidden and its handle suppressed, so the top-level folders
                // and charts appear as the first level. The cast assumes the tree keeps a
                // DefaultTreeCellRenderer.
                tree.setRootVisible(false);
                tree.setShowsRootHandles(false);
                DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
                renderer.setLeafIcon(IconUtil.getRootIconScaled("nav/sfc.png", 16));
            }

            protected boolean isValidSelection(TreePath path) {
                // Folders are rejected even when they have no children.
                return path != null && path.getLastPathComponent() instanceof ChartNode;
            }
        };
    }

    /**
     * Tree Node that holds a list of sub-folders/children charts of a project.
     */
    private class ChartFolderNode extends DefaultMutableTreeNode {
        Project project;
        /**
         * Stays null only for the root node, which is how toString tells the root apart.
         */
        ProjectResource resource;

        /**
         * Creates a tree node that display the root level project. This node is only ever
         * used as the root node for {@link ChartPathComboBox}.
         */
        public ChartFolderNode(Project project) {
            this.project = project;
            // An absent browse result becomes an empty list, so a project with no charts gives a
            // root with no children.
            loadChildren((Collection<ProjectResource>) project.browse(ChartUIModel.RESOURCE_TYPE.rootPath()).orElse(Collections.emptyList()));
        }

        /**
         * Creates a tree node for a folder within the project, holding its sub-folders and charts.
         */
        public ChartFolderNode(Project project, ProjectResource resource) {
            this.project = project;
            this.resource = resource;
            loadChildren((Collection<ProjectResource>) project.browse(resource.getResourceId().getResourcePath()).orElse(Collections.emptyList()));
        }

        /**
         * Folders recurse through the two-argument constructor, and every non-folder resource
         * becomes a ChartNode leaf.
         */
        private void loadChildren(Collection<ProjectResource> children) {
            for (ProjectResource r : children) {
                if (r.isFolder()) {
                    add(new ChartFolderNode(project, r));
                } else {
                    add(new ChartNode(r));
                }
            }
        }

        /**
         * This text is both what the tree displays and the path segment that getSelectedChartPath
         * joins.
         */
        public String toString() {
            return resource == null ? "root" : resource.getResourceName();
        }
    }

    /**
     * Tree Leaf that holds details about the chart.
     */
    private class ChartNode extends DefaultMutableTreeNode {
        ProjectResource resource;

        public ChartNode(ProjectResource resource) {
            this.resource = resource;
        }

        public String toString() {
            // A chart's resource name is its last path segment.
            return resource.getResourceName();
        }
    }
}
