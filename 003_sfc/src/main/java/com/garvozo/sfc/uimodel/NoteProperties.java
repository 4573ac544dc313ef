/*
 * Properties of a note element: its text, font and colors, with the defaults used when they are
 * unset.
 */
package com.garvozo.sfc.uimodel;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.awt.Color;
import java.awt.Font;

public interface NoteProperties {

    /**
     * Values equal to these defaults are omitted on write, so changing a default also changes how
     * saved notes that relied on it read back.
     */
    static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 24);
    static final Color DEFAULT_COLOR = TypeUtilities.toColor("#FEF4AD");
    // The raw note text
    final static Property<String> Note = new BasicProperty<String>("note-content", String.class, "");

    final static Property<Font> NoteFont = new BasicProperty<Font>("note-font", Font.class, DEFAULT_FONT);

    final static Property<Color> NoteBackground = new BasicProperty<Color>("note-background", Color.class, DEFAULT_COLOR);

    final static Property<Color> NoteForeground = new BasicProperty<Color>("note-foreground", Color.class, Color.BLACK);
}
