/*
 * Shows an editor for whichever single SFC element or chart is selected in the workspace, inside a
 * dockable frame. Selection changes and switches of the workspace's designTime property both go
 * through updateSelection. For a single selected component, updateSelection starts a UILoader,
 * which picks or builds the matching editor on a background thread. Its done step installs that
 * editor only if the same component is still selected. setContentPane commits edits in the
 * outgoing editor before each swap, and editActionHandler forwards edit actions to the installed
 * editor's handler.
 */
package com.garvozo.sfc.designer.workspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.EditHandlingFrame;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.designer.SFCDesignerHook;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.designer.api.StepConfigFactory;
import com.garvozo.sfc.designer.workspace.editors.ChartPropsEditor;
import com.garvozo.sfc.designer.workspace.editors.JumpEditor;
import com.garvozo.sfc.designer.workspace.editors.NoteEditor;
import com.garvozo.sfc.designer.workspace.editors.ParallelEditor;
import com.garvozo.sfc.designer.workspace.editors.TransitionEditor;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.jidesoft.docking.DockableFrame;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class ElementEditorFrame extends DockableFrame implements EditHandlingFrame, ResourceWorkspaceFrame {

    /**
     * Passed to DockableFrame as the frame's key in the constructor.
     */
    public static final String DOCKING_KEY = "SFC Element Editor";

    private final DesignerContext context;
    private final SfcWorkspace workspace;

    private JPanel noSelection;
    private JPanel noEditor;
    private JPanel loading;
    /**
     * The component currently installed as the content pane, recorded by setContentPane;
     * commitEdit acts on it only when it is an ElementEditor.
     */
    private JComponent editor;

    /**
     * Transition, chart-properties and parallel editors are built on first use and then retargeted
     * with setElement or setModel, while note, jump and step editors are created fresh for each
     * selection.
     */
    private TransitionEditor transitionEditor;
    private ChartPropsEditor chartPropsEditor;
    private ParallelEditor parallelEditor;

    /**
     * getEditActionHandler hands out this one object; only its delegate changes, set to the
     * installed editor's handler or cleared when no editor applies, so the same handler can be
     * held while the active editor changes.
     */
    private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);

    public ElementEditorFrame(DesignerContext context, SfcWorkspace workspace) {
        super(DOCKING_KEY, IconUtil.getRootIconScaled("nav/sfc.png", 16));

        this.context = context;
        this.workspace = workspace;
        initComponents();
        // Starts with the select-something prompt until a selection event arrives.
        setContentPane(noSelection);

        workspace.getInnerWorkspace().addDesignableWorkspaceListener(selectionListener);
        workspace.getInnerWorkspace().addPropertyChangeListener("designTime", monitoringListener);
    }


    private void initComponents() {
        noSelection = new JPanel(new MigLayout("fill"));
        noSelection.add(new JLabel(BundleUtil.i18n("sfc.ElementEditor.SelectSomething")),
                "push, ay 50%, ax 50%");

        noEditor = new JPanel();

        loading = new JPanel(new MigLayout("fill"));
        LoadingLabel animation = new LoadingLabel();
        animation.setIcon(LoadingLabel.LOADING_GIF);
        loading.add(animation, "ax 50%, ay 50%");
    }


    private DesignableWorkspaceListener selectionListener = new DesignableWorkspaceAdapter() {
        @Override
        public void itemSelectionChanged(List<JComponent> newSelection) {
            updateSelection(newSelection);
        }
    };

    /**
     * Entering design time re-runs selection with the workspace's current selection, and leaving
     * it shows the no-selection prompt, so no editor stays up outside design time. The new value
     * is unboxed, so it must be a non-null Boolean.
     */
    private PropertyChangeListener monitoringListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            boolean designTime = (Boolean) evt.getNewValue();
            if (designTime) {
                updateSelection(workspace.getSelectedItems());
            }
            else {
                updateSelection(null);
            }
        }
    };

    /**
     * Only a selection of exactly one component gets an editor; null, empty or multi-item
     * selections show the no-selection prompt.
     */
    private void updateSelection(List<JComponent> newSelection) {

        // show something based on the selected item
        if (newSelection != null && newSelection.size() == 1) {
            JComponent comp = newSelection.get(0);

            new UILoader(comp).execute();
        }
        else {
            setContentPane(noSelection);
        }
    }

    /**
     * Loads an editor component for the selected UI container.
     */
    private class UILoader extends SwingWorker<ElementEditor, Void> {

        JComponent comp;

        public UILoader(JComponent selection) {
            this.comp = selection;

            // Switching to the loading panel here, on the caller's thread, also commits the
            // outgoing editor through setContentPane before anything is loaded.
            setContentPane(loading);
        }

        @Override
        protected ElementEditor doInBackground() throws Exception {
            // Maps the selected component to an editor by element type; a null result means the
            // selection has no editor, and done then shows the empty panel.
            if (comp instanceof ChartElementComponent) {
                ChartElementComponent chartElementComponent = (ChartElementComponent) comp;

                ChartUIModel model = chartElementComponent.getModel();
                ChartUIElement element = chartElementComponent.getElement();

                switch (element.getType()) {
                    case Note:
                        return new NoteEditor(element);

                    case Transition: {
                        synchronized (ElementEditorFrame.class) {
                            if (transitionEditor == null) {
                                transitionEditor = new TransitionEditor(context, element);
                            } else {
                                transitionEditor.setElement((element));
                            }
                            return transitionEditor;
                        }
                    }

                    case Step: {
                        // The step's factory id picks the StepConfigFactory registered with the
                        // designer hook; an unknown id yields null and so the empty panel.
                        String factoryId = (String) element.get(ChartStepProperties.FactoryId);
                        StepConfigFactory factory = SFCDesignerHook.get(context).getConfigFactory(factoryId);

                        if (factory == null) {
                            return null;
                        }

                        return factory.createConfigUI(model, element);
                    }

                    case Jump:
                    case Anchor:
                        return new JumpEditor(element);

                    case Parallel: {
                        if (parallelEditor == null) {
                            parallelEditor = new ParallelEditor(context);
                        }

                        parallelEditor.setElement(element);
                        return parallelEditor;
                    }

                    default:
                        break;
                }
            }
            else if (comp instanceof SfcDisplayPanel) {
                // we've selected a flowchart

                if (!((SfcDisplayPanel)comp).getModel().isParallelSectionModel()) {
                    // Only a chart whose model is not a parallel section gets the chart-properties
                    // editor; a parallel section's model falls through to null.
                    if (chartPropsEditor == null) {
                        chartPropsEditor = new ChartPropsEditor(context);
                    }
                    chartPropsEditor.setModel(((SfcDisplayPanel)comp).getModel());
                    return chartPropsEditor;
                }
            }

            return null;
        }

        @Override
        protected void done() {
            try {
                // get wraps any exception thrown in doInBackground, which the catch below reports
                // through ErrorUtil.
                ElementEditor editor = get();
                if (editor == null) {
                    setContentPane(noEditor);
                    editActionHandler.setDelegate(null);
                }
                else {
                    // The load ran in the background, so the selection may have moved on; the
                    // editor is installed only if the same single component is still selected,
                    // otherwise this result is dropped.
                    if (workspace.getInnerWorkspace().getSelectedItemsCount() == 1) {
                        if (workspace.getSelectedItems().get(0) == comp) {
                            // double check we're still editing the thing
                            // we selected originally

                            setContentPane(editor);
                            editActionHandler.setDelegate(editor.getEditActionHandler());
                        }
                    }
                }
            }
            catch (Exception e) {
                ErrorUtil.showError(e);
            }
        }
    }


    @Override
    public void setContentPane(Container container) {
        // Commits pending edits in the outgoing editor before replacing it, so each switch made
        // through this method, including to the loading or empty panels, saves what was typed.
        commitEdit();

        super.setContentPane(container);
        this.editor = (JComponent) container;

        revalidate();
        repaint();
    }

    public void commitEdit() {
        if (editor instanceof ElementEditor)
            ((ElementEditor)editor).commitEdit();
    }

    public boolean isInitiallyVisible() {
        return true;
    }

    public EditActionHandler getEditActionHandler() {
        return editActionHandler;
    }
}
