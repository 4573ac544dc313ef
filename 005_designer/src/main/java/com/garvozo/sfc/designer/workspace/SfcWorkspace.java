/*
 * Builds the designer workspace for chart resources. A palette sits above a split pane; the left
 * side holds the tabbed editing area with a monitoring banner and an event timeline stacked above
 * it, the right side holds a control panel, and an element editor frame is docked alongside. Each
 * chart opens as a container in its own tab, and a project resource listener is registered per
 * container so that outside changes reload the tab and deletions close it; that listener is
 * removed again when the tab closes. Saving writes the chart model as XML into the project
 * resource, while a saving flag stops the resulting change event from reloading the same tab. The
 * inner workspace's delegate turns pixel drags and resizes into chart grid cells and handles drops
 * of palette elements and tag paths.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.tagpaths.SourceAlteredTagPath;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.BasicGridSettings;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.IGridSettings;
import com.garvozo.ignition.designer.designable.JComponentItemDelegate;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.client.ui.ParallelSectionComponent;
import com.garvozo.sfc.designer.SFCDesignerHook;
import com.garvozo.sfc.designer.api.StepConfigFactory;
import com.garvozo.sfc.designer.workspace.undo.UndoAddElement;
import com.garvozo.sfc.designer.workspace.undo.UndoMoveElements;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.elements.steps.begin.BeginStepProperties;
import com.garvozo.sfc.elements.steps.enclosing.AbstractEnclosingStepDelegate;
import com.garvozo.sfc.elements.steps.enclosing.EnclosingStepProperties;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ElementType;
import com.garvozo.sfc.uimodel.ParallelProperties;
import com.garvozo.sfc.uimodel.TransitionProperties;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Outer workspace panel. Most public methods forward to the inner tabbed workspace, so callers
 * only need this one object.
 */
public class SfcWorkspace extends JPanel implements ResourceWorkspace {

    /**
     * Returned by getKey to identify this workspace.
     */
    public static final String KEY = "sfc-workspace";

    /**
     * Client-property key under which each open container keeps its ResourceChangeListener.
     * openChart stores the listener here and onClose reads it back, so the exact instance that was
     * registered is the one that gets removed.
     */
    private static final String RESOURCE_CHANGE_LISTENER = "sfc-res-change-listener";

    private final transient DesignerContext designerContext;
    private final transient SFCDesignerHook sfcHook;

    private final transient SfcEditActionHandler handler;
    private final TabbedWorkspace tabs;
    private final SfcPalette palette;
    private final ChartControlPanel controlPanel;

    private final JideSplitPane splitPane;
    /**
     * Stays true until the first activation, which sets the split divider exactly once.
     */
    private boolean firstDisplayed = true;
    /**
     * Holds only the element editor frame; getFrames hands this list to the designer.
     */
    private transient List<ResourceWorkspaceFrame> frames = new ArrayList<>(1);
    private ElementEditorFrame editorFrame;
    /**
     * Set by onActivation and cleared by onDeactivation; reported by isActiveWorkspace.
     */
    private boolean activeWorkspace = false;

    /**
     * Follows the selected container so the tabs' design-time flag tracks that container's
     * monitoring state.
     */
    private transient MonitoringListener monitoringListener = new MonitoringListener();
    private final transient SfcRpcFunctions rpc;

    private final CustomRunDialog customRunDialog;

    public SfcWorkspace(SFCDesignerHook hook, DesignerContext context) {
        // Zero insets and zero gaps, so the palette and split pane sit flush against each other.
        super(new MigLayout("ins 0, gap 0"));

        // Proxy for the module's gateway RPC functions, exposed through getRpc.
        rpc = (SfcRpcFunctions) ModuleRPCFactory.create(
            "com.garvozo.sfc",
            SfcRpcFunctions.class);

        sfcHook = hook;
        designerContext = context;
        tabs = new TabbedWorkspace();
        handler = new SfcEditActionHandler(this);
        palette = new SfcPalette(context, this, hook.getStepRegistry());
        controlPanel = new ChartControlPanel(this);
        customRunDialog = new CustomRunDialog(this);

        // The banner and timeline are locals; after construction only the designTime listener
        // below keeps references to them.
        MonitoringBanner banner = new MonitoringBanner();
        EventTimelinePanel timeline = new EventTimelinePanel();

        // Stacks banner, timeline and tabs vertically. With hidemode 2, a hidden banner or
        // timeline collapses to zero size and its gaps are dropped, so the tabs take the freed
        // space.
        JPanel centralPanel = new JPanel(new MigLayout("ins 0, gap 0"));
        centralPanel.add(banner, "pushx, growx, hidemode 2, wrap");
        centralPanel.add(timeline, "push, grow, hidemode 2, wrap");
        centralPanel.add(tabs, "grow,push");

        // Central panel on the left and control panel on the right; onActivation places the
        // divider on first display.
        splitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        splitPane.addPane(centralPanel);
        splitPane.addPane(controlPanel);

        // The palette spans the full width but takes exactly its preferred height.
        add(palette, "pushx, growx, h pref!, wrap");
        add(splitPane, "grow,push");

        // The same title string is used for the frame title, tab title, side title and menu text.
        // The frame goes into frames so the designer can dock it.
        editorFrame = new ElementEditorFrame(designerContext, this);
        editorFrame.setInitMode(4);
        editorFrame.setInitSide(8);
        editorFrame.setInitIndex(10);
        editorFrame.setTitle(BundleUtil.i18n("sfc.ElementEditor.Title"));
        editorFrame.setTabTitle(BundleUtil.i18n("sfc.ElementEditor.Title"));
        editorFrame.setSideTitle(BundleUtil.i18n("sfc.ElementEditor.Title"));
        editorFrame.putClientProperty("menu.text", BundleUtil.i18n("sfc.ElementEditor.Title"));
        frames.add(editorFrame);

        // Keeps the undo manager in step with the tabs: closing a tab destroys that container's
        // undo context so its history does not outlive it, and selecting a tab makes it the active
        // undo context. Selection also re-points the monitoring follower, including for a null
        // container, which forces design time.
        tabs.addDesignableWorkspaceListener(new DesignableWorkspaceAdapter() {
            @Override
            public void containerClosed(DesignableContainer container) {
                if (container != null) {
                    UndoManager.getInstance().destroyContext(container);
                }
            }

            @Override
            public void containerSelected(DesignableContainer container) {
                if (container != null) {
                    UndoManager.getInstance().setSelectedContext(container);
                }

                monitoringListener.follow(container);
            }
        });

        // Fires when design time toggles. The banner and timeline are initialised only when
        // leaving design time while the selected container is monitoring; in every other case both
        // are hidden.
        tabs.addPropertyChangeListener("designTime", evt -> {
            boolean designTime = tabs.isDesignTime();
            SfcDesignableContainer selected = tabs.getSelectedContainer();

            if (!designTime && selected != null && selected.isMonitoring()) {
                banner.init(selected);
                timeline.init(selected);
            } else {
                banner.setVisible(false);
                timeline.setVisible(false);
            }
        });
    }

    /**
     * Keeps the tabs' design-time flag equal to the negation of the followed container's
     * "monitoring" property.
     */
    public class MonitoringListener implements PropertyChangeListener {
        SfcDesignableContainer following = null;

        /**
         * Detaches from the previous container before attaching to the new one, so at most one
         * container carries this listener at a time. A null or non-SFC container sets design time
         * to true.
         */
        public void follow(DesignableContainer container) {
            SfcDesignableContainer toFollow = null;
            if (container instanceof SfcDesignableContainer) {
                toFollow = (SfcDesignableContainer) container;
            }

            if (following != null) {
                following.removePropertyChangeListener("monitoring", this);
                following = null;
            }

            following = toFollow;

            if (following != null) {
                following.addPropertyChangeListener("monitoring", this);
                // Syncs immediately so the flag is right even before the next monitoring change
                // fires.
                tabs.setDesignTime(!following.isMonitoring());
            } else {
                tabs.setDesignTime(true);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Casts the event value directly, so the "monitoring" property must be fired with a
            // Boolean new value.
            boolean monitoring = (boolean) evt.getNewValue();
            tabs.setDesignTime(!monitoring);
        }
    }

    public ChartControlPanel getCompilationFeedback() {
        return controlPanel;
    }

    public SfcRpcFunctions getRpc() {
        return rpc;
    }

    public DesignerContext getContext() {
        return designerContext;
    }

    /**
     * If the chart is already open, its existing tab is brought forward. Otherwise a new container
     * is built, which may throw XmlParseException while deserializing; in that case the error is
     * shown and no tab or listener is added, because the listener is created only after
     * construction succeeds.
     */
    public void openChart(ResourcePath resourcePath) {
        if (tabs.isOpen(resourcePath)) {
            tabs.open(tabs.findDesignableContainer(resourcePath));
        } else {
            try {
                SfcDesignableContainer container = new SfcDesignableContainer(
                    designerContext,
                    this,
                    resourcePath);

                // The listener is stored on the container before registration so onClose can find
                // and unregister the same instance.
                ResourceChangeListener listener = new ResourceChangeListener(container);
                container.putClientProperty(RESOURCE_CHANGE_LISTENER, listener);
                designerContext.getProject().addProjectResourceListener(listener);
                tabs.open(container);
            } catch (XmlParseException e) {
                ErrorUtil.showError("Unable to deserialize chart.", e);
            }
        }
    }

    /**
     * Commits the chart if it is open.
     */
    public void commitIfOpen(ResourcePath resourceId) throws Exception {
        // Does nothing when the chart has no open tab.
        DesignableContainer container = tabs.findDesignableContainer(resourceId);

        if (container == null) {
            return;
        }

        // Pending editor-frame edits are flushed into the model only when this chart is the
        // selected tab, so the saved XML includes them.
        if (container == tabs.getSelectedContainer()) {
            editorFrame.commitEdit();
        }

        tabs.saveChart((SfcDesignableContainer) container);
    }


    /**
     * Saves and commits all open chart tabs.
     */
    public void commitOpenCharts(SaveContext save) {
        // Flushes the editor frame first, then saves every changed tab.
        editorFrame.commitEdit();
        tabs.commitAll(save);
    }

    public void commitEditorFrame() {
        editorFrame.commitEdit();
    }

    public void selectElementWithId(UUID id) {
        selectElementWithIds(Arrays.asList(id));
    }

    /**
     * Looks for each id first among the root panel's components, then inside each parallel section
     * for any ids not yet found. For example, with ids {A, B} where A is on the root and B sits
     * inside parallel section P, the first loop picks A and the P pass picks B. Only one level of
     * nesting is searched, and ids found nowhere are skipped. The current selection is replaced,
     * so it is cleared when nothing matches. Does nothing without a selected tab.
     */
    public void selectElementWithIds(Collection<UUID> ids) {
        SfcDesignableContainer container = tabs.getSelectedContainer();
        if (container == null) {
            return;
        }

        SfcDisplayPanel rootPanel = container.getDisplayPanel();

        List<JComponent> toSelect = new ArrayList<>(ids.size());
        Set<UUID> found = new HashSet<>();

        for (UUID id : ids) {
            JComponent find = rootPanel.getComponent(id);
            if (find != null) {
                toSelect.add(find);
                found.add(id);
            }
        }

        // Iterates only the model elements of type Parallel.
        for (ChartUIElement parallel : Iterables.filter(rootPanel.getModel().getChartElements(), ElementType.Parallel.matcher)) {
            // A parallel element may have no built component yet, in which case it is skipped.
            ParallelSectionComponent pComp = (ParallelSectionComponent) rootPanel.getComponent(parallel.getId());
            if (pComp != null) {
                for (UUID id : ids) {
                    if (!found.contains(id)) {
                        JComponent find = pComp.getComponent(id);
                        if (find != null) {
                            toSelect.add(find);
                            found.add(id);
                        }
                    }
                }
            }
        }

        setSelectedItems(toSelect);
    }

    public boolean isOpen(ResourcePath resourceId) {
        return tabs.isOpen(resourceId);
    }

    public void closeChart(ResourcePath resourceId) {
        tabs.close(tabs.findDesignableContainer(resourceId));
    }

    public List<JComponent> getSelectedItems() {
        return tabs.getSelectedItems();
    }

    public DesignPanel getSelectedDesignPanel() {
        return tabs.getSelectedDesignPanel();
    }

    public SfcDesignableContainer getSelectedContainer() {
        return tabs.getSelectedContainer();
    }

    public void setSelectedItems(List<JComponent> newSelection) {
        tabs.setSelectedItems(newSelection);
    }

    public void setSelectedItems(JComponent... newSelection) {
        tabs.setSelectedItems(newSelection);
    }

    public IDesignTool getCurrentTool() {
        return tabs.getCurrentTool();
    }

    public void setCurrentTool(IDesignTool newTool) {
        tabs.setCurrentTool(newTool);
    }

    public IDesignTool getSelectionTool() {
        return tabs.getSelectionTool();
    }

    /**
     * The same delegate instance serves every open tab.
     */
    public TabbedWorkspace.Delegate getDelegate() {
        return tabs.delegate;
    }

    public AbstractDesignableWorkspace getInnerWorkspace() {
        return tabs;
    }

    @Override
    public JComponent getWorkspace() {
        return this;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public MenuBarMerge getMenu() {
        return null;
    }

    @Override
    public List<CommandBar> getToolbars() {
        return null;
    }

    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        return frames;
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return handler;
    }

    @Override
    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {
    }

    /**
     * Only on the first activation is the divider placed at the current width minus 250, for
     * example at 950 for a width of 1200. Later activations leave the user's divider where it is.
     */
    @Override
    public void onActivation() {
        activeWorkspace = true;
        if (firstDisplayed) {
            firstDisplayed = false;
            splitPane.setDividerLocation(0, getWidth() - 250);
        }
    }

    @Override
    public void onDeactivation() {
        activeWorkspace = false;
    }

    @Override
    public boolean isActiveWorkspace() {
        return activeWorkspace;
    }

    public SfcPalette getPalette() {
        return palette;
    }

    /**
     * Inner designable workspace with one design panel per open chart. A single grid settings
     * object and a single item delegate are shared by all tabs.
     */
    class TabbedWorkspace extends AbstractDesignableWorkspace {

        private transient BasicGridSettings gridSettings = new BasicGridSettings();
        private transient Delegate delegate = new Delegate();
        /**
         * True only while saveChart runs. Both fireSelectedContainerReSelected and
         * ResourceChangeListener.updateOpenTab check it, so the change event raised by our own
         * save does not reload or re-select the tab.
         */
        private boolean saving = false;

        @Override
        protected DesignPanel newDesignPanel(DesignableContainer container) {
            return new SfcDesignPanel(SfcWorkspace.this, container);
        }

        @Override
        protected String getTabToolTip(@Nonnull DesignableContainer container) {
            // Shows the resource path as the tooltip, or no tooltip when the container has no
            // path.
            if (container.getResourcePath() != null) {
                return container.getResourcePath().toString();
            }
            return null;
        }

        @Override
        public void open(DesignableContainer container) {
            super.open(container);
        }

        @Override
        public void close(DesignableContainer container) {
            super.close(container);
        }

        /**
         * First collects every changed container, then saves each one, reporting progress i/total
         * before each save. With 4 changed charts, the progress reported is 0, 0.25, 0.5 and 0.75.
         * The first failure aborts the save context, or shows an error when there is none, and
         * stops the loop, so any remaining charts stay unsaved. With no changed charts the loop
         * never runs, so total is never used as a divisor. HashSet iteration gives no fixed save
         * order.
         */
        public void commitAll(SaveContext save) {
            Set<SfcDesignableContainer> containers = new HashSet<>();
            for (DesignableContainer container : openContainers.keySet()) {
                SfcDesignableContainer sfcContainer = (SfcDesignableContainer) container;
                if (sfcContainer.isChanged()) {
                    containers.add(sfcContainer);
                }
            }

            // A float total makes i++ / total a fractional division rather than integer division,
            // which would always give 0.
            float total = (float) containers.size();
            int i = 0;
            for (SfcDesignableContainer container : containers) {
                if (save != null) {
                    save.setProgress(i++ / total);
                }

                try {
                    saveChart(container);
                } catch (Exception e) {
                    if (save != null) {
                        save.abort(e);
                    } else {
                        ErrorUtil.showError(e);
                    }
                    return;
                }
            }
        }

        /**
         * Re-sends containerSelected for the current tab so listeners such as the undo-context and
         * monitoring handlers refresh after a reload. It is skipped while saving.
         */
        public void fireSelectedContainerReSelected() {
            if (!saving) {
                SfcDesignableContainer selectedContainer = getSelectedContainer();
                for (DesignableWorkspaceListener listener : listeners) {
                    listener.containerSelected(selectedContainer);
                }
            }
        }

        @Override
        public void handleDoubleClick(Point p) {
            List<JComponent> selected = getSelectedItems();

            if (selected.size() == 1 &&
                selected.get(0) instanceof ChartElementComponent) {

                ChartElementComponent comp = (ChartElementComponent) selected.get(0);

                if (AbstractEnclosingStepDelegate.isEnclosingStep(comp.getElement())) {
                    String path = comp.getElement().get(EnclosingStepProperties.CHART_PATH);
                    if (StringUtils.isNotBlank(path)) {
                        DesignableProject project = designerContext.getProject();
                        project.getResource(new ProjectResourceId(project.getName(), ChartUIModel.RESOURCE_TYPE, path))
                            .ifPresent(r -> openChart(r.getResourcePath()));
                    }
                }
            }
        }

        @Override
        public JPopupMenu getSelectionPopupMenu(List<JComponent> components) {
            if (components.size() == 1 && components.get(0) instanceof ChartElementComponent) {
                ChartElementComponent cec = (ChartElementComponent) components.get(0);
                if (cec.getElement().getType() == ElementType.Step) {
                    JPopupMenu menu = new JPopupMenu();
                    StepConfigFactory factory = sfcHook.getConfigFactory(
                        cec.getElement().get(ChartStepProperties.FactoryId));

                    if (factory != null) {
                        factory.initPopupMenu(cec.getModel(), cec.getElement(), menu);
                    }

                    menu.add(new ToggleBreakpointAction(cec.getElement()));
                    menu.add(new RunFromAction(cec));

                    return menu;
                }
            }

            return null;
        }

        /**
         * Flips the element's Breakpoint property. A missing property reads as false, and
         * switching it off removes the key instead of storing false.
         */
        private class ToggleBreakpointAction extends AbstractAction {
            private final ChartUIElement element;

            public ToggleBreakpointAction(ChartUIElement element) {
                super("Toggle breakpoint");
                this.element = element;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                boolean existing = (boolean) element.getNonNull(ChartStepProperties.Breakpoint, false);
                if (existing) {
                    element.remove(ChartStepProperties.Breakpoint);
                } else {
                    element.set(ChartStepProperties.Breakpoint, true);
                }
            }
        }

        @Override
        protected void onClose(DesignableContainer container) {
            SfcDesignableContainer sfc = (SfcDesignableContainer) container;

            if (sfc.isMonitoring()) {
                sfc.stopMonitoring();
            }

            designerContext.getProject().removeProjectResourceListener(
                (ProjectResourceListener) sfc.getClientProperty(RESOURCE_CHANGE_LISTENER));
            sfc.putClientProperty(RESOURCE_CHANGE_LISTENER, null);

            // Only charts that the project reports as local are saved on close.
            if (designerContext.getProject().isLocal(sfc.getResourcePath())) {
                if (sfc.isChanged()) {
                    try {
                        saveChart(sfc);
                    } catch (Exception e) {
                        ErrorUtil.showError("Error saving pipeline.", e);
                    }
                }
            }

            customRunDialog.close();
        }

        @Override
        public SfcDesignableContainer getSelectedContainer() {
            return (SfcDesignableContainer) super.getSelectedContainer();
        }

        /**
         * Serializes the model to XML using the step registry and writes it into the resource
         * under "sfc.xml" as UTF-8 bytes. latchChanges runs only after the project write returns,
         * so a failed write leaves the container's change state untouched. The finally block
         * resets saving even on failure; otherwise later reloads would stay suppressed.
         */
        void saveChart(SfcDesignableContainer sfc) throws Exception {
            saving = true;
            try {
                ResourcePath resourceId = sfc.getResourcePath();
                ChartUIModel model = sfc.getDisplayPanel().getModel();
                String xml = model.toXml(sfcHook.getStepRegistry());

                designerContext.getProject().createOrModify(
                    resourceId, builder -> {
                        builder.setApplicationScope(1);
                        // Clearing the data first leaves "sfc.xml" as the only data entry in the
                        // resource.
                        builder.clearData();
                        builder.putData("sfc.xml", xml.getBytes(StandardCharsets.UTF_8));
                    });

                sfc.latchChanges();
            } finally {
                saving = false;
            }
        }

        @Override
        protected IDesignTool newSelectionTool() {
            return new CustomSelectionTool(SfcWorkspace.this);
        }

        /**
         * Send the message to the DesignerContext, but set it to blank if it was null.
         */
        @Override
        protected void setStatusMessage(String message) {
            // A null message is sent as an empty string; nothing is sent when there is no designer
            // context.
            if (designerContext != null) {
                designerContext.getStatusBar().setMessage(message == null ? "" : message);
            }
        }

        /**
         * Opens the custom run dialog set to start at the clicked element, preloaded with the
         * begin step's inputs, using the selected tab's resource folder path as the chart path.
         * Does nothing when no tab is selected.
         */
        private class RunFromAction extends BaseAction {
            private final transient ChartElementComponent comp;

            public RunFromAction(ChartElementComponent comp) {
                super("sfc.Workspace.RunFrom");
                this.comp = comp;
            }

            @Override
            public void actionPerformed(ActionEvent event) {
                SfcDesignableContainer container = tabs.getSelectedContainer();

                if (container != null) {
                    // Start with the begin step's inputs
                    ExpressionParamCollection params = getBeginStepParams(comp.getModel());
                    customRunDialog.withParameters(params);

                    ResourcePath id = container.getResourcePath();
                    String chartPath = id.getFolderPath();

                    ChartUIElement element = comp.getElement();
                    customRunDialog.startAt(chartPath, element);

                    customRunDialog.open();
                }
            }

            /**
             * Attempts to resolve model BEGIN step's parameters.
             *
             * @param model for a chart definition that may or may not have a BEGIN step
             * @return parameters as defined in the BEGIN step or an empty param collection
             */
            private ExpressionParamCollection getBeginStepParams(ChartUIModel model) {
                // Takes the first element that matches FIND_BEGIN. When there is no begin step, or
                // it has no INPUTS, an empty collection is returned instead, so the dialog always
                // receives a non-null collection.
                Optional<ChartUIElement> begin = Iterables.tryFind(model.getChartElements(), ChartCompiler.FIND_BEGIN);
                if (begin.isPresent()) {
                    ChartUIElement e = begin.get();
                    return e.getOrElse(BeginStepProperties.INPUTS, new ExpressionParamCollection());

                } else {
                    return new ExpressionParamCollection();
                }
            }
        }

        @Nonnull
        @Override
        public Color getEditorBackground() {
            // Uses the look-and-feel's panel background colour for the editor.
            return UIManager.getColor("Panel.background");
        }

        @Nonnull
        @Override
        public IGridSettings getGridSettings() {
            return gridSettings;
        }

        @Nonnull
        @Override
        public DesignableDelegate getItemDelegate(DesignableContainer container) {
            return delegate;
        }

        /**
         * Accepts two kinds of drop. A palette element is placed into the innermost display panel
         * under the drop point, with its location converted to that panel's grid coordinates and
         * then inserted through the palette. Exactly one tag path sets the target transition's
         * expression to the path's full string wrapped in braces. Failures are reported with an
         * error dialog.
         */
        public boolean handleDrop(Object droppedOn, DropTargetDropEvent event) {
            if (event.isDataFlavorSupported(ElementTransferHandler.ElementDataFlavor)) {
                try {
                    ChartUIElement element = (ChartUIElement) event.getTransferable()
                        .getTransferData(ElementTransferHandler.ElementDataFlavor);
                    DesignPanel panel = getSelectedDesignPanel();
                    SfcDesignableContainer dc = (SfcDesignableContainer) panel.getDesignable();
                    // The event location is in zoomed panel pixels, so it is unzoomed first and
                    // then converted into the container's coordinate space.
                    Point dropPoint = SwingUtilities.convertPoint(
                        event.getDropTargetContext().getComponent(),
                        panel.unzoom(event.getLocation()),
                        dc);

                    // findObjectsAt lists the innermost hits first and always ends with the root
                    // display panel, so the first container hit is the deepest panel under the
                    // point.
                    for (JComponent comp : delegate.findObjectsAt(dc, dropPoint)) {
                        if (delegate.isContainer(comp)) {
                            SfcDisplayPanel parent = (SfcDisplayPanel) comp;
                            Point relative = SwingUtilities.convertPoint(dc, dropPoint, parent);
                            element.set(ChartUIElement.Location, parent.java2DToCoordinates(relative));
                            SfcPalette.insertElement(SfcWorkspace.this, parent, element);
                            break;
                        }
                    }
                } catch (Exception e) {
                    ErrorUtil.showError(e);
                }
            } else if (event.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
                //noinspection unchecked
                Transferable t = event.getTransferable();

                try {
                    List<TagPath> nodes = (List<TagPath>) t.getTransferData(NodeListTransferable.FLAVOR_PATH_LIST);

                    // Any selection other than a single tag is refused.
                    if (nodes.size() != 1) {
                        return false;
                    }

                    // Fall back to the default tag provider when the path names none
                    TagPath tp = nodes.get(0);
                    if (StringUtils.isEmpty(tp.getSource())) {
                        String defaultSource = designerContext.getDefaultTagProviderName();

                        tp = new SourceAlteredTagPath(tp, defaultSource);
                    }

                    // The cast relies on findDropTarget returning only transition components for
                    // tag drags; anything else lands in the catch and is reported.
                    ChartElementComponent comp = (ChartElementComponent) droppedOn;

                    comp.getElement().set(TransitionProperties.Expression,
                        String.format("{%s}", tp.toStringFull()));
                    return true;

                } catch (Exception e) {
                    ErrorUtil.showError("Error during drop.", e);
                    return false;
                }
            }

            return false;
        }

        /**
         * For element drags the whole container is the target. For tag drags the target is the
         * first transition component under the cursor. In every other case the result is null,
         * including when the selected designable is not a chart container.
         */
        public JComponent findDropTarget(List<JComponent> itemsUnderDrop, DropTargetDragEvent event) {
            boolean isElement = event.isDataFlavorSupported(ElementTransferHandler.ElementDataFlavor);
            boolean isTags = event.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST);

            DesignPanel panel = getSelectedDesignPanel();

            if (panel.getDesignable() instanceof SfcDesignableContainer) {
                SfcDesignableContainer designable = (SfcDesignableContainer) panel.getDesignable();

                if (isElement) {
                    return designable;
                } else if (isTags) {
                    for (JComponent o : itemsUnderDrop) {
                        if (o instanceof ChartElementComponent) {
                            if (((ChartElementComponent) o).getElement().getType() == ElementType.Transition) {
                                return o;
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * When both flavors are offered, tags take precedence and get a reference action; elements
         * get a copy action; anything else is refused.
         */
        public int getAcceptableDropActions(DropTargetDragEvent event) {
            boolean isElement = event.isDataFlavorSupported(ElementTransferHandler.ElementDataFlavor);
            boolean isTags = event.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST);

            if (isTags) {
                return DnDConstants.ACTION_REFERENCE;
            } else if (isElement) {
                return DnDConstants.ACTION_COPY;
            }

            return DnDConstants.ACTION_NONE;
        }

        /**
         * Tells the generic design tooling how chart components relate. Display panels, both the
         * root and the parallel sections, act as containers and coordinate parents, and only chart
         * element components count as children. Moves and resizes snap to grid cells, with the
         * leftover pixels kept in LocationAdjust.
         */
        class Delegate extends JComponentItemDelegate {

            @Override
            public boolean isOffsettingParent(JComponent container) {
                return isContainer(container);
            }

            @Override
            public boolean isContainer(JComponent item) {
                return item instanceof SfcDisplayPanel;
            }

            @Override
            public JComponent getOffsettingParent(JComponent child) {
                return getParent(child);
            }

            @Override
            public SfcDisplayPanel getParent(JComponent child) {
                // A component counts as having a parent only if its direct Swing parent is a
                // display panel; the root display panel therefore has none.
                if (child.getParent() instanceof SfcDisplayPanel) {
                    return (SfcDisplayPanel) child.getParent();
                } else {
                    return null;
                }
            }

            @Override
            public Iterator<? extends JComponent> findChildren(JComponent container) {
                // Keeps only chart element components, so helper components in the panel are not
                // treated as items.
                Predicate<JComponent> predicate = input -> input instanceof ChartElementComponent;
                return Iterators.filter(new JComponentItemDelegate.ChildIterator(container), predicate);
            }

            @Override
            public int getChildCount(JComponent container) {
                if (container instanceof SfcDisplayPanel) {
                    SfcDisplayPanel dp = (SfcDisplayPanel) container;
                    // Subtracts the panel's exempt components so the count matches the chart
                    // elements.
                    return dp.getComponentCount() - dp.getExemptComponentCount();
                } else {
                    return 0;
                }
            }

            @Override
            public Rectangle2D getBounds(JComponent source, JComponent relativeTo, Rectangle2D rect) {
                SfcDisplayPanel parent = getParent(source);
                Rectangle rv;
                if (parent != null && source instanceof ChartElementComponent) {
                    rv = parent.calculateBounds(((ChartElementComponent) source).getElement());
                } else if (source instanceof SfcDisplayPanel) {
                    SfcDisplayPanel rootPanel = (SfcDisplayPanel) source;
                    Dimension resolution = rootPanel.getResolution();
                    ChartUIModel model = rootPanel.getModel();
                    rv = new Rectangle(0, 0, resolution.width * model.getCanvasSize().width,
                        resolution.height * model.getCanvasSize().height);
                } else {
                    rv = source.getBounds();
                }

                if (parent != null && relativeTo != parent) {
                    rv = SwingUtilities.convertRectangle(parent, rv, relativeTo);
                }

                if (rect != null) {
                    rect.setRect(rv);
                    return rect;
                } else {
                    return new Rectangle(rv);
                }
            }

            @Override
            public boolean isMovable(JComponent item) {
                // Only components inside a display panel can move, so the root canvas stays fixed.
                return getParent(item) != null;
            }

            @Override
            public boolean isLocked(JComponent item) {
                return false;
            }

            @Override
            public boolean isRotateCapable(JComponent item) {
                return false;
            }

            /**
             * Returns hits from innermost to outermost, searching at most two levels. A point on a
             * step inside parallel section P gives [step, P, root]; a point on empty canvas gives
             * [root].
             */
            @Override
            public List<JComponent> findObjectsAt(DesignableContainer container, Point point) {
                LinkedList<JComponent> hits = new LinkedList<>();

                SfcDesignableContainer dc = (SfcDesignableContainer) container;
                SfcDisplayPanel display = dc.getDisplayPanel();

                JComponent probe = getComponentAt(display, point.x, point.y);
                hits.add(display); // the root panel is ALWAYS a hit

                if (probe != display) {
                    hits.addFirst(probe);

                    if (probe instanceof SfcDisplayPanel) {
                        SfcDisplayPanel parallel = (SfcDisplayPanel) probe;
                        // Shifts the point by the section's position so it is local to the
                        // parallel panel.
                        probe = getComponentAt(parallel, point.x - parallel.getX(), point.y - parallel.getY());
                        if (probe != parallel) {
                            hits.addFirst(probe);
                        }
                    }
                }

                return hits;
            }

            /**
             * Returns the first chart element child, in index order, whose shape contains the
             * point translated into that child's coordinates, and falls back to the panel itself.
             * Swing paints index 0 topmost, so the front-most element wins.
             */
            private JComponent getComponentAt(SfcDisplayPanel panel, int x, int y) {
                for (int i = 0; i < panel.getComponentCount(); i++) {
                    Component comp = panel.getComponent(i);
                    if (comp instanceof ChartElementComponent) {
                        if (comp.contains(x - comp.getX(), y - comp.getY())) {
                            return (JComponent) comp;
                        }
                    }
                }

                return panel;
            }

            @Override
            public void addObject(JComponent parent, JComponent newChild, Rectangle2D newBounds) {

            }

            @Override
            public void moveObject(JComponent object, Point2D newLocation) {
                if (object instanceof ChartElementComponent) {
                    ChartElementComponent cec = (ChartElementComponent) object;
                    SfcDisplayPanel parent = getParent((JComponent) cec);

                    Dimension resolution = parent.getResolution();
                    Insets insets = parent.getPadding();

                    double newX = newLocation.getX() - insets.left;
                    double newY = newLocation.getY() - insets.top;
                    int x = Math.max(0, (int) Math.round(newX / resolution.width));
                    int y = Math.max(0, (int) Math.round(newY / resolution.height));

                    // In a parallel section's model the row is additionally capped at the last
                    // canvas row, height - 1.
                    if (parent.getModel().isParallelSectionModel()) {
                        y = Math.min(parent.getModel().getCanvasSize().height - 1, y);
                    }

                    int dX = (int) Math.round(newX - x * resolution.width);
                    int dY = (int) Math.round(newY - y * resolution.height);

                    cec.getElement().set(ChartUIElement.Location, new Point(x, y));
                    cec.getElement().set(ChartUIElement.LocationAdjust, new Rectangle(dX, dY, 0, 0));
                }
            }

            @Override
            public void rotateObject(JComponent object, double angle, Point2D rotationAnchor) {

            }

            @Override
            public void scaleObject(JComponent object, Rectangle2D newBounds) {
                if (object instanceof ChartElementComponent) {
                    ChartElementComponent cec = (ChartElementComponent) object;
                    if (!cec.isResizable()) {
                        moveObject((JComponent) cec, new Point2D.Double(newBounds.getX(), newBounds.getY()));
                    } else {
                        SfcDisplayPanel parent = getParent((JComponent) cec);
                        Dimension resolution = parent.getResolution();
                        Insets insets = parent.getPadding();
                        Dimension minSize = cec.getMinSize();

                        double newX = newBounds.getX() - insets.left;
                        double newY = newBounds.getY() - insets.top;
                        int x = (int) Math.round(newX / resolution.width);
                        int y = (int) Math.round(newY / resolution.height);
                        int w = Math.max(minSize.width, (int) Math.round(newBounds.getWidth() / resolution.width));
                        int h = Math.max(minSize.height, (int) Math.round(newBounds.getHeight() / resolution.height));

                        if (parent.getModel().isParallelSectionModel()) {
                            y = Math.min(parent.getModel().getCanvasSize().height - 1, y);
                        }

                        int dX = (int) Math.round(newX - x * resolution.width);
                        int dY = (int) Math.round(newY - y * resolution.height);
                        int dW = (int) Math.round(newBounds.getWidth() - w * resolution.width);
                        int dH = (int) Math.round(newBounds.getHeight() - h * resolution.height);

                        cec.getElement().set(ChartUIElement.Location, new Point(x, y));
                        cec.getElement().set(ChartUIElement.Size, new Dimension(w, h));
                        cec.getElement().set(ChartUIElement.LocationAdjust, new Rectangle(dX, dY, dW, dH));
                    }
                } else if (object instanceof SfcDisplayPanel) {
                    SfcDisplayPanel rootPanel = (SfcDisplayPanel) object;
                    Dimension resolution = rootPanel.getResolution();

                    int w = (int) Math.round(newBounds.getWidth() / resolution.width);
                    int h = (int) Math.round(newBounds.getHeight() / resolution.height);

                    ChartUIModel model = rootPanel.getModel();
                    model.setCanvasSize(new Dimension(w, h));
                }
            }

            @Override
            public void setZOrderPosition(JComponent item, int position) {

            }

            @Override
            public void notifyObjectsMoved(List<JComponent> objects, Map<JComponent, Rectangle2D> originalPositions) {
                for (JComponent c : objects) {
                    if (c instanceof ChartElementComponent) {
                        ChartElementComponent cec = (ChartElementComponent) c;
                        cec.getElement().remove(ChartUIElement.LocationAdjust);
                    }
                }

                // add the undo item
                UndoManager.getInstance().add(
                    new UndoMoveElements(originalPositions),
                    getSelectedContainer());
            }

            @Override
            public void notifyObjectsRotated(List<JComponent> objects, double angle, Point2D rotationAnchor) {

            }

            @Override
            public void copyMove(List<JComponent> objects, double dX, double dY) {
                if (objects.isEmpty()) {
                    return;
                }

                SfcDisplayPanel parent = null;
                XMLSerializer serializer = designerContext.createSerializer();
                XMLDeserializer deserializer = designerContext.createDeserializer();

                for (JComponent c : objects) {
                    if (c instanceof ChartElementComponent) {
                        ChartElementComponent cec = (ChartElementComponent) c;
                        if (ChartCompiler.isBeginStep(cec.getElement())) {
                            continue;
                        }

                        if (parent == null) {
                            parent = cec.getParent();
                            serializer.addObject(cec.getElement());
                        } else if (cec.getParent() == parent) {
                            serializer.addObject(cec.getElement());
                        }
                    }
                }

                // Nothing is done when no eligible element was found, for example when only begin
                // steps were dragged.
                if (parent == null) {
                    return;
                }

                Dimension resolution = parent.getResolution();
                // The int cast truncates toward zero: dX 45 at resolution 20 moves 2 cells, and dX
                // -45 moves -2.
                int dxLogical = (int) (dX / resolution.width);
                int dyLogical = (int) (dY / resolution.height);
                List<UUID> newIds = new ArrayList<>();

                List<ChartUIElement> copy;

                try {
                    byte[] bytes = serializer.serializeBinary(true);
                    DeserializationContext dc = deserializer.deserialize(bytes);

                    //noinspection unchecked
                    copy = new ArrayList<>(Lists.transform(dc.getRootObjects(), input -> {
                        ChartUIElement element = (ChartUIElement) input;

                        Point location = element.getLocation();
                        // Fresh ids keep the copies from colliding with the originals still in the
                        // same model.
                        element.set(ChartUIElement.Id, UUID.randomUUID());
                        element.set(ChartUIElement.Location, new Point(location.x + dxLogical, location.y + dyLogical));
                        newIds.add(element.getId());

                        if (element.getType() == ElementType.Parallel) {
                            ChartUIModel parallelModel = element.get(ParallelProperties.Children);

                            // Children of a copied parallel section also get new ids, and those
                            // ids join newIds so they are selected too.
                            for (ChartUIElement child : parallelModel.getChartElements()) {
                                child.set(ChartUIElement.Id, UUID.randomUUID());
                                newIds.add(child.getId());
                            }
                        }

                        return element;
                    }));

                } catch (SerializationException e) {
                    // On a serialization failure the problem is logged and the model is left
                    // untouched.
                    log.warn("Unable to copy-move", e);
                    return;
                }

                // Copies are added only after every one has been built, so a failure adds none of
                // them.
                for (ChartUIElement element : copy) {
                    parent.getModel().addChartElement(element);
                }

                UndoManager.getInstance().add(
                    new UndoAddElement(SfcWorkspace.this, parent.getModel(), copy, true),
                    getSelectedContainer());

                // Select the copies once pending UI events have been processed
                EventQueue.invokeLater(() -> selectElementWithIds(newIds));
            }
        }
    }

    /**
     * One instance per open container, limited to chart resources by its filter. A modification to
     * this chart's path reloads the tab, or closes it when the resource has become a folder; a
     * deletion closes it; creations are ignored.
     */
    private class ResourceChangeListener implements ProjectResourceListener {

        SfcDesignableContainer container;

        public ResourceChangeListener(SfcDesignableContainer container) {
            this.container = container;
        }

        /**
         * Ignores events while a save is running. Otherwise it reloads the container from the
         * resource, re-fires selection when this is the selected tab, and clears the selection.
         * When the new content fails to parse, the error is shown and the tab is closed.
         */
        private void updateOpenTab(ProjectResource resource) {
            if (!tabs.saving) {
                try {
                    container.update(resource);
                    if (container == tabs.getSelectedContainer()) {
                        tabs.fireSelectedContainerReSelected();
                    }

                    // The varargs overload called with no arguments sets an empty selection.
                    setSelectedItems();
                } catch (XmlParseException e) {
                    ErrorUtil.showError(e);
                    closeChart(resource.getResourcePath());
                }
            }
        }

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {

        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            resources.forEach(op -> {
                ResourcePath id = op.getResourceId().getResourcePath();
                if (Objects.equals(id, container.getResourcePath())) {
                    if (op.getResource().isFolder()) {
                        closeChart(id);
                    } else {
                        updateOpenTab(op.getResource());
                    }
                }
            });
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            signatures.forEach(op -> {
                ResourcePath id = op.getResourceId().getResourcePath();
                if (Objects.equals(id, container.getResourcePath())) {
                    closeChart(id);
                }
            });
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return ResourceFilter.newBuilder()
                .addResourceType(ChartUIModel.RESOURCE_TYPE)
                .build();
        }
    }

    /**
     * Hidden until init is called. It shows the monitoring panel's banner message and a link that
     * stops monitoring on the container passed to the most recent init.
     */
    private class MonitoringBanner extends JPanel {
        SfcDesignableContainer panel;

        JLabel message;

        public MonitoringBanner() {
            super(new MigLayout("ax 50%"));

            setBackground(TypeUtilities.toColor("#FFFFE1"));
            setBorder(new MatteBorder(1, 0, 0, 0, Color.GRAY));

            message = new JLabel();
            // The icon is loaded as a classpath resource relative to this class.
            message.setIcon(new ImageIcon(getClass().getResource("/status/eye-open.png")));

            add(message);
            add(new LinkButton(returnAction));

            setVisible(false);
        }

        /**
         * Remembers the container for the return action and refreshes the layout, since the label
         * text changes.
         */
        void init(SfcDesignableContainer panel) {
            this.panel = panel;

            message.setText(panel.getMonitoringPanel().getBannerMessage());
            revalidate();

            setVisible(true);
        }

        /**
         * Field initializers run before the constructor body, so this action already exists when
         * the constructor wraps it in the LinkButton.
         */
        private transient Action returnAction = new AbstractAction(BundleUtil.i18n("sfc.MonitorBanner.Return")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                panel.stopMonitoring();
            }
        };
    }
}
