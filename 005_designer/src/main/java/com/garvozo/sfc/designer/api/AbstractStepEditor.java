/*
 * Base panel for step editors that adds a validated name field. Each edit checks the name against
 * the chart, and valid text is written to the element's Name property both while the user types
 * and on commitEdit. setElement must be called before commitEdit, which dereferences the element.
 */
package com.garvozo.sfc.designer.api;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ElementType;

import java.awt.EventQueue;
import java.awt.LayoutManager;
import java.util.regex.Pattern;

import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractStepEditor extends ElementEditor {
    protected final ChartUIModel model;
    protected ChartUIElement element;
    protected JTextField name;
    protected ValidatedTextField nameValidator;

    protected AbstractStepEditor(LayoutManager layoutManager, ChartUIModel chartModel) {
        super(layoutManager);
        this.model = chartModel;
        name = new JTextField();
        nameValidator = new ValidatedTextField(name) {
            // The name must be a letter followed by letters, digits or underscores: "Step_1"
            // passes, while "1step" and "my step" fail.
            Pattern namePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

            @Override
            protected String validate(String textValue) {
                if (StringUtils.isBlank(textValue))
                    return BundleUtil.i18n("phrase.NameRequired");
                if (!namePattern.matcher(textValue).matches())
                    return BundleUtil.i18n("phrase.NameIllegal");

                // Uniqueness is case-insensitive across all step elements and skips the element
                // being edited, compared by identity. So "Fill" clashes with an existing "fill",
                // but a step keeps its own name.
                for (ChartUIElement e : Iterables.filter(model.getChartElements(), ElementType.Step.matcher)) {
                    if (e != element && textValue.equalsIgnoreCase(e.getOrDefault(ChartStepProperties.Name)))
                        return BundleUtil.i18n("phrase.NameUnique");
                }

                return null;
            }
        };

        name.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                // The write is queued on the event queue rather than done inside the document
                // event. Because setElement assigns element before setText, loading a step queues
                // a write of its own name back to it.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Invalid text is never written, so the element keeps its last valid name.
                        if (element != null && nameValidator.isDataValid()) {
                            element.set(ChartStepProperties.Name, name.getText());
                        }
                    }
                });
            }
        });
    }

    public void setElement(ChartUIElement element) {
        this.element = element;
        name.setText(element.get(ChartStepProperties.Name));
    }

    @Override
    public void commitEdit() {
        if (nameValidator.isDataValid()) {
            element.set(ChartStepProperties.Name, name.getText());
        }
    }
}
