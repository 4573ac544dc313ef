// Stand-in for JIDE's command bar (commercial, not in jide-oss): a tool bar a workspace contributes to the designer.
package com.jidesoft.action;

import javax.swing.JToolBar;

public class CommandBar extends JToolBar {
    public CommandBar(String key) {
        super(key);
        setName(key);
        setFloatable(false);
    }
}
