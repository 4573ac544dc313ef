// Stand-in for the host platform's link button: an action drawn as link text, underlined under the mouse.
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

public class LinkButton extends JButton {
    private Color mouseUpColor = Color.BLUE;

    public LinkButton(Action action) {
        super(action);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        setHorizontalAlignment(LEFT);
        setMargin(new Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setForeground(mouseUpColor);
        getModel().addChangeListener(e -> setForeground(isOver() ? Color.BLUE.darker() : mouseUpColor));
    }

    /** The colour of the text while the mouse is not over the link. */
    public void setMouseUpColor(Color color) {
        mouseUpColor = color;
        setForeground(isOver() ? Color.BLUE.darker() : color);
    }

    private boolean isOver() {
        return getModel().isRollover() && isEnabled();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isOver() && getText() != null && !getText().isEmpty()) {
            int textX = getIcon() == null ? getInsets().left : getInsets().left + getIcon().getIconWidth() + getIconTextGap();
            int y = (getHeight() + g.getFontMetrics().getAscent()) / 2 + 1;
            g.setColor(getForeground());
            g.drawLine(textX, y, textX + g.getFontMetrics().stringWidth(getText()), y);
        }
    }
}
