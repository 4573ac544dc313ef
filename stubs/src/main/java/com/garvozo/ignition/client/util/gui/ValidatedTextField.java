// Stand-in for the host platform's validated text field: the field with a red frame and an error line while validate finds fault.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class ValidatedTextField extends JPanel {
    private final JTextField field;
    private final Border normalBorder;
    private final JLabel error = new JLabel();

    public ValidatedTextField(JTextField field) {
        super(new BorderLayout());
        this.field = field;
        this.normalBorder = field.getBorder();
        error.setForeground(Color.RED);
        error.setVisible(false);
        add(field, BorderLayout.CENTER);
        add(error, BorderLayout.SOUTH);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                showValidity();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                showValidity();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                showValidity();
            }
        });
        // not from here: a subclass's own fields are not set before this constructor ends
        EventQueue.invokeLater(this::showValidity);
    }

    /** The fault of the text, or null when it is valid. */
    protected abstract String validate(String textValue);

    public boolean isDataValid() {
        return validate(field.getText()) == null;
    }

    private void showValidity() {
        String message = validate(field.getText());
        field.setBorder(message == null ? normalBorder : BorderFactory.createLineBorder(Color.RED));
        field.setToolTipText(message);
        error.setText(message);
        error.setVisible(message != null);
        revalidate();
    }
}
