/*
 * Drives the side panel of the chart designer workspace for the chart container selected there. It
 * shows that chart's compile status, lists its running instances, and offers start, debug, pause,
 * resume, cancel, step and monitor actions over them. It also shows the scope variables of a
 * monitored instance, where a popup can set them, and a combo box of recordings that can be played
 * back. Selecting a container calls setCurrentPanel, which moves every listener to the new
 * container, rebuilds the scope table, recomputes the status and fetches the instance list. Each
 * instance fetch then fetches the recordings. Nearly every action and worker reads the shared
 * currentPanel field, and a self-rescheduling refreshList task keeps polling the instance list.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.sfc.ChartStateEnum;
import com.garvozo.sfc.SFCModule;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.ui.InstanceListModel;
import com.garvozo.sfc.client.vision.ChartInfoListCellRenderer;
import com.garvozo.sfc.definitions.ChartExecutionMode;
import com.garvozo.sfc.elements.steps.ExpressionParam;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.elements.steps.begin.BeginStepProperties;
import com.garvozo.sfc.recorder.EventTimeline;
import com.garvozo.sfc.recorder.RecordingMeta;
import com.garvozo.sfc.rpc.SfcRpcFunctions;
import com.garvozo.sfc.scripting.ChartInfo;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ChartUIModelListener;
import com.garvozo.sfc.uimodel.ElementType;
import com.jidesoft.grid.CategorizedTable;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.python.core.PyDictionary;

import static com.google.common.collect.Iterables.tryFind;
import static com.garvozo.ignition.common.BundleUtil.i18n;
import static java.util.stream.Collectors.toList;

/**
 * Laid out top to bottom as the design status rows, then a vertical split whose upper pane holds
 * the instance list and its buttons and whose lower pane holds the scope table and the recordings
 * row.
 */
public class ChartControlPanel extends JPanel {

    /**
     * Delay handed to executeOnce each time the instance list poll is rescheduled, both after a
     * fetch and when the workspace is not active.
     */
    private static final int INSTANCE_LIST_REFRESH_DELAY = 2000;
    private final SfcWorkspace workspace;

    /**
     * Shows compile status; setStatus sets its icon, text and tooltip together, and the designTime
     * listener enables it only at design time.
     */
    private final JLabel statusLabel;

    private final Icon okIcon;
    private final Icon warnIcon;
    private final Icon unknownIcon;

    /**
     * Toggling it fires a "showErrors" property change; isShowErrors reads its current state.
     */
    private final JCheckBox showErrors;

    /**
     * Instance list model whose update also switches the list between a fixed and a computed cell
     * height.
     */
    private final InstanceListModel listModel;
    private final JList<ChartInfo> instanceList;
    private final RecordingList recordingsList;

    /**
     * The table's model is swapped whenever the container or the scope dataset changes;
     * scopeTableModel must always be the model currently set on this table, because the renderer
     * and the popup query that field by row.
     */
    private final CategorizedTable scopeTable;
    private ChartScopeTableModel scopeTableModel;
    private CustomRunDialog customRunDialog;
    private SetValueDialog setValueDialog;

    /**
     * Container selected in the workspace, or null when none is; changed only in setCurrentPanel
     * and read by the actions, workers and listeners below.
     */
    private SfcDesignableContainer currentPanel = null;

    /**
     * Indexed by Status.ordinal(), so the order unknown, ok, warn must match the enum order
     * Unknown, Ok, Errors.
     */
    private Icon[] statusIcons;

    /**
     * Package-private logger, shared by the workers for fetch failures and by
     * updateCompilationFeedback for missing results.
     */
    LoggerEx log = SFCModule.logger("FeedbackPanel");

    /**
     * Banners whose enabled state signals whether monitoring or recordings apply to the current
     * container.
     */
    private final JComponent scopeBanner;
    private final JComponent recBanner;

    public ChartControlPanel(SfcWorkspace workspace) {
        super(new MigLayout("fillx, ins 0"));
        this.workspace = workspace;
        this.statusLabel = new JLabel();

        this.okIcon = new ImageIcon(getClass().getResource("/status/ok.png"));
        this.warnIcon = new ImageIcon(getClass().getResource("/status/warning_sign.png"));
        this.unknownIcon = new ImageIcon(getClass().getResource("/status/question_mark.png"));
        this.showErrors = new JCheckBox(i18n("sfc.Feedback.ShowErrors"));
        this.statusIcons = new Icon[] {unknownIcon, okIcon, warnIcon};

        // The model must exist before the JList that is built on it below.
        this.listModel = new CustomInstanceListModel();

        this.instanceList = new JList<ChartInfo>(this.listModel);
        instanceList.setCellRenderer(new ControlPanelListRenderer());
        // Multiple selection lets the background actions act on several instances at once;
        // monitoring still needs exactly one.
        instanceList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        this.scopeTable = new CategorizedTable();

        // DESIGN CONTROL

        add(createBanner("sfc.Feedback.DesignHeader", "/status/design.png"), "pushx, growx, wrap r");
        add(statusLabel, "pushx, growx, gapleft 8px, wrap r");
        add(showErrors, "gapleft 5px, wrap 20px");

        // CHART CONTROL

        JPanel chartControl = new JPanel(new MigLayout("ins 0, fillx"));
        chartControl.add(
                createBanner("sfc.Feedback.StatusHeader", "/status/running.png"),
                "pushx, growx, spanx 2, wrap r");

        // spany 9 lets the list span the nine link buttons stacked in the column beside it, each
        // of which ends its row with wrap 1.
        chartControl.add(new JScrollPane(instanceList), "gapleft 5px, pushx, growx, spany 9");

        chartControl.add(newLinkButton(startAction), "wrap 1, gapright 5px");
        chartControl.add(newLinkButton(customRunAction), "wrap 1, gapright 5px");
        chartControl.add(newLinkButton(debugAction), "wrap 1, gapright 5px");
        chartControl.add(newLinkButton(monitorAction), "wrap 1, gapright 5px");
        chartControl.add(newLinkButton(pauseAction), "wrap 1, gapright 5px");
        chartControl.add(newLinkButton(resumeAction), "wrap 1, gapright 5px");
        chartControl.add(newLinkButton(debugStep), "wrap 1, gapright 5px");
        chartControl.add(newLinkButton(debugResume), "wrap 1, gapright 5px");
        // The last button aligns to the top of its cell and leaves a larger gap before the section
        // ends.
        chartControl.add(newLinkButton(cancelAction), "wrap 18, ay 0%, gapright 5px");


        // CHART MONITORING

        JPanel chartMonitoring = new JPanel(new MigLayout("ins 0, fillx"));

        scopeBanner = createBanner("sfc.Feedback.MonitorHeader", "/status/eye-open.png");
        scopeBanner.setToolTipText(i18n("sfc.Feedback.MonitorTooltip"));
        // Stays disabled until the current container is monitoring; setCurrentPanel and
        // isMonitoringListener update it.
        scopeBanner.setEnabled(false);
        chartMonitoring.add(scopeBanner, "pushx,growx, wrap r");

        // Installed as the table's default renderer so category rows are styled by
        // ChartScopeTableRenderer.
        scopeTable.setDefaultCellRenderer(new ChartScopeTableRenderer(scopeTable.getDefaultCellRenderer()));
        scopeTable.addMouseListener(new ScopeTablePopupListener());
        chartMonitoring.add(new JScrollPane(scopeTable), "push, grow, gapleft 5px, wrap");

        recBanner = createBanner("sfc.Feedback.RecordingsHeader", "/status/eye-open.png");
        recBanner.setToolTipText(i18n("sfc.Feedback.RecordingsTooltip"));
        chartMonitoring.add(recBanner, "pushx,growx, wrap r");

        recordingsList = new RecordingList();
        chartMonitoring.add(recordingsList, "pushx, growx, gapleft 5px, split 2");
        chartMonitoring.add(newLinkButton(playbackAction), "gapright 3px, wrap");
        // Field initializers run before this body, so the action already exists;
        // FetchRecordingList turns it on once at least one recording is found.
        playbackAction.setEnabled(false);

        final JideSplitPane split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        split.addPane(chartControl);
        split.addPane(chartMonitoring);

        add(split, "pushx, growx");

        // Starting as Unknown also leaves the start, custom-run and debug actions disabled until a
        // compile result reports Ok.
        setStatus(
                Status.Unknown,
                i18n("sfc.Feedback.Unknown"),
                i18n("sfc.Feedback.Unknown.Tooltip"));

        // Container selection in the workspace reaches setCurrentPanel only through this listener.
        workspace.getInnerWorkspace().addDesignableWorkspaceListener(workspaceListener);

        showErrors.addItemListener(e -> {
            boolean show = e.getStateChange() == ItemEvent.SELECTED;
            // The old value is passed as the negation of the new one, so listeners always see an
            // actual change.
            firePropertyChange("showErrors", !show, show);
        });


        // Any selection change recomputes which per-instance actions apply.
        instanceList.addListSelectionListener(e -> updateActionEnabledness());

        instanceList.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onClick(MouseEvent event, Point point, int modifiers) {
                if (event.getClickCount() == 2) {
                    // A double-click runs the monitor action's body directly with a null event;
                    // that body uses only the list's selected value.
                    monitorAction.actionPerformed(null);
                }
            }
        });

        workspace.getInnerWorkspace().addPropertyChangeListener("designTime", evt -> {
            // The new value is cast to Boolean; outside design time the error toggle and the
            // status label are disabled.
            boolean designTime = (Boolean) evt.getNewValue();
            showErrors.setEnabled(designTime);
            statusLabel.setEnabled(designTime);
        });

        // Starts the polling loop; refreshList keeps rescheduling itself from then on.
        workspace.getContext().getExecutionManager().executeOnce(refreshList, INSTANCE_LIST_REFRESH_DELAY);

        this.setValueDialog = new SetValueDialog(workspace.getContext());
        this.customRunDialog = new CustomRunDialog(workspace);
    }

    /**
     * Folds a per-instance condition over the selection with AND, then requires a non-empty
     * selection, since an empty loop would leave every flag true. For example, with one Suspended
     * instance selected that is not yet monitored, monitor and the debug actions turn on; add a
     * second instance in another state and debug turns off, and monitor turns off too because it
     * needs exactly one. The start actions are not handled here; setStatus drives them.
     */
    private void updateActionEnabledness() {
        List<ChartInfo> selected = instanceList.getSelectedValuesList();

        boolean monitor = true;
        boolean pause = true;
        boolean resume = true;
        boolean cancel = true;
        boolean debug = true;

        for (ChartInfo ci : selected) {
            ChartStateEnum state = ci.getChartState();
            // An instance with no id, or one already being monitored by the current container,
            // cannot be monitored again.
            monitor &= !isMonitoring(ci.getInstanceId()) && ci.getInstanceId() != null;
            pause &= state.canBePaused();
            resume &= state.canBeResumed();
            cancel &= !state.isTerminal();
            debug &= state == ChartStateEnum.Suspended;
        }

        // Monitoring applies to exactly one instance, unlike the other actions which loop over the
        // selection.
        monitor &= selected.size() == 1;
        pause &= !selected.isEmpty();
        resume &= !selected.isEmpty();
        cancel &= !selected.isEmpty();
        debug &= !selected.isEmpty();

        monitorAction.setEnabled(monitor);
        pauseAction.setEnabled(pause);
        resumeAction.setEnabled(resume);
        cancelAction.setEnabled(cancel);
        debugResume.setEnabled(debug);
        debugStep.setEnabled(debug);

    }

    /**
     * True only when there is a current container, it is monitoring, and its monitoring panel
     * reports this instance id.
     */
    private boolean isMonitoring(UUID instance) {
        return currentPanel != null
                && currentPanel.isMonitoring()
                && currentPanel.getMonitoringPanel().isMonitoring(instance);
    }

    /**
     * Commits the editor and asks the user whether or not to run unsaved changes.
     * If there are no modifications to the chart, the method returns true without asking.
     *
     * @return true if the chart should be started, false to abort
     */
    private boolean commitAndConfirm() {
        workspace.commitEditorFrame();

        // Requires a non-null currentPanel; both callers return early when it is null.
        if (currentPanel.isChanged()) {

            int response = JOptionPane.showConfirmDialog(
                    this,
                    i18n("sfc.Feedback.Start.Changed"),
                    i18n("words.continue"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            // Any answer other than No counts as continue, including closing the dialog, which
            // yields CLOSED_OPTION.
            return response != JOptionPane.NO_OPTION;
        } else {
            return true;
        }
    }

    /**
     * Polling loop: while the workspace is active it fetches with scheduleAnother set, so done()
     * queues the next run; otherwise it only queues itself again. Either way exactly one next run
     * is queued per run.
     */
    private final Runnable refreshList = new Runnable() {
        @Override
        public void run() {
            if (workspace.isActiveWorkspace()) {
                // Reads currentPanel when the task runs, so each poll follows the container
                // selected at that moment.
                new FetchInstanceList(currentPanel, true).execute();
            } else {
                workspace.getContext().getExecutionManager().executeOnce(refreshList, INSTANCE_LIST_REFRESH_DELAY);
            }
        }
    };

    private LinkButton newLinkButton(Action a) {
        LinkButton lb = new LinkButton(a);
        lb.setMouseUpColor(Color.BLACK);
        return lb;
    }

    /**
     * Fetches the running instances off the event thread and, in done() on the event thread, loads
     * them into the list, refreshes action states, optionally reschedules polling and then fetches
     * recordings.
     */
    private class FetchInstanceList extends SwingWorker<List<ChartInfo>, Void> {
        private final SfcDesignableContainer panel;
        /**
         * Set only by refreshList; one-off fetches after an action or a selection change leave it
         * false so that no second polling loop starts.
         */
        private final boolean scheduleAnother;

        public FetchInstanceList(SfcDesignableContainer panel) {
            this(panel, false);
        }

        public FetchInstanceList(SfcDesignableContainer panel, boolean scheduleAnother) {
            this.panel = panel;
            this.scheduleAnother = scheduleAnother;
        }

        @Override
        protected List<ChartInfo> doInBackground() throws Exception {
            // With no container the list is cleared rather than queried.
            if (panel == null) {
                return new ArrayList<ChartInfo>(0);
            }

            final String projectName = workspace.getContext().getProject().getName();
            // The resource id is built from the project name and currentPanel's resource path, so
            // it is compared against each instance's resource id.
            final ProjectResourceId resourceId = new ProjectResourceId(projectName, currentPanel.getResourcePath());

            // Drops null entries, keeps only instances of this chart and orders them oldest start
            // date first.
            return workspace.getRpc().getRunningCharts().stream()
                    .filter(Objects::nonNull)
                    .filter(input -> Objects.equals(input.getResourceId(), resourceId))
                    .sorted(Comparator.comparing(ChartInfo::getStartDate))
                    .collect(toList());
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any background failure wrapped in an ExecutionException, which
                // the catch below handles.
                listModel.update(get());
                // Queued behind the current event rather than run inline, so it reads the
                // selection after the model update has been handled.
                EventQueue.invokeLater(() -> ChartControlPanel.this.updateActionEnabledness());
            } catch (Exception ex) {
                // On any failure the list is emptied instead of showing stale instances.
                listModel.update(Collections.<ChartInfo>emptyList());
                log.warn("Unable to fetch running SFC instances.", ex);
            }

            if (scheduleAnother) {
                workspace.getContext().getExecutionManager().executeOnce(ChartControlPanel.this.refreshList, INSTANCE_LIST_REFRESH_DELAY);
            }

            // Recordings are refetched after every instance fetch, whether it succeeded or not.
            new FetchRecordingList().execute();
        }
    }

    private class FetchRecordingList extends SwingWorker<List<RecordingMeta>, Void> {
        @Override
        protected List<RecordingMeta> doInBackground() throws Exception {
            // Reads currentPanel once so the null check and the path lookup use the same
            // container.
            SfcDesignableContainer panel = currentPanel;
            if (panel == null) {
                return null;
            }

            String chartPath = panel.getResourcePath().getFolderPath();
            // Recordings are browsed by this chart's folder path only; the other three filters are
            // passed as null.
            return workspace.getRpc().browseRecordings(null, null, chartPath, null);
        }

        @Override
        protected void done() {
            try {
                List<RecordingMeta> recs = get();
                // A null or empty result falls back to the shared empty array, so the combo box
                // always gets a non-null array.
                RecordingMeta[] model = NO_RECORDINGS;
                if (recs != null && !recs.isEmpty()) {
                    model = recs.toArray(new RecordingMeta[0]);
                }
                recordingsList.setRecordings(model);
                // Arrays.equals against the empty array is true only for length zero, so playback
                // is enabled exactly when one or more recordings exist.
                playbackAction.setEnabled(!Arrays.equals(model, NO_RECORDINGS));
            } catch (Exception e) {
                log.error("Unable to get instance recording list.", e);
            }
        }
    }

    /**
     * An empty list gets a fixed 36-pixel cell height; -1 hands row height back to the renderer
     * once instances exist.
     */
    private class CustomInstanceListModel extends InstanceListModel {
        @Override
        public void update(List<ChartInfo> newList) {
            super.update(newList);
            if (getSize() == 0) {
                instanceList.setFixedCellHeight(36);
            } else {
                instanceList.setFixedCellHeight(-1);
            }
        }
    }

    /**
     * An instance being monitored by the current container shows monitorIcon in place of its index
     * text; every other row is rendered by the parent class.
     */
    private class ControlPanelListRenderer extends ChartInfoListCellRenderer {
        @Override
        protected void renderIndexLabel(JLabel indexLabel, int index, ChartInfo info) {
            if (currentPanel != null &&
                    currentPanel.isMonitoring() &&
                    currentPanel.getMonitoringPanel().isMonitoring(info.getInstanceId())) {

                indexLabel.setText("");
                indexLabel.setIcon(monitorIcon);
            } else {
                super.renderIndexLabel(indexLabel, index, info);
            }
        }
    } // ControlPanelListRenderer


    /**
     * Category rows get a grey background, no border and a monospaced font; other unselected rows
     * are white, while selected rows keep the colors set by the parent renderer.
     */
    private class ChartScopeTableRenderer extends DefaultTableCellRenderer {

        Border categoryBorder = new EmptyBorder(0, 0, 0 ,0);
        Font categoryFont = new Font("Monospaced", Font.PLAIN, 12);
        TableCellRenderer renderer;

        public ChartScopeTableRenderer(TableCellRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Reads the scopeTableModel field, which must be the model currently set on the table
            // for row indexes to match.
            if (scopeTableModel.isCategoryRow(row)) {
                setBackground(Color.LIGHT_GRAY);
                setBorder(categoryBorder);
                setFont(categoryFont);
            } else if (!isSelected) {
                setBackground(Color.WHITE);
            }

            return this;
        }
    } // ChartScopeTableRenderer

    /**
     * Start and debug share StartAction; debug differs only by adding a "debug" entry with the
     * string "true" to the start parameters.
     */
    private Action startAction = new StartAction("sfc.Feedback.Start", "/status/play-circle.png");
    private Action debugAction = new StartAction("sfc.Feedback.Debug", "/status/bug.png") {
        @Override
        protected void injectParams(Map<String, Object> paramMap) {
            paramMap.put("debug", "true");
        }
    };

    /**
     * Starts one instance of the current chart: it stops if there is no container, the user
     * declines to run unsaved changes, or the execution mode is Disabled or RunAlways. It then
     * asks for the key parameter if the begin step declares one, lets a subclass add parameters,
     * calls startChart on the event thread and refreshes the instance list once.
     */
    private class StartAction extends AbstractAction {
        public StartAction(String key, String icon) {
            super(i18n(key), new ImageIcon(ChartControlPanel.class.getResource(icon)));
            putValue(Action.SHORT_DESCRIPTION, i18n(key + ".Tooltip"));
            // Disabled until setStatus reports an Ok compile result.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            if (currentPanel == null)
                return;

            if(!commitAndConfirm())
                return;

            ChartUIModel model = currentPanel.getDisplayPanel().getModel();

            ChartExecutionMode mode = model.getExecutionMode();

            if (mode == ChartExecutionMode.Disabled) {
                ErrorUtil.showWarning(i18n("sfc.Feedback.Start.Disabled"));
                return;
            }
            if (mode == ChartExecutionMode.RunAlways) {
                ErrorUtil.showWarning(i18n("sfc.Feedback.Start.RunAlways"));
                return;
            }

            Map<String, Object> paramMap = new HashMap<>();

            // A chart without a begin element starts with an empty parameter map.
            Optional<ChartUIElement> begin = tryFind(model.getChartElements(), ChartCompiler.FIND_BEGIN);

            if(begin.isPresent()) {
                ExpressionParamCollection params = begin.get().get(BeginStepProperties.INPUTS);

                if (params != null) {
                    // java.util.Optional here, unlike the Guava Optional returned by tryFind
                    // above.
                    java.util.Optional<ExpressionParam> key = params.findKeyParam();

                    if (key.isPresent()) {
                        KeyParamInputPanel keyValueUI = new KeyParamInputPanel(key.get());

                        // With null options the dialog shows the standard OK and Cancel buttons
                        // for OK_CANCEL_OPTION.
                        int ret = JOptionPane.showOptionDialog(
                                ChartControlPanel.this,
                                keyValueUI,
                                "Key Param",
                                JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null, null, null);

                        // Cancel or closing the dialog aborts the start entirely.
                        if (ret != JOptionPane.OK_OPTION) {
                            return;
                        }

                        // A value that getKeyValue cannot convert to the chosen type surfaces as
                        // ClassCastException and is shown to the user instead of starting the
                        // chart.
                        try {
                            Object keyValue = keyValueUI.getKeyValue();
                            paramMap.put(key.get().getName(), keyValue);
                        } catch (ClassCastException ex) {
                            ErrorUtil.showError(ex);
                            return;
                        }
                    }
                }
            }

            // Runs after the key value is stored, so a subclass entry under the same name would
            // replace it.
            injectParams(paramMap);

            String chartPath = currentPanel.getResourcePath().getFolderPath();
            try {
                // The start call runs on the event thread; on failure the error is shown and no
                // refresh happens.
                workspace.getRpc().startChart(workspace.getContext().getProject().getName(), chartPath, paramMap);

                // One-off refresh without rescheduling, so the new instance shows up before the
                // next poll.
                new FetchInstanceList(currentPanel).execute();
            } catch (Exception ex) {
                ErrorUtil.showError(ex);
            }
        }

        /**
         * Hook for subclasses to add start parameters; the plain start action adds none.
         */
        protected void injectParams(Map<String, Object> paramMap) {}
    }

    /**
     * Replaces the whole start flow with the custom-run dialog, so injectParams and the key
     * parameter prompt are not used here; the guards on container, unsaved changes and execution
     * mode match StartAction.
     */
    private Action customRunAction = new StartAction("sfc.Feedback.CustomRun", "/status/play-circle.png") {
        {
            putValue(Action.SHORT_DESCRIPTION, i18n("sfc.Feedback.CustomRun.Tooltip"));
        }
        @Override
        public void actionPerformed(ActionEvent evt) {
            if (currentPanel == null)
                return;


            if(!commitAndConfirm())
                return;

            ChartUIModel model = currentPanel.getDisplayPanel().getModel();

            ChartExecutionMode mode = model.getExecutionMode();

            if (mode == ChartExecutionMode.Disabled) {
                ErrorUtil.showWarning(i18n("sfc.Feedback.Start.Disabled"));
                return;
            }
            if (mode == ChartExecutionMode.RunAlways) {
                ErrorUtil.showWarning(i18n("sfc.Feedback.Start.RunAlways"));
                return;
            }

            Optional<ChartUIElement> begin = tryFind(model.getChartElements(), ChartCompiler.FIND_BEGIN);

            if(begin.isPresent()) {
                // The begin step's input parameters are handed to the dialog only when a begin
                // element exists.
                customRunDialog.withParameters(begin.get().get(BeginStepProperties.INPUTS));
            }

            String chartPath = currentPanel.getResourcePath().getFolderPath();
            customRunDialog.open(chartPath);

            // Refreshes the instance list once after the dialog call returns.
            new FetchInstanceList(currentPanel).execute();
        }
    };

    /**
     * Prompt for a key parameter: a text field plus a dropdown of Integer, Long, Float, Double and
     * String, with the text converted to the chosen class on request.
     */
    private class KeyParamInputPanel extends JPanel {

        JTextField textField;
        JComboBox typeDropdown;

        public KeyParamInputPanel(ExpressionParam keyParam) {
            super(new MigLayout());

            this.textField = new JTextField();
            // A combo box built from a non-empty array selects its first item, so Integer is the
            // default type.
            this.typeDropdown = new JComboBox(new Object[]{
                    Integer.class,
                    Long.class,
                    Float.class,
                    Double.class,
                    String.class
            });

            typeDropdown.setRenderer(new ComboListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    if(value != null) {
                        // Shows each class by its simple name, for example "Double" instead of
                        // "java.lang.Double".
                        setText(((Class) value).getSimpleName());
                    }

                    return this;
                }
            });

            add(new HeaderLabel(String.format("Key parameter \"%s\":", keyParam.getName())), "spanx 2, wrap");
            add(textField, "wmin 150px, pushx, growx");
            add(typeDropdown);
        }

        /**
         * Get the key value as an object of the chosen data type
         * @return a java Number or String
         * @throws ClassCastException if the string value cannot be converted to the chosen datatype
         */
        public Object getKeyValue() throws ClassCastException {
            Class type = (Class) typeDropdown.getSelectedItem();

            // For example, text "42" with Long selected is passed to TypeUtilities.coerce together
            // with Long.class.
            return TypeUtilities.coerce(textField.getText(), type);
        }
    }

    /**
     * Starts monitoring the single selected instance in the current container and disables itself,
     * since that instance now counts as monitored.
     */
    private Action monitorAction = new AbstractAction(i18n("sfc.Feedback.View"), new ImageIcon(getClass().getResource("/status/eye-open.png"))) {
        {
            putValue(Action.SHORT_DESCRIPTION, i18n("sfc.Feedback.View.Tooltip"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ChartInfo chart = instanceList.getSelectedValue();
            if (chart != null) {
                UUID instanceId = chart.getInstanceId();
                currentPanel.startMonitoring(instanceId);
                // updateActionEnabledness would reach the same result on the next selection change
                // through isMonitoring.
                setEnabled(false);
            }
        }
    };

    /**
     * The background actions send one RPC per selected instance in list order; an exception stops
     * the loop, so instances after the failing one get no call.
     */
    private Action pauseAction = new BackgroundAction("sfc.Feedback.Pause", "pause.png") {
        @Override
        protected void executeRpc(SfcRpcFunctions rpc, List<ChartInfo> charts) throws Exception {
            for (ChartInfo chart : charts) {
                rpc.pauseChart(chart.getInstanceId());
            }
        }
    };

    private Action resumeAction = new BackgroundAction("sfc.Feedback.Resume", "play.png") {
        @Override
        protected void executeRpc(SfcRpcFunctions rpc, List<ChartInfo> charts) throws Exception {
            for (ChartInfo chart : charts) {
                rpc.resumeChart(chart.getInstanceId());
            }
        }
    };

    private Action cancelAction = new BackgroundAction("sfc.Feedback.Cancel", "stop.png") {
        @Override
        protected void executeRpc(SfcRpcFunctions rpc, List<ChartInfo> charts) throws Exception {
            for (ChartInfo chart : charts) {
                rpc.cancelChart(chart.getInstanceId());
            }
        }
    };

    /**
     * Icon paths beginning with "/" are used as given instead of under "/status/".
     */
    private final Action debugStep = new BackgroundAction("sfc.Debug.Step", "/img/1163-next2.png") {
        @Override
        protected void executeRpc(SfcRpcFunctions rpc, List<ChartInfo> charts) throws Exception {
            for (ChartInfo chart : charts) {
                rpc.debugStep(chart.getInstanceId());
            }
        }
    };

    private final Action debugResume = new BackgroundAction("sfc.Debug.Resume", "/img/1159-forward3.png") {
        @Override
        protected void executeRpc(SfcRpcFunctions rpc, List<ChartInfo> charts) throws Exception {
            for (ChartInfo chart : charts) {
                rpc.debugResume(chart.getInstanceId());
            }
        }
    };

    /**
     * Loads the selected recording through the RPC on the event thread and plays it back in the
     * current container; a failed load is reported and leaves the container as it was.
     */
    private final Action playbackAction = new AbstractAction(i18n("sfc.Feedback.Playback"), new ImageIcon(getClass().getResource("/status/play.png"))) {
        {
            putValue(Action.SHORT_DESCRIPTION, i18n("sfc.Feedback.Playback.Tooltip"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RecordingMeta meta = (RecordingMeta)recordingsList.getSelectedItem();
            if (meta != null) {
                try {
                    EventTimeline recording = workspace.getRpc().loadRecording(meta.getFile());
                    currentPanel.startMonitoring(meta, recording);
                }
                catch (Exception ex) {
                    ErrorUtil.showError("Error loading chart recording.", ex);
                }
            }
        }
    };


    /**
     * Base for the actions that act on every selected instance: it shows a loading icon, runs the
     * RPC in a SwingWorker, restores the icon and refreshes the list afterwards.
     */
    private abstract class BackgroundAction extends AbstractAction {
        private Icon icon;

        BackgroundAction(String nameKey, String icon) {
            super(i18n(nameKey));
            // For example "pause.png" becomes "/status/pause.png", while "/img/1163-next2.png" is
            // kept unchanged.
            String iconPath = icon.startsWith("/") ? icon : "/status/" + icon;
            this.icon = new ImageIcon(ChartControlPanel.class.getResource(iconPath));
            putValue(Action.SMALL_ICON, this.icon);
            putValue(Action.SHORT_DESCRIPTION, i18n(nameKey + ".Tooltip"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Copies the selection when the action fires, so later selection changes do not affect
            // the running RPC; an empty selection does nothing.
            Object[] array = instanceList.getSelectedValues();
            List<ChartInfo> list = new ArrayList<>(array.length);
            for(Object o : array) list.add((ChartInfo) o);

            if (list.size() > 0) {
                executeAction(list);
            }
        }

        private void executeAction(List<ChartInfo> info) {
            // The loading icon stays until done() restores the icon kept in the field.
            putValue(Action.SMALL_ICON, LoadingLabel.LOADING_GIF);

            // Captured so the refresh below is skipped if another container was selected while the
            // RPC ran; setCurrentPanel has already fetched that one.
            final SfcDesignableContainer container = currentPanel;
            new SwingWorker<Boolean, Void>() {
                @Override
                protected Boolean doInBackground() throws Exception {
                    executeRpc(workspace.getRpc(), info);

                    return true;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (ExecutionException ex) {
                        // Shows the underlying exception thrown by executeRpc rather than its
                        // ExecutionException wrapper.
                        ErrorUtil.showError(ex.getCause());
                    } catch (InterruptedException e) {
                        // not expected: the task has already finished when done() runs
                    }
                    // Restored on every outcome, success or failure.
                    putValue(Action.SMALL_ICON, icon);

                    if (currentPanel == container){
                        new FetchInstanceList(container).execute();
                    }
                }
            }.execute();
        }

        protected abstract void executeRpc(SfcRpcFunctions rpc, List<ChartInfo> charts) throws Exception;
    }

    /**
     * Section header label: an opaque bold label with an icon, a grey background, a line border
     * and small inner padding.
     */
    protected JComponent createBanner(String key, String icon) {
        JLabel banner = new AntialiasLabel(i18n(key));
        banner.setIcon(new ImageIcon(getClass().getResource(icon)));
        banner.setForeground(Color.BLACK);
        banner.setBackground(new Color(195, 198, 200));
        banner.setBorder(IgnitionSwingUtilities.compoundBorder(
                new LineBorder(new Color(178, 177, 174)),
                new EmptyBorder(2, 4, 2, 4)));
        banner.setOpaque(true);
        banner.setFont(new Font("Dialog", Font.BOLD, 13));

        return banner;
    }

    public boolean isShowErrors() {
        return showErrors.isSelected();
    }

    /**
     * Attached to the root display panel and to every parallel block's display panel, so a new
     * result from any of them recomputes the overall status.
     */
    private PropertyChangeListener compilationResultsListener = evt -> {
        updateCompilationFeedback();
    };

    /**
     * Runs setCurrentPanel again with the same container, so listeners, status, scope table and
     * instance list are rebuilt for the display panel's new model.
     */
    private PropertyChangeListener modelChangedListener = evt -> setCurrentPanel(currentPanel);

    /**
     * Gathers compile results from the root display panel and every parallel block; if any one is
     * missing the status is Unknown. Otherwise success requires all to succeed and the counts are
     * summed. For example, a root with 0 errors and 1 warning plus a parallel with 0 errors and 2
     * warnings gives Ok with warnings 3; if the parallel instead failed with 2 errors, it is
     * Errors with 2 errors and 1 warning.
     */
    private void updateCompilationFeedback() {

        // Shown when no container is selected.
        if (currentPanel == null) {
            statusLabel.setIcon(unknownIcon);
            statusLabel.setText("No chart");
            return;
        }

        List<ChartCompilationResults> resultList = new LinkedList<>();

        // check root
        SfcDisplayPanel displayPanel = currentPanel.getDisplayPanel();
        Optional<ChartCompilationResults> rootResults = displayPanel.getCompilationResults();
        if (!rootResults.isPresent()) {
            log.debug("Root panel has no compilation results");
            setStatus(Status.Unknown,
                      i18n("sfc.Feedback.Unknown"),
                      i18n("sfc.Feedback.Unknown.Tooltip"));
            return;
        } else {
            resultList.add(rootResults.get());
        }

        // and now parallel blocks
        for(ChartUIElement parallel : Iterables.filter(displayPanel.getModel().getChartElements(), ElementType.Parallel.matcher)) {
            // Each parallel block's panel is looked up as a child component of the root display
            // panel by the element's id.
            SfcDisplayPanel parallelComp = (SfcDisplayPanel)displayPanel.getComponent(parallel.getId());

            if(parallelComp!=null) {
                Optional<ChartCompilationResults> parallelResults = parallelComp.getCompilationResults();
                if (!parallelResults.isPresent()) {
                    log.debug("Parallel panel has no compilation results.");
                    setStatus(Status.Unknown,
                              i18n("sfc.Feedback.Unknown"),
                              i18n("sfc.Feedback.Unknown.Tooltip"));
                    return;
                } else {
                    resultList.add(parallelResults.get());
                }
            } else {
                log.debug("Parallel component not found for parallel block.");
                setStatus(Status.Unknown,
                          i18n("sfc.Feedback.Unknown"),
                          i18n("sfc.Feedback.Unknown.Tooltip"));
                return;
            }
        }

        boolean  success      = true;
        int      errorCount   = 0;
        int      warningCount = 0;

        // aggregate statistics
        for (ChartCompilationResults results : resultList) {
            success      &= results.isSuccessful();
            errorCount   += results.getErrorCount();
            warningCount += results.getWarningCount();
        }

        if (success) {
            if(warningCount == 0) {
                setStatus(Status.Ok,
                          i18n("sfc.Feedback.Ok"),
                          i18n("sfc.Feedback.Ok.Tooltip"));
            } else {
                setStatus(Status.Ok,
                          i18n("sfc.Feedback.OkWithWarnings", warningCount),
                          i18n("sfc.Feedback.Ok.Tooltip"));
            }
        } else {
            setStatus(Status.Errors,
                    i18n("sfc.Feedback.Errors"),
                    i18n("sfc.Feedback.Errors.Tooltip", errorCount, warningCount));
        }
    }

    /**
     * Ok, with or without warnings, is the only status that enables the start, custom-run and
     * debug actions.
     */
    private void setStatus(Status status, String message, String tooltip) {
        statusLabel.setIcon(statusIcons[status.ordinal()]);
        statusLabel.setText(message);
        statusLabel.setToolTipText(tooltip);
        startAction.setEnabled(status == Status.Ok);
        customRunAction.setEnabled(status == Status.Ok);
        debugAction.setEnabled(status == Status.Ok);
    }

    /**
     * The ordinal order indexes statusIcons, so reordering constants changes which icon is shown.
     */
    private enum Status {
        Unknown,
        Ok,
        Errors
    }

    /**
     * Moves every listener from the old container to the new one, then sets the field, updates the
     * banners and recordings combo, rebuilds the scope table model, recomputes status and fetches
     * the instance list. Removal must run before currentPanel is reassigned because it reads the
     * old container through that field.
     */
    private void setCurrentPanel(SfcDesignableContainer panel) {
        if (currentPanel != null) {
            SfcDisplayPanel displayPanel = currentPanel.getDisplayPanel();

                // Only parallel panels present now are detached here; parallels added while the
                // container was current got the listener through rootModelListener.
                for(ChartUIElement parallel : Iterables.filter(displayPanel.getModel().getChartElements(), ElementType.Parallel.matcher)) {
                    SfcDisplayPanel parallelComp = (SfcDisplayPanel)displayPanel.getComponent(parallel.getId());

                    if(parallelComp!=null){
                        parallelComp.removePropertyChangeListener("compilationResults", compilationResultsListener);
                    }
                }

            displayPanel.removePropertyChangeListener("compilationResults", compilationResultsListener);
            displayPanel.getModel().removeChartUIModelListener(rootModelListener);
            displayPanel.removePropertyChangeListener("model", modelChangedListener);
            currentPanel.removePropertyChangeListener("scopeDataset", scopeTableListener);
            currentPanel.removePropertyChangeListener("monitoring", isMonitoringListener);
        }

        if (panel != null) {
            SfcDisplayPanel displayPanel = panel.getDisplayPanel();

            for(ChartUIElement parallel : Iterables.filter(displayPanel.getModel().getChartElements(), ElementType.Parallel.matcher)) {
                SfcDisplayPanel parallelComp = (SfcDisplayPanel)displayPanel.getComponent(parallel.getId());
                if(parallelComp!=null) {
                    parallelComp.addPropertyChangeListener("compilationResults", compilationResultsListener);
                }
            }

            displayPanel.addPropertyChangeListener("compilationResults", compilationResultsListener);
            displayPanel.getModel().addChartUIModelListener(rootModelListener);
            displayPanel.addPropertyChangeListener("model", modelChangedListener);
            panel.addPropertyChangeListener("scopeDataset", scopeTableListener);
            panel.addPropertyChangeListener("monitoring", isMonitoringListener);
        }

        // Assigned only after the listeners have moved, since the removal block above goes through
        // the old value.
        currentPanel = panel;
        recBanner.setEnabled(currentPanel != null);
        recordingsList.setEnabled(currentPanel != null);
        scopeBanner.setEnabled(currentPanel != null && currentPanel.isMonitoring());

        // The scope table shows the monitoring panel's dataset when monitoring, otherwise a model
        // built from null.
        scopeTableModel = new ChartScopeTableModel(currentPanel!=null && currentPanel.isMonitoring() ? currentPanel.getMonitoringPanel().getScopeDataset() : null);
        scopeTable.setModel(scopeTableModel);

        updateCompilationFeedback();
        // One-off fetch for the new container, which also refreshes its recordings.
        new FetchInstanceList(panel).execute();
    }

    /**
     * Rebuilds the table model for each new scope dataset and keeps the selected row index if it
     * is still in range and not a category row; for example row 5 selected and a new dataset of 4
     * rows leaves nothing selected.
     */
    private PropertyChangeListener scopeTableListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            Dataset newDataset = (Dataset) evt.getNewValue();
            int selectedRow = scopeTable.getSelectedRow();
            scopeTableModel = new ChartScopeTableModel(newDataset);
            scopeTable.setModel(scopeTableModel);
            if (selectedRow >= 0 && selectedRow < scopeTable.getRowCount() && !scopeTableModel.isCategoryRow(selectedRow)) {
                scopeTable.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    };

    /**
     * Keeps the scope banner in step with the current container's monitoring state.
     */
    private PropertyChangeListener isMonitoringListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            scopeBanner.setEnabled(currentPanel != null && currentPanel.isMonitoring());
        }
    };

    /**
     * Only additions matter: a new parallel block gets the compilation listener so its results
     * feed the overall status.
     */
    private ChartUIModelListener rootModelListener = new ChartUIModelListener(){

        @Override
        public void structureChanged() {}

        @Override
        public void elementAdded(ChartUIElement element) {
            if(element.getType()==ElementType.Parallel && currentPanel != null) {
                // The component for the new element is looked up on a later event rather than
                // immediately; if none is found then, no listener is attached.
                EventQueue.invokeLater(() -> {
                    SfcDisplayPanel dp = currentPanel.getDisplayPanel();
                    SfcDisplayPanel parallelComp = (SfcDisplayPanel)dp.getComponent(element.getId());
                    if(parallelComp!=null) {
                        parallelComp.addPropertyChangeListener("compilationResults", compilationResultsListener);
                    }
                });
            }
        }

        @Override
        public void elementRemoved(ChartUIElement element) {}
    };

    /**
     * Any container other than null is cast to SfcDesignableContainer; null clears the panel.
     */
    DesignableWorkspaceListener workspaceListener = new DesignableWorkspaceAdapter() {
        @Override
        public void containerSelected(DesignableContainer container) {
            if (container == null) {
                setCurrentPanel(null);
            } else {
                setCurrentPanel((SfcDesignableContainer)container);
            }
        }
    };

    /**
     * A combobox populated with RecordingMeta instances.
     */
    private static class RecordingList extends JComboBox {

        /**
         * Last array handed to setRecordings, compared against the next one to decide whether the
         * model must be rebuilt.
         */
        RecordingMeta[] recordings;

        public RecordingList() {
            recordings = NO_RECORDINGS;
            setEditable(false);
            setRenderer(new RecordingRenderer());
            // Starts with an empty model, which the renderer shows as the no-recordings entry.
            setModel(new DefaultComboBoxModel<RecordingMeta>(NO_RECORDINGS));
            // As wide as a run's date from the first layout, which the workspace's split keeps.
            setPrototypeDisplayValue(new RecordingMeta("", null, new Date(), null));
        }

        /**
         * A null argument becomes the empty array. The model is rebuilt when the length differs,
         * the new array is empty, or any position holds a recording with a different instance id;
         * otherwise the current model and the user's selection are kept. For example, a poll that
         * returns the same three recordings in the same order leaves the selection untouched.
         */
        public void setRecordings(RecordingMeta[] newRecordings) {
            if (newRecordings == null) {
                newRecordings = NO_RECORDINGS;
            }

            boolean doUpdate = false;

            // Check for null or different
            if ((recordings == null) != (newRecordings == null)) {
                doUpdate = true;
            }

            if (recordings != null && newRecordings != null) {
                // An empty new array always rebuilds, so the combo box drops back to the empty
                // model.
                if (recordings.length != newRecordings.length || newRecordings.length == 0) {
                    doUpdate = true;
                } else {
                    // Scan to look for difference
                    for (int i = 0; i < recordings.length; i++) {
                        // Compared by instance id position by position, so the same recordings in
                        // a different order also trigger a rebuild.
                        if (!recordings[i].getInstanceId().equals(newRecordings[i].getInstanceId())) {
                            doUpdate = true;
                            break;
                        }
                    }
                }
            }

            if (doUpdate) {
                setModel(new DefaultComboBoxModel<RecordingMeta>(newRecordings));
            }
            recordings = newRecordings;
        }
    }

    /**
     * A null value, which the empty model shows as its selected item, renders as the localized
     * no-recordings text in its own colors; otherwise the run start is shown as formatted by %s.
     */
    protected static class RecordingRenderer extends ComboListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value == null) {
                label.setBackground(new Color(221,231,238));
                label.setForeground(new Color(0,21,110));
                label.setText(i18n("sfc.Messages.NoRecordings"));
            } else {
                label.setText(String.format("%s", ((RecordingMeta)value).getRunStart()));
            }
            return label;
        }
    }


    /**
     * Listener for determining when to show a popup that allows users to change
     * the value of variables of the monitored chart instance.
     */
    private class ScopeTablePopupListener extends MouseAdapter {

        /**
         * Single popup reused for every trigger; it holds only the set-value item.
         */
        JPopupMenu popup;

        ScopeTablePopupListener() {
            popup = new JPopupMenu();
            // setValueAction is a field of this class, so its initializer has already run when
            // this constructor body adds it.
            popup.add(new JMenuItem(setValueAction));

            // When the popup opens, select the table row under it
            popup.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The popup's top-left is placed at the click point, so converting that origin
                // into table coordinates finds the clicked row; selecting it lets setValueAction
                // act on that row.
                SwingUtilities.invokeLater(() -> {
                    Point location = SwingUtilities.convertPoint(popup, new Point(0,0), scopeTable);
                    int rowAtPoint = scopeTable.rowAtPoint(location);
                    if (rowAtPoint != -1) {
                        scopeTable.setRowSelectionInterval(rowAtPoint, rowAtPoint);
                    }
                });
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {}
            });
        }


        // The popup trigger event differs by platform, so every mouse event is checked.

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {

            if (e.isPopupTrigger()) {
                // A popup is offered only when the current container is monitoring and its
                // monitoring panel has an instance id.
                boolean monitoringInstance = currentPanel != null && currentPanel.isMonitoring() && currentPanel.getMonitoringPanel().getInstanceId() != null;


                if(monitoringInstance) {
                    int row = scopeTable.rowAtPoint(e.getPoint());

                    // Clicks on a category row or below the last row show no popup.
                    if (row != -1 && !scopeTableModel.isCategoryRow(row)) {
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        }

        /**
         * Sets one variable of the monitored instance: the name comes from column 0 of the
         * selected row and the value from SetValueDialog. Chart scope rows set chart variables;
         * other rows set variables of the step whose id the model gives for that row.
         */
        Action setValueAction = new AbstractAction("Set value...") {
            @Override
            public void actionPerformed(ActionEvent event) {
                int row = scopeTable.getSelectedRow();

                if (row != -1) {
                    UUID chartInstance = null;

                    if (currentPanel != null && currentPanel.isMonitoring()) {
                        chartInstance = currentPanel.getMonitoringPanel().getInstanceId();
                    }

                    if (chartInstance != null) {
                        try {
                            String propName = String.valueOf(scopeTable.getValueAt(row, 0));

                            Object newValue = setValueDialog.show(workspace.getContext().getFrame(), propName);

                            // Compared by identity against the dialog's cancel marker, so any
                            // other returned object, including null, is sent.
                            if (newValue != SetValueDialog.CANCEL_OPTION) {
                                PyDictionary propMap = new PyDictionary();
                                propMap.put(propName, newValue);

                                if (scopeTableModel.isChartScopeRow(row)) {
                                    workspace.getRpc().setVariables(chartInstance, propMap);
                                } else {
                                    String stepId = scopeTableModel.getStepId(row);
                                    if (stepId != null) {
                                        // UUID.fromString throws on a malformed id; the catch
                                        // below shows that error like any RPC failure.
                                        workspace.getRpc().setVariables(chartInstance, UUID.fromString(stepId), propMap);
                                    } else {
                                        ErrorUtil.showError("Error retrieving step id while setting");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ErrorUtil.showError(e);
                        }
                    }
                }
            }
        };
    }

    /**
     * Shared empty array used as the default combo box model and as the Arrays.equals reference
     * for there being no recordings.
     */
    private static RecordingMeta[] NO_RECORDINGS = new RecordingMeta[0];
}
