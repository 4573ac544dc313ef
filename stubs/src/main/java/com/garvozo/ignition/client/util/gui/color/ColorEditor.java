// Stand-in for the host platform's colour editor: a swatch button that opens a colour chooser; tells change listeners of a new colour.
package com.garvozo.ignition.client.util.gui.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorEditor extends JPanel {
    private Color selectedColor = Color.WHITE;
    private final JButton button = new JButton();

    public ColorEditor() {
        super(new BorderLayout());
        button.setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.setColor(selectedColor);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return 32;
            }

            @Override
            public int getIconHeight() {
                return 14;
            }
        });
        button.addActionListener(e -> {
            Color chosen = JColorChooser.showDialog(this, "Choose Color", selectedColor);
            if (chosen != null) {
                setSelectedColor(chosen);
            }
        });
        button.setText(hex(selectedColor));
        add(button, BorderLayout.CENTER);
    }

    private static String hex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Color color) {
        if (!color.equals(selectedColor)) {
            selectedColor = color;
            button.setText(hex(color));
            button.repaint();
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
                l.stateChanged(event);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listenerList.add(ChangeListener.class, listener);
    }
}
