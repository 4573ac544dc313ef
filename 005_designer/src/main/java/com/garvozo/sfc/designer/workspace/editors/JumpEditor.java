/*
 * Edits a chart jump's name in a single text field wrapped in a validator that accepts exactly one
 * non-blank character. Each document change schedules commitEdit on the event queue. commitEdit
 * writes the name to the element only while the validator reports valid data, so invalid text
 * stays in the field and never reaches the element.
 */
package com.garvozo.sfc.designer.workspace.editors;

import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.sfc.designer.api.ElementEditor;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.JumpProperties;

import java.awt.EventQueue;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class JumpEditor extends ElementEditor {
    private ChartUIElement element;
    private JTextField label;
    private ValidatedTextField validator;

    public JumpEditor(ChartUIElement element) {
        super(new MigLayout());

        this.element = element;

        label = new JTextField(5);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setText((String) element.getOrDefault(JumpProperties.JumpName));

        label.addFocusListener(createDelegatingEditActionHandlerFocusAdapter(createJTextComponentEditActionHandler(label)));

        validator = new ValidatedTextField(label) {
            @Override
            protected String validate(String textValue) {
                // A null result means the text is valid, and any other value is the message shown.
                // "J" passes, while "", " " (one blank character) and "J2" (length 2) all get the
                // LabelLength message.
                if (textValue.length() == 1 && !StringUtils.isBlank(textValue)) {
                    return null;
                }

                return BundleUtil.i18n("sfc.JumpEditor.LabelLength");
            }
        };

        add(HeaderLabel.forKey("sfc.JumpEditor.Label"), "wrap r");
        add(validator, "gapleft 2px");

        label.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                // The commit runs on a later turn of the event queue, not inside the document
                // listener callback.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        commitEdit();
                    }
                });
            }
        });
    }

    @Override
    public void commitEdit() {
        // Invalid text leaves the element's current jump name as it was.
        if (validator.isDataValid()) {
            element.set(JumpProperties.JumpName, label.getText());
        }
    }
}
