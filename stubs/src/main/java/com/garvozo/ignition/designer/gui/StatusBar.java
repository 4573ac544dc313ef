// Stand-in for the host platform's designer status bar: a line of text at the bottom of the designer window.
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel {
    private final JLabel message = new JLabel(" ");

    public StatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        add(message, BorderLayout.CENTER);
    }

    public void setMessage(String text) {
        message.setText(text == null || text.isEmpty() ? " " : text);
    }

    public String getMessage() {
        return message.getText().equals(" ") ? "" : message.getText();
    }
}
