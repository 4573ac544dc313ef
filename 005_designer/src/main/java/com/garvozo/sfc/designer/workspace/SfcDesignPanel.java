/*
 * Recompiles an SFC chart in the designer whenever the chart or one of its parallel sections
 * changes, and shows compile errors as highlights on the interaction layer. One CompileListener is
 * attached per display panel: the top chart and each parallel section, including sections added
 * later. A listener watches its model's structure, transition expressions, each step's
 * compilation-altering properties and the feedback panel's showErrors flag. All of these feed one
 * compile call that is scheduled on the event thread. Each listener replaces only the highlights
 * it created itself.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.StepRegistry;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.client.ui.ParallelSectionComponent;
import com.garvozo.sfc.designer.SFCDesignerHook;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ChartUIModelListener;
import com.garvozo.sfc.uimodel.ElementType;
import com.garvozo.sfc.uimodel.TransitionProperties;

import java.awt.EventQueue;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JComponent;

public class SfcDesignPanel extends DesignPanel {
    private final DesignerContext context;
    private final ChartControlPanel feedbackPanel;

    public SfcDesignPanel(SfcWorkspace workspace, DesignableContainer designable) {
        super(workspace.getInnerWorkspace(), designable);
        this.context = workspace.getContext();
        this.feedbackPanel = workspace.getCompilationFeedback();

        addCompileListeners(getDesignable().getDisplayPanel());
        // After a model replacement, listeners are attached to the new model and its sections,
        // deferred with invokeLater so this runs after the current event finishes.
        getDesignable().getDisplayPanel().addPropertyChangeListener(
                "model",
                evt -> EventQueue.invokeLater(() -> addCompileListeners(
                        getDesignable().getDisplayPanel())));
    }


    /**
     * The listeners are not stored in a field; their registrations on the models and the feedback
     * panel keep them reachable.
     */
    private void addCompileListeners(SfcDisplayPanel displayPanel) {
        // Listen for changes to this chart and any parallel sections
        new CompileListener(displayPanel);
        ChartUIModel model = displayPanel.getModel();
        // Each parallel element's component is found by element id on the display panel, and each
        // gets its own listener and compile.
        for (ChartUIElement parallel : Iterables.filter(model.getChartElements(), ElementType.Parallel.matcher)) {
            ParallelSectionComponent comp =
                    (ParallelSectionComponent) (getDesignable().getDisplayPanel().getComponent(parallel.getId()));
            new CompileListener(comp);
        }
    }

    protected void initRulers() {
        // This is here to make sure that the rulers are using the Y height of the step/transistion grid
        // instead of the character widths of a font.
        JComponent xRuler = new GridRuler.X(this);
        JComponent yRuler = new GridRuler.Y(this);

        setColumnHeaderView(xRuler);
        setRowHeaderView(yRuler);
    }


    public ChartUIModel getModel() {
        return getDesignable().getDisplayPanel().getModel();
    }

    @Override
    public SfcDesignableContainer getDesignable() {
        return (SfcDesignableContainer) super.getDesignable();
    }


    /**
     * component is the designable held by the parent class, cast to the SFC container to reach its
     * display panel.
     */
    public void zoomIn() {
        SfcDesignableContainer sfc = (SfcDesignableContainer) component;
        sfc.getDisplayPanel().zoomIn();
    }

    public void zoomOut() {
        SfcDesignableContainer sfc = (SfcDesignableContainer) component;
        sfc.getDisplayPanel().zoomOut();
    }

    /**
     * Ignores the requested zoom; zoom only moves through zoomIn and zoomOut here.
     */
    public void setZoom(int zoom) {}

    // Listens for changes to an SFC chart, and performs a compile.
    private class CompileListener implements ChartUIModelListener, PropertyChangeListener {
        // Keep a list of current highlights so they can be easily removed if compilation messages have changed.
        List<IHighlight> highlights = new ArrayList<>();
        /**
         * For a parallel section this is the ParallelSectionComponent itself, which offset relies
         * on when it casts back.
         */
        SfcDisplayPanel displayPanel;

        /**
         * Compiles once at construction, so errors show before any edit happens.
         */
        CompileListener(SfcDisplayPanel panel) {
            this.displayPanel = panel;
            feedbackPanel.addPropertyChangeListener("showErrors", this);
            displayPanel.getModel().addChartUIModelListener(this);
            addElementListeners(displayPanel.getModel());
            compile();
        }

        /**
         * A section also recompiles when its element moves or resizes, because its error positions
         * are offset by the element's location.
         */
        CompileListener(ParallelSectionComponent parallel) {
            this.displayPanel = parallel;
            feedbackPanel.addPropertyChangeListener("showErrors", this);
            displayPanel.getModel().addChartUIModelListener(this);
            parallel.getElement().addPropertyChangeListener(ChartUIElement.Location, this);
            parallel.getElement().addPropertyChangeListener(ChartUIElement.Size, this);

            // If this parallel section is removed from its parent model, remove self from the compilation feedback panel
            ChartUIModel parentModel = displayPanel.getModel().getParentModel().get();
            parentModel.addChartUIModelListener(new DeleteListener(
                    parentModel, parallel.getElement().getId()));

            addElementListeners(displayPanel.getModel());
            compile();
        }

        /**
         * Covers only the elements present now; elements added later get their listeners through
         * elementAdded.
         */
        private void addElementListeners(ChartUIModel model) {
            for (ChartUIElement transition : Iterables.filter(model.getChartElements(), ElementType.Transition.matcher)) {
                transition.addPropertyChangeListener(TransitionProperties.Expression, this);
            }
            for (ChartUIElement step : Iterables.filter(model.getChartElements(), ElementType.Step.matcher)) {
                addStepListeners(step);
            }
        }

        /**
         * Only the properties a step's factory lists as compilation-altering trigger recompiles,
         * and a step with no factory or a null list gets no property listeners.
         */
        private void addStepListeners(ChartUIElement step) {
            StepRegistry registry = SFCDesignerHook.get(context).getStepRegistry();
            Optional<? extends StepDelegate> factory = registry.getStepFactory(step.get(ChartStepProperties.FactoryId));
            if (factory.isPresent()) {
                List<Property<?>> validatedProps = factory.get().getCompilationAlteringProperties();
                if (validatedProps != null) {
                    for (Property<?> prop : validatedProps) {
                        step.addPropertyChangeListener(prop, this);
                    }
                }
            }
        }

        private void compile() {
            // Clear out errors currently posted for the display panel we listen to. The list of highlights should only
            // contain errors for the panel we care about so just remove all of them.
            getInteractionLayer().removeHighlights(highlights, false);
            highlights.clear();

            // Parallel sections are left out of this compile, since each section has its own
            // listener and compile.
            ClientStepRegistry stepRegistry = SFCDesignerHook.get(context).getStepRegistry();
            ChartCompiler compiler = new ChartCompiler(displayPanel.getModel(), stepRegistry);
            compiler.setCompileParallels(false);
            ChartCompilationResults results = compiler.compile();

            // The display panel receives the results even when error highlights are switched off.
            displayPanel.updateCompilationResults(results);

            if (feedbackPanel.isShowErrors()) {
                // Draw error sign highlights above the linked model elements
                Multimap<Point, ChartCompilationResults.CompilationError> errorMap = ArrayListMultimap.create();

                // Grouping by point gives one ErrorHighlight per grid cell, so two errors both at
                // (2,3) become one highlight holding both.
                for (ChartCompilationResults.CompilationError error : results.getErrors()) {
                    errorMap.put(offset(error.getLocation()), error);
                }

                for (Point p : errorMap.keySet()) {
                    highlights.add(new ErrorHighlight(displayPanel, p, errorMap.get(p)));
                }
            }

            // Called even with an empty list, so the layer always holds exactly what this
            // listener's highlights list names.
            getInteractionLayer().addHighlights(highlights, true);
        }

        /**
         * For a section at (4,2), an error at (1,0) inside it maps to (5,3) on the parent grid; a
         * top-level chart keeps the location unchanged.
         */
        private Point offset(Point location) {
            if (displayPanel.getModel().isParallelSectionModel()) {
                // Offset errors by an additional Y row
                Point offset = ((ParallelSectionComponent) displayPanel).getElement().getLocation();
                return new Point(location.x + offset.x, location.y + offset.y + 1);
            } else {
                return location;
            }
        }

        /**
         * Once the watched section's element leaves the parent model, this stops the listener
         * reacting to showErrors, detaches itself from the parent and takes down the section's
         * highlights.
         */
        private class DeleteListener implements ChartUIModelListener {
            ChartUIModel parentModel;
            UUID id;

            public DeleteListener(ChartUIModel parentModel, UUID id) {
                this.parentModel = parentModel;
                this.id = id;
            }

            public void elementRemoved(ChartUIElement element) {
                if (element.getId().equals(id)) {
                    feedbackPanel.removePropertyChangeListener("showErrors", CompileListener.this);
                    parentModel.removeChartUIModelListener(this);
                    getInteractionLayer().removeHighlights(highlights, true);
                }
            }

            public void elementAdded(ChartUIElement element) {}

            public void structureChanged() {}
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Every event funnels into the same compile, scheduled through
            // EDTUtil.coalescingInvokeLater.
            EDTUtil.coalescingInvokeLater(this::compile);
        }

        // ChartUIModelListener methods -- required for collecting ErrorHighlights
        public void structureChanged() {
            EDTUtil.coalescingInvokeLater(this::compile);
        }

        public void elementRemoved(ChartUIElement element) {
            EDTUtil.coalescingInvokeLater(this::compile);
        }

        /**
         * A new parallel element gets its own listener later on the event queue through
         * InstallListener; new transitions and steps get the same property listeners that
         * addElementListeners attaches.
         */
        public void elementAdded(ChartUIElement element) {
            if (element.getType() == ElementType.Parallel) {
                // Listen for changes to the parallel section models
                EventQueue.invokeLater(new InstallListener(element));
            }

            if (element.getType() == ElementType.Transition) {
                element.addPropertyChangeListener(TransitionProperties.Expression, this);
            }
            if (element.getType() == ElementType.Step) {
                addStepListeners(element);
            }

            EDTUtil.coalescingInvokeLater(this::compile);
        }


        /**
         * Looks up the new section's component by element id on this listener's display panel and
         * creates a CompileListener for it.
         */
        private class InstallListener implements Runnable {
            ChartUIElement parallelElement;

            public InstallListener(ChartUIElement parallelElement) {
                this.parallelElement = parallelElement;
            }

            @Override
            public void run() {
                ParallelSectionComponent comp = (ParallelSectionComponent) (displayPanel.getComponent(parallelElement.getId()));
                new CompileListener(comp);
            }
        }
    }
}
