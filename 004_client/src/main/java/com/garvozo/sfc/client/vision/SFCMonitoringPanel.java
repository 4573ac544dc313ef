/*
 * Shows running chart instances in a grouped list on the left, a live view of the selected
 * instance with debug step and resume buttons, and a table of that instance's scope data below.
 * Selecting a row calls setInstanceId. When the component is running, that tears down the current
 * SfcInstanceMonitor and builds a new one, whose "scopeDataset" and "instanceSuspended" events
 * then drive the scope table and the debug buttons. While running, FetchInstanceList polls the
 * gateway every 1.5 seconds and refreshes the list without losing the selection. A popup on the
 * list pauses, resumes or cancels charts, and right-clicks on chart elements are passed to an
 * optional "onPopupTrigger" extension function.
 */
package com.garvozo.sfc.client.vision;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SyntheticaSafeGroupList;
import com.garvozo.ignition.client.util.gui.table.DatasetTableModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.SystemUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.sfc.client.SfcInstanceMonitor;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.client.ui.InstanceListModel;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ElementType;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.jidesoft.list.AbstractGroupableListModel;
import com.jidesoft.list.GroupList;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.PartialLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.python.core.PyObject;

public class SFCMonitoringPanel extends AbstractVisionPanel implements ExtensibleComponent{
    private static final LoggerEx log = LogUtil.getLogger("SFC.MonitorPanel");

    /**
     * One RPC proxy is shared by list polling, the debug buttons and the popup actions, and every
     * call to it is made from a SwingWorker background thread rather than the event thread.
     */
    private final SfcRpcFunctions rpc = ModuleRPCFactory.create("com.garvozo.sfc", SfcRpcFunctions.class);
    /**
     * Localized fallback used both as the sort key and as the group label when a chart path is
     * null, so instances without a path sort and group together.
     */
    private final String unknown = BundleUtil.i18n("words.unknown");

    /**
     * Null while no instance is selected or the component is stopped. startupMonitor creates it
     * and shutdownMonitor clears it, so setters check for null before forwarding to it.
     */
    private SfcInstanceMonitor monitor;

    private final GroupList instanceList;
    private final InstanceGroupableListModel instanceListModel;
    private final JTable scopeTable;
    private final JScrollPane scrollPane;
    private final JideSplitPane listSplit;
    private final JideSplitPane tableSplit;
    private final ScrollablePanel nothingToShow;

    private final DebugPanel debugPanel;

    /**
     * Null means no instance; getInstanceId reports that as an empty string.
     */
    private UUID instanceId;
    private Dataset scopeDataset;
    /**
     * Zoom, legend and pane flags are kept here so they can be applied to each new monitor and at
     * startup, since a monitor is rebuilt on every instance change.
     */
    private float zoom = .75f;
    private boolean instanceListVisible = true;
    private boolean scopeTableVisible = true;
    private boolean legendVisible = true;

    public SFCMonitoringPanel(){
        super(new BorderLayout());
        setOpaque(false);

        instanceListModel = new InstanceGroupableListModel();
        instanceList = new SyntheticaSafeGroupList(instanceListModel);
        // The cell renderer overrides renderIndexLabel with an empty body, so that step does
        // nothing for any row in this list.
        instanceList.setCellRenderer(new ChartInfoListCellRenderer() {
            @Override
            protected void renderIndexLabel(JLabel indexLabel, int index, ChartInfo info) {
                //no op
            }
        });
        // Built only for its side effect: its constructor adds a mouse listener to instanceList
        // that holds the popup, so no field is needed to keep it.
        new InstancePopup();
        instanceList.setGroupCellRenderer(new GroupCellRenderer());
        // Single selection matches listSelectionListener, which follows just one selected value.
        instanceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        scopeTable = new JTable();
        scrollPane = new JScrollPane();
        debugPanel = new DebugPanel();

        JLabel nothingSelectedLabel = new JLabel(BundleUtil.i18n("sfc.MonitorPanel.NothingSelected"));
        nothingSelectedLabel.setFont(HeaderLabel.FONT);
        nothingSelectedLabel.setForeground(Color.gray);

        nothingToShow = new ScrollablePanel(new MigLayout("fill"));
        nothingToShow.setScrollableTracksViewportHeight(true);
        nothingToShow.setScrollableTracksViewportWidth(true);
        nothingToShow.setBackground(Color.white);
        nothingToShow.add(nothingSelectedLabel, "push, ax 50%, ay 50%");

        scrollPane.setViewportView(nothingToShow);

        // use a panel to host the scroll pane and debug controls
        JPanel scrollAndDebug = new JPanel(new MigLayout("ins 0"));
        scrollAndDebug.add(scrollPane, "push, grow");
        // With MigLayout's hidemode 3 a hidden debug panel takes no space, so the chart view fills
        // the area while the chart is not suspended.
        scrollAndDebug.add(debugPanel, "newline, growx, hidemode 3");

        tableSplit = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        tableSplit.addPane(scrollAndDebug);
        // use a scroll pane to host the table in case it's a wide variable (like a JsonObject)
        tableSplit.addPane(new JScrollPane(scopeTable));

        listSplit = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        // Pane 0 of listSplit is the instance list and pane 1 of tableSplit is the scope table;
        // the visibility setters rely on these indexes.
        listSplit.addPane(new JScrollPane(instanceList));
        listSplit.addPane(tableSplit);
        add(listSplit, BorderLayout.CENTER);

        // Field initializers run before the constructor body, so listSelectionListener is already
        // non-null here even though it is declared below.
        instanceList.addListSelectionListener(listSelectionListener);
    }

    /**
     * Maps the selected row to an instance id. No selection, or any selected value that is not a
     * ChartInfo, passes null, which clears the instance and shows the placeholder.
     */
    private ListSelectionListener listSelectionListener = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            Object selected = instanceList.getSelectedValue();
            String selectedId = null;
            if(selected instanceof ChartInfo){
                selectedId = ((ChartInfo)selected).getInstanceId().toString();
            }
            setInstanceId(selectedId);
        }
    };

    /**
     * Relays each scope dataset published by the monitor to the table and to this panel's own
     * bound property.
     */
    private PropertyChangeListener scopeDatasetListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateScopeDataset((Dataset)evt.getNewValue());
        }
    };

    /**
     * Shows the debug buttons only while the monitored instance is suspended, and hides them again
     * on resume.
     */
    private PropertyChangeListener breakpointListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // this event is fired when we suspend and resume
            boolean suspended = (boolean)evt.getNewValue();
            debugPanel.setVisible(suspended);
        }
    };


    /**
     * Starts the self-rescheduling list poll and the monitor for any preset instance id. Divider
     * positions are set in a later event because sizes are still zero before layout; for a height
     * of 600, the table divider lands at 500, leaving about 100 pixels for the scope table.
     */
    protected void onStartup() {
        new FetchInstanceList().execute();
        startupMonitor();
        // wait for layout to finish then set divider
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(instanceListVisible){
                    listSplit.setDividerLocation(0,180);
                }
                if(scopeTableVisible){
                    tableSplit.setDividerLocation(0, getHeight() - 100);
                }
            }
        });
    }

    /**
     * Only the monitor needs explicit teardown; the polling chain ends by itself because each step
     * checks isComponentRunning.
     */
    protected void onShutdown() {
        shutdownMonitor();
    }

    /**
     * Listeners are detached so a discarded monitor can no longer update this panel.
     * updateScopeDataset(null) then empties the table and tells property listeners the data is
     * gone.
     */
    private void shutdownMonitor(){
        if(monitor != null){
            monitor.shutdown();
            monitor.removePropertyChangeListener("scopeDataset", scopeDatasetListener);
            monitor.removePropertyChangeListener("instanceSuspended", breakpointListener);
            monitor = null;
            debugPanel.setVisible(false);
            updateScopeDataset(null);
        }
    }

    /**
     * Context menus on the monitor's element components are routed to popupDispatchListener. Zoom
     * and legend are copied from the stored fields because a fresh monitor starts with its own
     * defaults. The debug panel is set from the current suspended state, since the listener only
     * reports later changes.
     */
    private void startupMonitor(){
        if(instanceId != null) {
            monitor = new SfcInstanceMonitor(context, instanceId) {
                @Override
                protected void addContextMenuMouseListener(JComponent component) {
                    component.addMouseListener(popupDispatchListener);
                }
            };

            monitor.addPropertyChangeListener("scopeDataset", scopeDatasetListener);
            monitor.addPropertyChangeListener("instanceSuspended", breakpointListener);
            monitor.setOpaque(false);
            monitor.setZoom(zoom);
            monitor.setLegendVisible(legendVisible);
            debugPanel.setVisible(monitor.isInstanceSuspended());
            scrollPane.setViewportView(monitor);
        }
        else {
            scrollPane.setViewportView(nothingToShow);
            debugPanel.setVisible(false);
        }
    }

    public void setInstanceListVisible(boolean instanceListVisible) {
        this.instanceListVisible = instanceListVisible;
        // Hiding pane 0 collapses the list inside the split; the flag also stops onStartup from
        // moving that divider.
        listSplit.getPaneAt(0).setVisible(instanceListVisible);
    }

    public boolean isInstanceListVisible() {
        return instanceListVisible;
    }

    public void setScopeTableVisible(boolean scopeTableVisible) {
        this.scopeTableVisible = scopeTableVisible;
        // Pane 1 of tableSplit is the scroll pane holding the scope table.
        tableSplit.getPaneAt(1).setVisible(scopeTableVisible);
    }

    public boolean isScopeTableVisible() {
        return scopeTableVisible;
    }

    public boolean isLegendVisible() {
        return legendVisible;
    }

    public void setLegendVisible(boolean legendVisible) {
        this.legendVisible = legendVisible;
        if(monitor != null){
            monitor.setLegendVisible(legendVisible);
        }
    }

    @Transient
    public String getInstanceId() {
        return instanceId == null ? "" : instanceId.toString();
    }

    @Transient
    public void setInstanceId(String instanceId) {
        UUID newInstanceId = null;
        if (StringUtils.isNotBlank(instanceId)) {
            try {
                newInstanceId = UUID.fromString(instanceId);
            } catch (Exception e) {
                log.warn("Bad instance id format", e);
            }
        }
        if (!Objects.equal(this.instanceId, newInstanceId)) {
            String old = getInstanceId();
            this.instanceId = newInstanceId;
            firePropertyChange("instanceId", old, getInstanceId());
            if (isComponentRunning()) {
                shutdownMonitor();
                startupMonitor();
            }
        }
    }

    public Dataset getScopeDataset() {
        return scopeDataset;
    }

    public void setScopeDataset(Dataset scopeDataset) {
        // no-op
    }

    /**
     * The table gets a new model on every update instead of mutating the old one; the property
     * event lets bindings on scopeDataset follow the monitor.
     */
    private void updateScopeDataset(Dataset newScopeDataset){
        Dataset oldScopeDataset = scopeDataset;
        scopeDataset = newScopeDataset;

        scopeTable.setModel(new DatasetTableModel(newScopeDataset));

        firePropertyChange("scopeDataset", oldScopeDataset, newScopeDataset);
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        if(monitor != null){
            monitor.setZoom(zoom);
        }
    }

    /**
     * Fetches running charts off the event thread and sorts them. Two entries whose resource ids
     * compare equal with == are ordered by start date, earlier first. All others are ordered by
     * chart path, with null paths replaced by the unknown text. The list groups follow this order.
     */
    private class FetchInstanceList extends SwingWorker<List<ChartInfo>, Void> {

        @Override
        protected List<ChartInfo> doInBackground() throws Exception {
            List<ChartInfo> charts = rpc.getRunningCharts();
            Collections.sort(charts, new Comparator<ChartInfo>() {
                @Override
                public int compare(ChartInfo o1, ChartInfo o2) {
                    if(o1.getResourceId() == o2.getResourceId()){
                        return o1.getStartDate().compareTo(o2.getStartDate());
                    }
                    else {
                        String s1 = StringUtils.defaultString(o1.getChartPath(), unknown);
                        String s2 = StringUtils.defaultString(o2.getChartPath(), unknown);
                        return s1.compareTo(s2);
                    }
                }
            });
            return charts;
        }

        /**
         * Runs on the event thread. get() rethrows any failure from the fetch, which turns the
         * component quality to Error_IO instead of Good. Whether the fetch succeeded or failed,
         * one follow-up fetch is scheduled 1500 ms later while the component is running, so each
         * chain has only one fetch in flight.
         */
        @Override
        protected void done() {
            try {
                // The selection is read before update() because replacing the list contents can
                // clear or move it. It is restored later on the row of the same instance, matched by
                // instance id, and stays cleared when that instance has left the list.
                Object selected = instanceList.getSelectedValue();
                instanceListModel.update(get());
                // The condition also checks the saved selection's type, so the loop is skipped
                // when nothing was selected before the update.
                for(int i = 0; selected instanceof ChartInfo && i < instanceList.getModel().getSize(); i++){
                    Object row = instanceList.getModel().getElementAt(i);
                    if(row instanceof ChartInfo && ((ChartInfo)row).getInstanceId().equals(((ChartInfo)selected).getInstanceId())){
                        Later.select(instanceList, i);
                    }
                }
                updateQuality("instanceList$COMM", QualityCode.Good);
            } catch (Exception e) {
                log.error("Unable to get instance instanceList.",e);
                updateQuality("instanceList$COMM", QualityCode.Error_IO);
            }
            if(isComponentRunning()){
                context.getExecutionManager().executeOnce(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at run time because the component may have stopped during
                        // the 1.5 second delay.
                        if(isComponentRunning()){
                            new FetchInstanceList().execute();
                        }
                    }
                }, 1500L);
            }


        }
    }

    /**
     * Holds the step and resume buttons. A click on either disables both until its RPC completes,
     * so this panel never sends a step and a resume at the same time.
     */
    private class DebugPanel extends JPanel {

        DebugPanel() {
            super(new MigLayout("ins 0, ax 50%"));

            add(new JButton(step));
            add(new JButton(resume));
        }


        /**
         * Field initializers run before the DebugPanel constructor body, so step and resume are
         * built by the time the buttons are added. Each one's action refers to the other only when
         * clicked.
         */
        private final Action step = new AbstractAction(BundleUtil.i18n("sfc.Debug.Step"), new ImageIcon(getClass().getResource("/img/step-forward.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setEnabled(false);
                resume.setEnabled(false);
                new SendStepMessage().execute();
            }
        };

        private class SendStepMessage extends SwingWorker<Void, Void> {
            @Override
            protected Void doInBackground() throws Exception {
                // instanceId is read on the worker thread when the request runs, not when the
                // button was pressed.
                rpc.debugStep(instanceId);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                }
                catch (Exception ex) {
                    log.warn("Error sending debug step.", ex);
                }

                // Both buttons are re-enabled whether the request succeeded or failed; failures
                // are only logged.
                step.setEnabled(true);
                resume.setEnabled(true);
            }
        }

        private final Action resume = new AbstractAction(BundleUtil.i18n("sfc.Debug.Resume"), new ImageIcon(getClass().getResource("/img/play.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setEnabled(false);
                step.setEnabled(false);
                new SendResumeMessage().execute();
            }
        };

        private class SendResumeMessage extends SwingWorker<Void, Void> {
            @Override
            protected Void doInBackground() throws Exception {
                rpc.debugResume(instanceId);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                }
                catch (Exception ex) {
                    log.warn("Error sending debug resume.", ex);
                }

                step.setEnabled(true);
                resume.setEnabled(true);
            }
        }
    }

    /**
     * Wraps InstanceListModel for the grouped list. Inner list events are re-fired with this model
     * as their source, so the GroupList sees changes from the model it holds.
     */
    private class InstanceGroupableListModel extends AbstractGroupableListModel {
        InstanceListModel innerModel = new InstanceListModel();

        InstanceGroupableListModel() {
            innerModel.addListDataListener(new ListDataListener() {
                @Override
                public void intervalAdded(ListDataEvent e) {
                    fireIntervalAdded(InstanceGroupableListModel.this, e.getIndex0(), e.getIndex1());
                }

                @Override
                public void intervalRemoved(ListDataEvent e) {
                    fireIntervalRemoved(InstanceGroupableListModel.this, e.getIndex0(), e.getIndex1());
                }

                @Override
                public void contentsChanged(ListDataEvent e) {
                    fireContentsChanged(InstanceGroupableListModel.this, e.getIndex0(), e.getIndex1());
                }
            });
        }

        public void update(List<ChartInfo> newList) {
            innerModel.update(newList);
        }

        @Override
        public int getSize() {
            return innerModel.getSize();
        }

        @Override
        public Object getElementAt(int index) {
            return innerModel.getElementAt(index);
        }

        @Override
        public Object getGroupAt(int i) {
            // The group of a row is its chart path, or the unknown text when the path is null,
            // which matches the fallback used when sorting.
            return StringUtils.defaultString(innerModel.getElementAt(i).getChartPath(), SFCMonitoringPanel.this.unknown);
        }
    }


    /**
     * Context menu for the instance list; actions mirrors the menu items so each one can be
     * refreshed before the menu is shown.
     */
    private class InstancePopup extends JPopupMenu{
        List<ChartInstanceAction> actions = new ArrayList<>(3);

        InstancePopup(){
            add(new ChartInstanceAction("sfc.Actions.Pause") {
                @Override
                public void executeAction(UUID instance) throws Exception {
                    rpc.pauseChart(instance);
                }

                @Override
                protected boolean evaluateEnabled(ChartInfo info) {
                    return  info.getChartState().canBePaused();
                }
            });

            add(new ChartInstanceAction("sfc.Actions.Resume") {
                @Override
                public void executeAction(UUID instance) throws Exception {
                    rpc.resumeChart(instance);
                }

                @Override
                protected boolean evaluateEnabled(ChartInfo info) {
                    return info.getChartState().canBeResumed();
                }
            });

            add(new ChartInstanceAction("sfc.Actions.Cancel") {
                @Override
                public void executeAction(UUID instance) throws Exception {
                    rpc.cancelChart(instance);
                }

                @Override
                protected boolean evaluateEnabled(ChartInfo info) {
                    return !info.getChartState().isTerminal();
                }
            });

            // Uses the list's current selection rather than the row under the pointer. Every
            // action is re-initialized with it, so with no ChartInfo selected all three items are
            // disabled.
            instanceList.addMouseListener(new CommonMouseAdapter() {
                @Override
                protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                    Object selected = instanceList.getSelectedValue();
                    ChartInfo info = null;
                    if(selected instanceof ChartInfo){
                        info = (ChartInfo)selected;
                    }
                    for(ChartInstanceAction action: actions){
                        action.init(info);
                    }
                    show(instanceList, point.x, point.y);
                }
            });
        }

        /**
         * Adds the action to both the menu and the actions list, which keeps the two in step.
         */
        private void add(ChartInstanceAction action) {
            super.add(action);
            actions.add(action);
        }

        /**
         * The action's state comes from init, which is called before each show. Clicking uses the
         * ChartInfo stored at that point.
         */
        private abstract class ChartInstanceAction extends AbstractAction{
            ChartInfo currentChartInfo;

            ChartInstanceAction(String nameKey){
                super(BundleUtil.i18n(nameKey));
                setEnabled(false);
            }

            public void init(ChartInfo info){
                // Enabled only for a non-null ChartInfo that passes the subclass check. For
                // example, Cancel is disabled once the chart state is terminal.
                setEnabled(info != null && evaluateEnabled(info));
                currentChartInfo = info;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if(currentChartInfo != null){
                    // The instance id is captured at click time and the RPC runs in the
                    // background; any failure is shown to the user from done().
                    new ActionWorker(currentChartInfo.getInstanceId()).execute();
                }
            }

            protected abstract void executeAction(UUID instance) throws Exception;
            protected abstract boolean evaluateEnabled(ChartInfo info);

            private class ActionWorker extends SwingWorker<Void, Void> {
                final UUID instance;

                private ActionWorker(UUID instance) {
                    this.instance = instance;
                }

                @Override
                protected Void doInBackground() throws Exception {
                    executeAction(instance);
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }

        }
    }

    /**
     * Draws group header rows bold on a fixed light background, or on the list's selection
     * background when selected, with a partial line border and a left inset.
     */
    private static class GroupCellRenderer extends DefaultListCellRenderer{
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            label.setBackground(isSelected ? list.getSelectionBackground() : new Color(221, 231, 238));
            label.setForeground(new Color(0, 21, 110));
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            label.setBorder(BorderFactory.createCompoundBorder(
                    new PartialLineBorder(Color.LIGHT_GRAY, 1, 2),
                    BorderFactory.createEmptyBorder(2,6,2,2)));
            return label;
        }
    }

    /**
     * The monitor attaches this listener to its chart element components. It does nothing unless
     * an onPopupTrigger extension function is defined. It then gathers the element id and type,
     * the step factory id for steps only, and the chart and element states from the monitor's last
     * status.
     */
    private MouseListener popupDispatchListener = new CommonMouseAdapter() {
        @Override
        protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
            if(ExtensionFunction.isDefined(SFCMonitoringPanel.this, "onPopupTrigger")){
                // The cast relies on this listener being added only through
                // addContextMenuMouseListener on chart element components.
                ChartElementComponent cec = (ChartElementComponent)event.getComponent();
                ChartUIElement element = cec.getElement();
                UUID elementId = element.getId();
                String stepType = null;
                if(element.getType() == ElementType.Step){
                    stepType = (String)element.get(ChartStepProperties.FactoryId);
                }
                String chartState = null;
                String elementState = null;
                PyObject stepScopeDict = null;
                // With no last status, chartState, elementState and stepScopeDict all stay null.
                // elementState also stays null when the status has no entry for this element.
                Optional<ChartStatus> status = monitor.getLastStatus();
                if(status.isPresent()) {
                    ChartStatus cs = status.get();
                    chartState = cs.getChartState().toString();
                    ChartStatus.ElementStatus es = cs.getElementStatus().get(elementId);
                    if(es != null) {
                        elementState = es.getElementState().toString();
                        // if the element is a step that's active...
                        if(element.getType() == ElementType.Step) {
                            try {
                                JSONObject json = cs.getChartScopeJson();
                                JSONObject activeSteps = json.getJSONObject("activeSteps");
                                // and has scope data...
                                if(activeSteps.has(elementId.toString())) {
                                    JSONObject stepScope = activeSteps.getJSONObject(elementId.toString());
                                    // return said data as a PyDictionary
                                    stepScopeDict = SystemUtilities.jsonDecode(stepScope.toString());
                                }
                            } catch (JSONException e) { }
                        }
                    }
                }
                // The script receives these arguments in this order: event, instanceId, chart
                // state, element id, element type, element state, location, step type and step
                // scope.
                ExtensionFunction.invoke(SFCMonitoringPanel.this, log, "onPopupTrigger", Void.class, null,
                        new Object[]{event, instanceId, chartState, elementId, element.getType().toString(), elementState, element.getLocation(), stepType, stepScopeDict });
            }
        }
    };

    /**
     * Set through setExtensionFunctions and read by ExtensionFunction.isDefined and invoke to find
     * "onPopupTrigger"; it stays null until set.
     */
    Map<String, ExtensionFunction> extensionFunctions = null;
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;
    }
}
