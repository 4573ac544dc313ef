package com.garvozo.sfc.designer.workspace;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.api.ClientStepFactory;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.designer.workspace.undo.UndoAddElement;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ElementType;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;

import net.miginfocom.swing.MigLayout;

/**
 * The element palette above the chart editor: an entry for each kind of chart element and for each
 * registered step type, grouped by category. Dragging an entry onto a chart adds a new element
 * there.
 */
public class SfcPalette extends JPanel {

    private final ClientStepRegistry registry;

    public SfcPalette(DesignerContext context, SfcWorkspace workspace, ClientStepRegistry registry) {
        super(new MigLayout("ins 2, gap 4"));
        this.registry = registry;

        // Any registry change rebuilds the whole palette, so step types registered after the panel
        // is made still get an entry.
        registry.addChangeListener(e -> rebuild());
        rebuild();
    }

    /**
     * Adds the element to the chart of the panel, as an undoable edit, and selects it.
     */
    public static void insertElement(SfcWorkspace workspace, SfcDisplayPanel parent, ChartUIElement element) {
        // The element goes into the model first, because the selection below is by id and can only
        // match an element already in the chart.
        parent.getModel().addChartElement(element);

        UndoManager.getInstance().add(
            new UndoAddElement(workspace, parent.getModel(), Collections.singletonList(element), false),
            workspace.getSelectedDesignPanel().getDesignable());

        workspace.selectElementWithIds(Collections.singletonList(element.getId()));
    }

    private void rebuild() {
        // Everything is removed first, so a rebuild replaces the entries instead of adding a
        // second set.
        removeAll();

        // Steps come from the registry; every other kind of element is built in.
        for (ElementType type : ElementType.values()) {
            if (type != ElementType.Step) {
                // The supplier runs once per drag, so every drop places a new element.
                add(entry(type.name(), null, null, type.name(), () -> {
                    ChartUIElement element = ChartUIElement.create(type);
                    // A parallel section's component reads its size: two branches of two rows.
                    if (type == ElementType.Parallel) {
                        element.set(ChartUIElement.Size, new Dimension(2, 4));
                    }
                    return element;
                }));
            }
        }

        // A step type without a palette icon (the begin step) is not placed by hand.
        ListMultimap<String, ClientStepFactory> byCategory = LinkedListMultimap.create();
        // LinkedListMultimap keeps insertion order. Categories appear in the order their first
        // factory comes from the registry, and the entries within a category follow registry
        // order.
        registry.getFactories().stream()
            .filter(f -> f.getPaletteIcon() != null)
            .forEach(f -> byCategory.put(f.getCategory(), f));

        for (String category : byCategory.keySet()) {
            // A separator comes before each category, including the first, which sets the step
            // entries apart from the built-in ones.
            add(new JSeparator(SwingConstants.VERTICAL), "growy");
            for (ClientStepFactory factory : byCategory.get(category)) {
                add(entry(factory.getPaletteText(), factory.getPaletteIcon(), factory.getRolloverPaletteIcon(),
                    factory.getPaletteTooltip(), () -> {
                        ChartUIElement element = ChartUIElement.create(ElementType.Step);
                        // The factory id is set before initializeStep, so the factory works on an
                        // element already marked as its own step.
                        element.set(ChartStepProperties.FactoryId, factory.getId());
                        factory.initializeStep(element);
                        return element;
                    }));
            }
        }

        // Children were removed and added, so the panel must lay out and paint again.
        revalidate();
        repaint();
    }

    private JComponent entry(String text, Icon icon, Icon rolloverIcon, String tooltip, Supplier<ChartUIElement> factory) {
        JLabel label = new JLabel(text, icon, SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setToolTipText(tooltip);
        // Each entry gets its own handler, holding its own supplier.
        label.setTransferHandler(new ElementTransferHandler(factory));

        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (rolloverIcon != null) {
                    label.setIcon(rolloverIcon);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Restores the normal icon, which is null for the built-in entries that show only
                // text.
                label.setIcon(icon);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // A JLabel has no drag gesture of its own, so the drag starts on the press, as a
                // copy.
                label.getTransferHandler().exportAsDrag(label, e, TransferHandler.COPY);
            }
        });

        return label;
    }
}
