// Stand-in for JIDE's dockable frame (commercial, not in jide-oss): a content pane under a title bar (icon and title), with its docking place.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DockableFrame extends JPanel {
    private final String key;
    private final Icon frameIcon;
    private final JLabel titleBar = new JLabel();
    private Container contentPane = new JPanel();
    private String title;
    private String tabTitle;
    private String sideTitle;
    private int initMode;
    private int initSide;
    private int initIndex;

    public DockableFrame(String key, Icon frameIcon) {
        super(new BorderLayout());
        this.key = key;
        this.frameIcon = frameIcon;
        this.title = key;
        titleBar.setIcon(frameIcon);
        titleBar.setText(key);
        titleBar.setFont(titleBar.getFont().deriveFont(Font.BOLD));
        titleBar.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
            BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        add(titleBar, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
    }

    public String getKey() {
        return key;
    }

    public Icon getFrameIcon() {
        return frameIcon;
    }

    public Container getContentPane() {
        return contentPane;
    }

    /** Shows the container instead of the content pane so far. */
    public void setContentPane(Container container) {
        remove(contentPane);
        contentPane = container;
        add(container, BorderLayout.CENTER);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        titleBar.setText(title);
        firePropertyChange("title", old, title);
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }

    public String getSideTitle() {
        return sideTitle;
    }

    public void setSideTitle(String sideTitle) {
        this.sideTitle = sideTitle;
    }

    /** The initial state (docked, floating, autohidden, as JIDE's DockContext numbers them). */
    public int getInitMode() {
        return initMode;
    }

    /**
     * In this stub the initial mode, side and index are only stored and read back, and nothing
     * here places the frame by them, whereas in JIDE the docking manager uses them to place the
     * frame when it is first shown.
     */
    public void setInitMode(int initMode) {
        this.initMode = initMode;
    }

    /** The initial side (JIDE's DockContext side bits). */
    public int getInitSide() {
        return initSide;
    }

    public void setInitSide(int initSide) {
        this.initSide = initSide;
    }

    public int getInitIndex() {
        return initIndex;
    }

    public void setInitIndex(int initIndex) {
        this.initIndex = initIndex;
    }
}
