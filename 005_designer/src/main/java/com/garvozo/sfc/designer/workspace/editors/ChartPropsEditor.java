/*
 * Edits a chart's execution mode, two boolean flags and five event scripts through a SlidingPane
 * that holds a properties pane (index 0) and a shared script editor pane (index 1). Clicking a
 * script link loads that script into the editor, slides to pane 1 and stores the link's action as
 * a pending callback. The Back button or commitEdit later runs that callback to write the editor
 * text into the model, then slides back to pane 0. setModel must be called before commitEdit or
 * any script link, because both read the model field. The edit-action delegate follows whichever
 * pane is selected.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor;
import com.garvozo.sfc.definitions.ChartExecutionMode;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ChartPropsEditor extends ElementEditor {

    /**
     * Null until setModel is called; commitEdit, updateLinkColors and every ScriptAction
     * dereference it.
     */
    private ChartUIModel model;

    private SlidingPane slider;
    private HeaderLabel header;
    private ExtensionCodeEditor editor;
    private LinkButton startButton;
    private LinkButton stopButton;
    private LinkButton cancelButton;
    private LinkButton abortButton;
    private LinkButton redundantFailoverButton;
    private JComboBox executionMode;
    private JCheckBox persistState;
    private JCheckBox redundancySync;

    /**
     * Holds the ScriptAction whose script is open in the editor; it is cleared after running so
     * that text is written to the model at most once per opening.
     */
    private Runnable commitCallback = null;
    /**
     * Installed as the editActionHandler delegate only while the script pane (index 1) is showing.
     */
    private DelegatingEditActionHandler sliderEditActionHandler =
            new DelegatingEditActionHandler(null);

    public ChartPropsEditor(DesignerContext context) {
        super(new MigLayout("fill"));

        // Filled with every ChartExecutionMode constant and not editable, so the cast in
        // commitEdit always gets one of them.
        executionMode = new JComboBox(ChartExecutionMode.values());
        executionMode.setEditable(false);

        persistState = new SelfDescribingCheckBox(true);
        persistState.setToolTipText(BundleUtil.i18n("sfc.ChartPropsEditor.PersistState.Tooltip"));

        redundancySync = new SelfDescribingCheckBox(false);
        redundancySync.setToolTipText(BundleUtil.i18n("sfc.ChartPropsEditor.RedundancySync.Tooltip"));

        JPanel props = new JPanel(new MigLayout("ins 0"));

        props.add(HeaderLabel.forKey("sfc.ChartPropsEditor.ExecutionMode"), "wrap r");
        props.add(executionMode, "gapleft 2px, wrap u");
        props.add(HeaderLabel.forKey("sfc.ChartPropsEditor.PersistState"), "spanx 2, wrap");
        props.add(persistState, "gapleft 2px, spanx 2, wrap");
        props.add(HeaderLabel.forKey("sfc.ChartPropsEditor.RedundancySync"), "spanx 2, wrap");
        props.add(redundancySync, "gapleft 2px, spanx 2, wrap");
        props.add(HeaderLabel.forKey("sfc.ChartPropsEditor.EventScripts"), "wrap r");

        // The action fields are instance initializers, which run before this constructor body, so
        // every ScriptAction already exists here; the buttons are kept so updateLinkColors can
        // recolor them.
        props.add(startButton = new LinkButton(onStartAction), "gapleft 2px");
        props.add(cancelButton = new LinkButton(onCancelAction), "wrap r");

        props.add(stopButton = new LinkButton(onStopAction), "gapleft 2px");
        props.add(abortButton = new LinkButton(onAbortAction), "wrap r");

        props.add(redundantFailoverButton = new LinkButton(onRedundantFailoverAction), "gapleft 2px, spanx 2");

        editor = new ExtensionCodeEditor(context);
        // Gives the code editor's text component a focus adapter built from this editor, the
        // slider handler and an edit handler made for that component.
        editor.getEditor().addFocusListener(createDelegatingEditActionHandlerFocusAdapter(this, sliderEditActionHandler, createCodeEditorEditActionHandler(editor.getEditor())));
        LinkButton done = new LinkButton(backAction);
        header = new HeaderLabel("");

        JPanel editorPanel = new JPanel(new MigLayout("ins 0"));
        editorPanel.add(done, "pos 0 0");
        editorPanel.add(header, "pushx, ax 50%, wrap");
        editorPanel.add(editor, "grow, push");

        slider = new SlidingPane();
        slider.add(props);
        slider.add(editorPanel);

        // Maps the selected pane to the edit delegate: 0 clears it and 1 routes edits through the
        // slider handler; any other index leaves the delegate unchanged.
        slider.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("selectedPane".equals(evt.getPropertyName())) {
                    int selectedPane = (Integer) evt.getNewValue();

                    if (0 == selectedPane) {
                        editActionHandler.setDelegate(null);
                    } else if (1 == selectedPane) {
                        editActionHandler.setDelegate(sliderEditActionHandler);
                    }
                }
            }
        });

        add(slider, "push,grow");
    }

    /**
     * Copies the three model values into the controls; nothing is written back until commitEdit.
     */
    public void setModel(ChartUIModel model) {
        this.model = model;

        executionMode.setSelectedItem(model.getExecutionMode());
        persistState.setSelected(model.isPersistState());
        redundancySync.setSelected(model.isRedundantSync());

        // Recolors the links so they reflect the new model's scripts rather than the previous
        // one's.
        updateLinkColors();
    }

    @Override
    public void commitEdit() {
        // Runs first so an open script is stored and the pane returns to properties before the
        // other fields are read.
        commitScript();

        model.setExecutionMode((ChartExecutionMode) executionMode.getSelectedItem());
        model.setPersistState(persistState.isSelected());
        model.setRedundantSync(redundancySync.isSelected());
    }

    /**
     * Used both by Back and by commitEdit; with no script open it only recolors the links and
     * selects pane 0.
     */
    protected void commitScript() {
        if (commitCallback != null) {
            commitCallback.run();
            commitCallback = null;
        }
        // Recoloring after the callback lets a script saved just now change its link color.
        updateLinkColors();
        slider.setSelectedPane(0);
    }

    private void updateLinkColors() {
        onStartAction.updateLinkButton(startButton);
        onStopAction.updateLinkButton(stopButton);
        onCancelAction.updateLinkButton(cancelButton);
        onAbortAction.updateLinkButton(abortButton);
        onRedundantFailoverAction.updateLinkButton(redundantFailoverButton);
    }

    /**
     * Saves only the open script; the mode and the two flags are written by commitEdit alone.
     */
    private Action backAction = new AbstractAction(BundleUtil.i18n("words.back"), img("chevron-left.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            commitScript();
        }
    };

    /**
     * Each subclass supplies a model getter, a model setter and a default template. The same
     * object serves as the link's action and, through Runnable, as the pending commit callback.
     */
    private abstract class ScriptAction extends AbstractAction implements Runnable {

        /**
         * Computed once when the action is constructed, by calling the subclass override;
         * updateLinkButton compares against this cached copy.
         */
        private String defaultScript = getDefaultScript();

        protected ScriptAction(String nameKey, String icon) {
            super(BundleUtil.i18n(nameKey), img(icon));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A blank script, such as null or only spaces, is replaced by the generated template,
            // so the editor never opens empty.
            String script = getScript(model);

            if (StringUtils.isBlank(script)) {
                script = getDefaultScript();
            }

            editor.setScript(script);
            // The header reuses the name and icon that the constructor gave this action.
            header.setText((String) getValue(NAME));
            header.setIcon((Icon) getValue(SMALL_ICON));

            slider.setSelectedPane(1);
            commitCallback = this;  // 'back' action will run this action when the user navigates back
        }

        /**
         * Stores the editor text even when it equals the template; updateLinkButton then still
         * shows that script as unset.
         */
        public void run() {
            String script = editor.getScript();
            commit(model, script);
        }

        protected abstract void commit(ChartUIModel model, String script);

        protected abstract String getScript(ChartUIModel model);

        protected abstract String getDefaultScript();

        /**
         * Blue marks a customised script: one that is non-blank and differs from the template.
         * Example: a never-opened link with a null script stays dark gray, and opening it and
         * pressing Back without typing stores the template, which is still dark gray.
         */
        public void updateLinkButton(LinkButton button) {
            String script = getScript(model);
            if (!StringUtils.isBlank(script) && !defaultScript.equals(script)) {
                button.setMouseUpColor(Color.BLUE);
            } else {
                button.setMouseUpColor(Color.darkGray);
            }
        }
    }

    /**
     * Reads and writes the chart's start script; its template documents the single chart argument.
     */
    private ScriptAction onStartAction = new ScriptAction("sfc.ChartPropsEditor.OnStart", "play.png") {
        protected String getScript(ChartUIModel model) {
            return model.getOnStartScript();
        }

        protected String getDefaultScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onStart")
                    .desc("This will run once when the chart is started.")
                    .arg("chart", "A reference to the chart's scope.")
                    .build(50);
        }

        @Override
        protected void commit(ChartUIModel model, String script) {
            model.setOnStartScript(script);
        }
    };

    private class ScriptLink extends LinkButton {
        public ScriptLink(Action action) {
            super(action);
        }
    }

    /**
     * Reads and writes the stop script, used on a normal stop.
     */
    private ScriptAction onStopAction = new ScriptAction("sfc.ChartPropsEditor.OnStop", "stop.png") {
        protected String getScript(ChartUIModel model) {
            return model.getOnStopScript();
        }

        protected String getDefaultScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onStop")
                    .desc("This will run once when the chart is stopped normally.")
                    .arg("chart", "A reference to the chart's scope.")
                    .build(50);
        }

        @Override
        protected void commit(ChartUIModel model, String script) {
            model.setOnStopScript(script);
        }
    };

    /**
     * Reads and writes the cancel script.
     */
    private ScriptAction onCancelAction = new ScriptAction("sfc.ChartPropsEditor.OnCancel", "cancel.png") {
        protected String getScript(ChartUIModel model) {
            return model.getOnCancelScript();
        }

        protected String getDefaultScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onCancel")
                    .desc("This will run once if the chart is cancelled.")
                    .arg("chart", "A reference to the chart's scope.")
                    .build(50);
        }

        @Override
        protected void commit(ChartUIModel model, String script) {
            model.setOnCancelScript(script);
        }
    };

    /**
     * Reads and writes the abort script; its template text points the script author to
     * chart.abortCause.
     */
    private ScriptAction onAbortAction = new ScriptAction("sfc.ChartPropsEditor.OnAbort", "error.png") {
        protected String getScript(ChartUIModel model) {
            return model.getOnAbortScript();
        }

        protected String getDefaultScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onAbort")
                    .desc("This will run once if the chart is aborted. The exception that caused the abort is available via chart.abortCause")
                    .arg("chart", "A reference to the chart's scope.")
                    .build(50);
        }

        @Override
        protected void commit(ChartUIModel model, String script) {
            model.setOnAbortScript(script);
        }
    };

    /**
     * The failover template documents three arguments, chart, activeSteps and restartAction,
     * unlike the other scripts, which document only chart.
     */
    private ScriptAction onRedundantFailoverAction = new ScriptAction("sfc.ChartPropsEditor.OnRedundantFailover",
            "redundancy.png") {

        @Override
        protected void commit(ChartUIModel model, String script) {
            model.setOnRedundantFailoverScript(script);
        }

        @Override
        protected String getScript(ChartUIModel model) {
            return model.getOnRedundantFailoverScript();
        }

        @Override
        protected String getDefaultScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onRedundantFailover")
                    .desc("This will run once if the chart is activated due to a redundancy failover.")
                    .arg("chart", "A reference to the chart's scope.")
                    .arg("activeSteps", "A reference to the steps in the chart that are about to become active.")
                    .arg("restartAction", "A dictionary containing settings that allow the chart to be cancelled, " +
                            "or set to a specified step when this script fires. Examples: restartAction.cancel=True, " +
                            "or restartAction.goto=S2")
                    .build(50);
        }
    };
}
