// Stand-in for the host platform's header label: a JLabel in the header font.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;

import javax.swing.JLabel;

public class HeaderLabel extends JLabel {
    public static final Font FONT = new Font("Dialog", Font.BOLD, 14);

    public HeaderLabel(String text) {
        super(text);
        setFont(FONT);
    }

    /** A header of the i18n text of the key. */
    public static HeaderLabel forKey(String key) {
        return new HeaderLabel(BundleUtil.i18n(key));
    }
}
