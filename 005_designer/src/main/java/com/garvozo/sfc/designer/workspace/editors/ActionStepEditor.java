/*
 * Edits an action step of a chart in the designer: its name, free-text notes, and a list of
 * scripts. The list holds at most one start, one stop and one error-handler script, plus any
 * number of timer scripts. A SlidingPane holds two panes: the main panel with the list and notes
 * at index 0, and an EditorHolder showing one script's code editor at index 1. Choosing an entry
 * slides to pane 1, and the back action commits it and slides back. ScriptListModel wraps the
 * element's script properties in ActionScriptEditor entries sorted by order value. A script editor
 * writes its code back only after it has been displayed once, and commitEdit commits the notes and
 * every listed script.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.scripteditor.component.ExtensionCodeEditor;
import com.garvozo.sfc.designer.api.AbstractStepEditor;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.designer.api.StepConfigFactory;
import com.garvozo.sfc.elements.steps.action.ActionStepProperties;
import com.garvozo.sfc.elements.steps.action.ActionTimerScript;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;

public class ActionStepEditor extends AbstractStepEditor implements ActionStepProperties {
    /**
     * Passed to every ExtensionCodeEditor that the inner script editors create.
     */
    private final DesignerContext context;

    private JTextArea notesText;
    private JList list;
    /**
     * Replaced on every setElement call; the inner editors reach the current one through this
     * field, for example to refresh their row after a commit.
     */
    private ScriptListModel listModel;
    /**
     * Offers the four kinds of new action; updateEnabled greys out the start, stop and
     * error-handler items once that script exists, while the timer item stays enabled so several
     * timers can be added.
     */
    private JPopupMenu newActionMenu;
    private EditorHolder editorHolder;
    /**
     * Pane 0 is the main panel and pane 1 the EditorHolder, in the order they are added below;
     * every setSelectedPane call in this class relies on these indices.
     */
    private SlidingPane slider;

    public ActionStepEditor(DesignerContext context, ChartUIModel chartModel) {
        super(new BorderLayout(), chartModel);
        this.context = context;

        notesText = new JTextArea();
        list = new JList();
        // Keeps the default text, which comes from each entry's toString, and adds the entry's own
        // icon; the cast holds because the list is only given a ScriptListModel.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setIcon(((ActionScriptEditor) value).getIcon());
                return this;
            }
        });
        newActionMenu = new JPopupMenu();
        newActionMenu.add(newStartScript);
        newActionMenu.add(newStopScript);
        newActionMenu.add(newTimerAction);
        newActionMenu.add(newErrorHandler);

        JPanel actionPane = new JPanel(new MigLayout("ins 0"));
        actionPane.add(HeaderLabel.forKey("sfc.ActionEditor.Actions"), "wrap r");
        // The list spans the three rows taken by the add, edit and delete buttons stacked to its
        // right.
        actionPane.add(new JScrollPane(list), "gapleft 2px, pushx, grow, spany 3");
        actionPane.add(newButton(add), "wrap 2");
        actionPane.add(newButton(edit), "wrap 2");
        actionPane.add(newButton(delete), "pushy, ay 0%");

        JPanel notesPane = new JPanel(new MigLayout("ins 0"));
        notesPane.add(HeaderLabel.forKey("sfc.ActionEditor.Notes"), "wrap r");
        notesPane.add(new JScrollPane(notesText), "gapleft 2px, gapright 23px, push, grow");

        JideSplitPane split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        split.addPane(actionPane);
        split.addPane(notesPane);

        JPanel mainPanel = new JPanel(new MigLayout("fill"));
        mainPanel.add(HeaderLabel.forKey("words.name"), "wrap r");
        mainPanel.add(nameValidator, "gapleft 2px, pushx, growx, gapright 8px, wrap u");
        mainPanel.add(split, "push, grow");

        // Name and notes each get a focus adapter wrapping an edit handler made for that text
        // component, the same pattern the inner code editors use with their own delegating
        // handlers.
        name.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createJTextComponentEditActionHandler(name)));
        notesText.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createJTextComponentEditActionHandler(notesText)));

        editorHolder = new EditorHolder();

        slider = new SlidingPane();
        slider.add(mainPanel);
        slider.add(editorHolder);
        // Keeps the edit action delegate in step with the visible pane: on pane 0 it is cleared,
        // on pane 1 it points at the EditorHolder's handler, which forwards to the displayed
        // script editor's handler. Other indices leave it unchanged.
        slider.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("selectedPane".equals(evt.getPropertyName())) {
                    int selectedPane = (Integer) evt.getNewValue();
                    if (0 == selectedPane) {
                        editActionHandler.setDelegate(null);
                    } else if (1 == selectedPane) {
                        editActionHandler.setDelegate(editorHolder.getEditActionHandler());
                    }
                }
            }
        });

        add(slider, BorderLayout.CENTER);

        // A double press on the list opens the selected entry; a single press does nothing here.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                ActionScriptEditor editor = (ActionScriptEditor) list.getSelectedValue();
                if (editor != null && e.getClickCount() == 2) {
                    edit(editor);
                }
            }
        });
    }

    /**
     * Binds the editor to another element and returns to the main pane, so a script editor left
     * open for the previous element is no longer shown.
     */
    @Override
    public void setElement(ChartUIElement element) {
        super.setElement(element);
        notesText.setText(element.get(NOTES));

        // A fresh model is built for each element, so the data listener below is registered on
        // that new model and the previous model is dropped from the list.
        listModel = new ScriptListModel(element);
        list.setModel(listModel);
        listModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalRemoved(ListDataEvent e) {
                updateEnabled();
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                updateEnabled();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                updateEnabled();
            }
        });
        // Called directly because building the model fires no list events, so the menu would
        // otherwise keep the previous element's enabled state.
        updateEnabled();

        slider.setSelectedPane(0);
    }

    /**
     * Commits the superclass state, then the notes, then asks every listed script to commit;
     * entries not displayed since they were created stay inactive and write nothing, so their
     * stored values are left as they were.
     */
    @Override
    public void commitEdit() {
        super.commitEdit();
        element.set(NOTES, notesText.getText());

        for (int i = 0; i < list.getModel().getSize(); i++) {
            ((ActionScriptEditor) list.getModel().getElementAt(i)).commit();
        }
    }

    /**
     * Ignores null, which the new-script actions pass when the start, stop or error-handler script
     * already exists. The holder is filled before sliding so pane 1 shows the chosen script.
     */
    private void edit(ActionScriptEditor editor) {
        if (editor != null) {
            editorHolder.setEditor(editor);
            slider.setSelectedPane(1);
        }
    }

    /**
     * Only the singleton kinds are checked; the timer item is never disabled here.
     */
    private void updateEnabled() {
        newStartScript.setEnabled(!listModel.containsStartScript());
        newStopScript.setEnabled(!listModel.containsStopScript());
        newErrorHandler.setEnabled(!listModel.containsErrorHandlerScript());
    }

    /**
     * Holds one entry per script, sorted by getOrder: start first, then timers in TIMER_SCRIPTS
     * array order, then stop, then the error handler. For example, a step with a start script, two
     * timers and an error handler gives orders MIN_VALUE, 0, 1 and MAX_VALUE. Additions go through
     * insert, which re-sorts and reports the one new row; deletions report the removed row.
     */
    private class ScriptListModel extends AbstractListModel {
        List<ActionScriptEditor> scripts = new ArrayList<ActionScriptEditor>();
        /**
         * Compares with Integer.compareTo instead of subtracting, since the extreme order values
         * of the start and error-handler entries would overflow a difference.
         */
        private Comparator<ActionScriptEditor> order = new Comparator<ActionScriptEditor>() {
            @Override
            public int compare(ActionScriptEditor o1, ActionScriptEditor o2) {
                Integer v1 = o1.getOrder();
                Integer v2 = o2.getOrder();
                return v1.compareTo(v2);
            }
        };

        /**
         * Singleton entries are created only for properties the element already has, so a step
         * without a stop script shows no stop row until one is added.
         */
        ScriptListModel(ChartUIElement element) {
            if (element.contains(START_SCRIPT))
                scripts.add(new StartScriptEditor(element));

            if (element.contains(STOP_SCRIPT))
                scripts.add(new StopScriptEditor(element));

            if (element.contains(ERROR_HANDLER_SCRIPT))
                scripts.add(new ErrorHandlerScriptEditor(element));

            // getNonNull supplies an empty array when no timers are stored, so the loop then adds
            // nothing.
            ActionTimerScript[] array = element.getNonNull(TIMER_SCRIPTS, new ActionTimerScript[0]);
            for (ActionTimerScript script : array) {
                TimerScriptEditor d = new TimerScriptEditor(element, script);
                scripts.add(d);
            }

            Collections.sort(scripts, order);
        }

        /**
         * Matches the exact class with ==, not an instanceof test.
         */
        private boolean contains(Class c) {
            for (ActionScriptEditor d : scripts) {
                if (d.getClass() == c)
                    return true;
            }
            return false;
        }

        public boolean containsStartScript() {
            return contains(StartScriptEditor.class);
        }

        public boolean containsStopScript() {
            return contains(StopScriptEditor.class);
        }

        public boolean containsErrorHandlerScript() {
            return contains(ErrorHandlerScriptEditor.class);
        }

        /**
         * The new row's index is only known after sorting, so it is looked up afterwards and
         * reported as a one-row interval; the ListDataListener set in setElement then refreshes
         * the menu state.
         */
        private int insert(ActionScriptEditor editor) {
            scripts.add(editor);
            Collections.sort(scripts, order);
            int index = scripts.indexOf(editor);
            fireIntervalAdded(this, index, index);
            return index;
        }

        /**
         * Unlike the singleton scripts, a timer is appended to the element's TIMER_SCRIPTS array
         * right away with a default header script, so it exists in the element even if never
         * opened. ArrayUtils.add returns a new, longer array, which is set back on the element.
         * The new timer has the highest timer index, so it sorts after existing timers and before
         * a stop script. element here is the outer editor's current element.
         */
        public ActionScriptEditor addTimerScript() {
            String defaultScript = ExtensionCodeEditor.headerBuilder()
                    .name("onTimer")
                    .desc("This will run at a fixed interval while the step is active.")
                    .arg("chart", "A reference to the chart's scope.")
                    .arg("step", "A reference to this step's scope.")
                    .build(50);

            ActionTimerScript script = new ActionTimerScript();
            script.setScript(defaultScript);

            ActionTimerScript[] array = element.getNonNull(TIMER_SCRIPTS, new ActionTimerScript[0]);
            array = ArrayUtils.add(array, script);
            element.set(TIMER_SCRIPTS, array);

            TimerScriptEditor editor = new TimerScriptEditor(element, script);
            insert(editor);
            return editor;
        }

        /**
         * Fires a change for this entry's row so the list redraws its label, for example a timer
         * whose interval was edited.
         */
        public void update(ActionScriptEditor editor) {
            int index = scripts.indexOf(editor);
            fireContentsChanged(this, index, index);
        }

        /**
         * The element gets no START_SCRIPT here; the property is written only when the new entry
         * commits after being displayed, at which point its editor was seeded with the onStart
         * template. Returns null when a start script already exists.
         */
        public ActionScriptEditor addStartScript() {
            if (!containsStartScript()) {
                StartScriptEditor d = new StartScriptEditor(element);
                insert(d);
                return d;
            }
            return null;
        }

        /**
         * Same pattern as addStartScript, for the stop script.
         */
        public ActionScriptEditor addStopScript() {
            if (!containsStopScript()) {
                StopScriptEditor d = new StopScriptEditor(element);
                insert(d);
                return d;
            }
            return null;
        }

        /**
         * Same pattern as addStartScript, for the error-handler script.
         */
        public ActionScriptEditor addErrorHandlerScript() {
            if (!containsErrorHandlerScript()) {
                ErrorHandlerScriptEditor d = new ErrorHandlerScriptEditor(element);
                insert(d);
                return d;
            }
            return null;
        }

        /**
         * Removes the entry, has it drop its own data from the element, then reports the removed
         * row. index must be a valid row, which the delete action ensures by checking for a
         * selection.
         */
        public void delete(int index) {
            ActionScriptEditor editor = scripts.remove(index);
            editor.delete();
            fireIntervalRemoved(this, index, index);
        }

        @Override
        public int getSize() {
            return scripts.size();
        }

        @Override
        public ActionScriptEditor getElementAt(int index) {
            return scripts.get(index);
        }
    }

    /**
     * Each list entry is also the panel shown in EditorHolder; setEditor casts it to JComponent,
     * so every implementation must be a component.
     */
    private interface ActionScriptEditor {
        void commit();

        Icon getIcon();

        String getDisplayKey();

        void delete();

        int getOrder();

        void notifyDisplayed();

        EditActionHandler getEditActionHandler();
    }

    /**
     * Pane 1 of the slider: a back link, a header with the entry's icon and name, and a panel
     * holding the one script editor being shown.
     */
    private class EditorHolder extends JPanel {
        private JPanel holder;
        private JLabel header;
        private ActionScriptEditor currentEditor;
        /**
         * Forwards to the shown editor's handler; the slider listener installs this handler as the
         * outer delegate while pane 1 is visible.
         */
        private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);

        private EditorHolder() {
            super(new MigLayout("fill"));
            LinkButton done = new LinkButton(backAction);
            header = new HeaderLabel("");
            holder = new JPanel(new BorderLayout());
            add(done, "pos 7 7");
            add(header, "pushx, ax 50%, wrap");
            add(holder, "grow, push");
        }

        /**
         * Replaces the shown editor and retargets the handler before the component is swapped in.
         * notifyDisplayed is queued with invokeLater so it runs after the current event finishes,
         * and it reads currentEditor at the time it runs.
         */
        public void setEditor(ActionScriptEditor editor) {
            currentEditor = editor;
            header.setIcon(editor.getIcon());
            header.setText(BundleUtil.i18n(editor.getDisplayKey()));
            holder.removeAll();
            editActionHandler.setDelegate(editor.getEditActionHandler());
            holder.add((JComponent) editor, BorderLayout.CENTER);
            holder.revalidate();
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    currentEditor.notifyDisplayed();
                }
            });
        }

        /**
         * Commits the shown script before sliding back, so its code and, for a timer, its list
         * label are updated; currentEditor is cleared so a second back press commits nothing.
         */
        private Action backAction = new AbstractAction(BundleUtil.i18n("words.back"), ElementEditor.img("chevron-left.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (currentEditor != null) {
                    currentEditor.commit();
                    currentEditor = null;
                }
                slider.setSelectedPane(0);
            }
        };

        public EditActionHandler getEditActionHandler() {
            return editActionHandler;
        }
    }


    /**
     * Editor for one timer entry of the element's TIMER_SCRIPTS array, identified by the
     * ActionTimerScript object it was built with.
     */
    private class TimerScriptEditor extends JPanel implements ActionScriptEditor {
        private ChartUIElement element;
        private ActionTimerScript script;
        private JSpinner interval;
        private ExtensionCodeEditor editor;
        private ImageIcon icon = ElementEditor.img("timer.png");
        private boolean active = false;
        private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);

        public TimerScriptEditor(ChartUIElement element, ActionTimerScript script) {
            super(new MigLayout("ins 0, fill"));
            this.element = element;
            this.script = script;

            // Arrow steps change the interval by 250 ms, with 0 as the lower bound.
            interval = new JSpinner(new SpinnerNumberModel(script.getInterval(), 0, Long.MAX_VALUE, 250.0));

            editor = new ExtensionCodeEditor(context);
            editor.setAutoAdjustLineNumbers(false);
            editor.getEditor().addFocusListener(createDelegatingEditActionHandlerFocusAdapter(this, editActionHandler,
                    createCodeEditorEditActionHandler(editor.getEditor())));
            add(editor, "push, grow, wrap");
            add(HeaderLabel.forKey("sfc.ActionEditor.Timer.Interval"), "split, ax 50%");
            add(interval, "gapleft 2px, wmax 95px");
            add(new JLabel("ms"));
        }

        @Override
        public void commit() {
            // active is set only by notifyDisplayed, which is also where the code editor first
            // receives the script, so an entry never shown leaves its script object alone.
            if (active) {
                // The spinner value is read as a Number and truncated to whole milliseconds with
                // longValue.
                script.setInterval(((Number) interval.getValue()).longValue());
                script.setScript(editor.getScript());
                listModel.update(this);
            }
        }

        @Override
        public void delete() {
            // ArrayUtils.removeElement returns a copy without the first element equal to script,
            // which is stored back; if script is absent the contents stay the same.
            ActionTimerScript[] array = element.getNonNull(TIMER_SCRIPTS, new ActionTimerScript[0]);
            array = ArrayUtils.removeElement(array, script);
            element.set(TIMER_SCRIPTS, array);
        }

        @Override
        public Icon getIcon() {
            return icon;
        }

        @Override
        public String toString() {
            long interval = script.getInterval();

            // Sub-minute intervals that aren't whole seconds are shown in milliseconds
            String duration;
            // Example: 1500 gives "1,500ms" in an English locale, being under a minute and not a
            // whole second; 2000 and 90500 both go to FormatUtil.formatDuration, the latter
            // because it is not under a minute.
            if (interval < 60000L && interval % 1000 != 0) {
                duration = String.format("%,dms", interval);
            } else {
                duration = FormatUtil.formatDuration(interval);
            }

            return BundleUtil.i18n("sfc.ActionEditor.Timer") + " @ " + duration;
        }

        @Override
        public String getDisplayKey() {
            return "sfc.ActionEditor.Timer";
        }

        @Override
        public int getOrder() {
            // The order is the script's current position in the element's array, looked up on
            // every call, so deleting an earlier timer moves later ones up; a script no longer in
            // the array gives -1.
            ActionTimerScript[] array = element.getNonNull(TIMER_SCRIPTS, new ActionTimerScript[0]);
            return ArrayUtils.indexOf(array, script);
        }

        @Override
        public void notifyDisplayed() {
            // Reloads the code editor from the script object on every display, so reopening shows
            // what the last commit stored.
            active = true;
            editor.setScript(script.getScript());
        }

        @Override
        public EditActionHandler getEditActionHandler() {
            return editActionHandler;
        }
    }

    /**
     * Shared editor for the start, stop and error-handler scripts, each stored as one string
     * property of the element; subclasses supply the property, label key, icon, template and
     * order.
     */
    private abstract class BasicScriptEditor extends JPanel implements ActionScriptEditor {
        protected ChartUIElement element;
        protected ExtensionCodeEditor editor;
        protected Icon icon;
        protected String displayKey;
        protected Property<String> scriptProperty;
        protected boolean active = false;
        private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);

        public BasicScriptEditor(ChartUIElement element, Property<String> scriptProperty, String displayKey, String iconName) {
            super(new MigLayout("ins 0, fill"));
            this.element = element;
            this.icon = ElementEditor.img(iconName);
            this.displayKey = displayKey;
            this.scriptProperty = scriptProperty;

            editor = new ExtensionCodeEditor(context);
            editor.setAutoAdjustLineNumbers(false);
            editor.getEditor().addFocusListener(createDelegatingEditActionHandlerFocusAdapter(this, editActionHandler,
                    createCodeEditorEditActionHandler(editor.getEditor())));
            add(editor, "grow, push");
        }

        @Override
        public void notifyDisplayed() {
            active = true;
            // If the element lacks the property, as right after addStartScript and its siblings,
            // the editor is seeded with the subclass template.
            if (element.contains(scriptProperty))
                editor.setScript(element.get(scriptProperty));
            else
                editor.setScript(newScript(), true);
        }

        /**
         * Default template; each subclass here replaces it.
         */
        protected String newScript() {
            return "nothing";
        }

        @Override
        public void commit() {
            // Writing only when active means an entry added but never displayed does not create
            // the property.
            if (active) {
                element.set(scriptProperty, editor.getScript());
            }
        }

        @Override
        public String toString() {
            return BundleUtil.i18n(displayKey);
        }

        @Override
        public Icon getIcon() {
            return icon;
        }

        @Override
        public String getDisplayKey() {
            return displayKey;
        }

        @Override
        public void delete() {
            // Removing the property makes the list model's entry gone and the element free of it,
            // so updateEnabled re-enables the matching new-action item once the row removal is
            // reported.
            element.remove(scriptProperty);
        }

        @Override
        public EditActionHandler getEditActionHandler() {
            return editActionHandler;
        }
    }

    private class StartScriptEditor extends BasicScriptEditor {
        public StartScriptEditor(ChartUIElement element) {
            super(element, START_SCRIPT, "sfc.ActionEditor.Start", "first_scan.png");
        }

        @Override
        protected String newScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onStart")
                    .desc("This will run when the step starts, before any other action.")
                    .arg("chart", "A reference to the chart's scope.")
                    .arg("step", "A reference to this step's scope.")
                    .build(50);
        }

        @Override
        public int getOrder() {
            // Smallest int, so the start script sorts before every timer, whose orders are -1 or
            // higher.
            return Integer.MIN_VALUE;
        }
    }

    private class StopScriptEditor extends BasicScriptEditor {
        public StopScriptEditor(ChartUIElement element) {
            super(element, STOP_SCRIPT, "sfc.ActionEditor.Stop", "last_scan.png");
        }

        @Override
        protected String newScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onStop")
                    .desc("This will run when the step is finished and all other actions complete.")
                    .arg("chart", "A reference to the chart's scope.")
                    .arg("step", "A reference to this step's scope.")
                    .build(50);
        }

        @Override
        public int getOrder() {
            // One below MAX_VALUE so the stop script sorts after every timer but before the error
            // handler.
            return Integer.MAX_VALUE - 1;
        }
    }

    private class ErrorHandlerScriptEditor extends BasicScriptEditor {
        public ErrorHandlerScriptEditor(ChartUIElement element) {
            super(element, ERROR_HANDLER_SCRIPT, "sfc.ActionEditor.ErrorHandler", "error.png");
        }

        @Override
        protected String newScript() {
            return ExtensionCodeEditor.headerBuilder()
                    .name("onError")
                    .desc("This will run if any of the other actions throw an uncaught error. " +
                            "If this script throws an uncaught error, the chart will abort. " +
                            "Use step.abortCause to access the error thrown.")
                    .arg("chart", "A reference to the chart's scope.")
                    .arg("step", "A reference to this step's scope.")
                    .build(50);
        }

        @Override
        public int getOrder() {
            // Largest int, so the error handler sorts last.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Shows only the action's icon and moves its label into the tooltip.
     */
    private JButton newButton(Action action) {
        JideButton button = new JideButton(action);
        button.setToolTipText(button.getText());
        button.setText("");
        return button;
    }

    private Action edit = new AbstractAction(BundleUtil.i18n("words.edit"), img("pencil.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            ActionScriptEditor editor = (ActionScriptEditor) list.getSelectedValue();
            if (editor != null) {
                edit(editor);
            }
        }
    };

    private Action add = new AbstractAction(BundleUtil.i18n("words.add"), img("plus.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            JComponent btn = (JComponent) e.getSource();
            // Pops the new-action menu up just below the pressed button.
            newActionMenu.show(btn, 0, btn.getHeight());
        }
    };

    private Action delete = new AbstractAction(BundleUtil.i18n("words.delete"), img("trash.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = list.getSelectedIndex();
            if (index >= 0) {
                // showConfirm's result must equal Boolean.TRUE, so null or false keeps the script.
                // The removal from the element happens at once, not at commit.
                if (Boolean.TRUE.equals(ErrorUtil.showConfirm(BundleUtil.i18n("phrase.AreYouSure"), BundleUtil.i18n("words.confirm")))) {
                    listModel.delete(index);
                }
            }
        }
    };

    private Action newStartScript = new AbstractAction(BundleUtil.i18n("sfc.ActionEditor.Start"), img("first_scan.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opening is deferred through editSoon; if a start script already exists,
            // addStartScript returns null and edit ignores it.
            ActionScriptEditor editor = listModel.addStartScript();
            editSoon(editor);
        }
    };

    private Action newStopScript = new AbstractAction(BundleUtil.i18n("sfc.ActionEditor.Stop"), img("last_scan.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            ActionScriptEditor editor = listModel.addStopScript();
            editSoon(editor);
        }
    };

    private Action newTimerAction = new AbstractAction(BundleUtil.i18n("sfc.ActionEditor.Timer"), img("timer.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Always adds a new timer, since their count has no limit.
            ActionScriptEditor editor = listModel.addTimerScript();
            editSoon(editor);
        }
    };

    private Action newErrorHandler = new AbstractAction(BundleUtil.i18n("sfc.ActionEditor.ErrorHandler"), img("error.png")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            ActionScriptEditor editor = listModel.addErrorHandlerScript();
            editSoon(editor);
        }
    };

    private void editSoon(final ActionScriptEditor editor) {
        // Schedules edit through EDTUtil.invokeLater with a 250 argument instead of calling it
        // inline, after the new row has been inserted into the list.
        EDTUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                edit(editor);
            }
        }, 250);
    }

    /**
     * Creates the config UI for action steps, reusing one ActionStepEditor as long as the same
     * chart model is passed.
     */
    public static class ActionStepFactory implements StepConfigFactory {
        private final DesignerContext context;
        // Reused while the chart model stays the same
        ActionStepEditor editor;

        public ActionStepFactory(DesignerContext context) {
            this.context = context;
        }

        @Override
        public ElementEditor createConfigUI(ChartUIModel model, ChartUIElement element) {
            // The first call or a different model builds a new editor; otherwise the existing one
            // is rebound, and setElement resets it to the main pane.
            if (null == editor || editor.model != model) {
                editor = new ActionStepEditor(context, model);
            }
            editor.setElement(element);
            return editor;
        }

        /**
         * Adds no menu items for action steps.
         */
        @Override
        public void initPopupMenu(ChartUIModel model, ChartUIElement element, JPopupMenu menu) {
        }
    }
}
