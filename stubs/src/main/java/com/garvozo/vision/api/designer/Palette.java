// Stand-in for the host platform's Vision component palette: named groups of components to place on windows.
package com.garvozo.vision.api.designer;

import java.util.ArrayList;
import java.util.List;

public class Palette {
    private final List<PaletteItemGroup> groups = new ArrayList<>();

    /** The group of that name, added when there is none yet. */
    public synchronized PaletteItemGroup addGroup(String name) {
        for (PaletteItemGroup g : groups) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        PaletteItemGroup group = new PaletteItemGroup(name);
        groups.add(group);
        return group;
    }

    public synchronized List<PaletteItemGroup> getGroups() {
        return List.copyOf(groups);
    }
}
