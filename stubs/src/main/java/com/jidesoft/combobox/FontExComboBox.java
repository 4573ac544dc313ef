// Stand-in for JIDE's font combo box (commercial, not in jide-oss): fonts as "family-STYLE-size" (Font.decode), each drawn in its font.
package com.jidesoft.combobox;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class FontExComboBox extends JComboBox<String> {
    private static final int[] SIZES = {8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 32, 36, 48, 72};

    /** Offers the font in the usual sizes, with the font selected. */
    public FontExComboBox(Font font) {
        // Only this font's family in fixed sizes; JIDE's box lists the installed font families.
        for (int size : SIZES) {
            addItem(encode(font.deriveFont((float) size)));
        }
        setSelectedItem(encode(font));
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    Font font = Font.decode(value.toString());
                    setFont(font.deriveFont(Math.min(18f, font.getSize2D())));
                }
                return this;
            }
        });
    }

    private static String encode(Font font) {
        String style = font.isBold() ? (font.isItalic() ? "BOLDITALIC" : "BOLD") : font.isItalic() ? "ITALIC" : "PLAIN";
        return font.getFamily() + "-" + style + "-" + font.getSize();
    }

    /** The selected (or typed) font. */
    public Font getSelectedFont() {
        Object item = getSelectedItem();
        return item == null ? null : Font.decode(item.toString());
    }
}
