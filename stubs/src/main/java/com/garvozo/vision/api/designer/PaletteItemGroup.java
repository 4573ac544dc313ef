// Stand-in for the host platform's group (tab) of the Vision component palette.
package com.garvozo.vision.api.designer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PaletteItemGroup {
    private final String name;
    private final List<JavaBeanPaletteItem> items = new CopyOnWriteArrayList<>();

    public PaletteItemGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addPaletteItem(JavaBeanPaletteItem item) {
        items.add(item);
    }

    public List<JavaBeanPaletteItem> getItems() {
        return List.copyOf(items);
    }
}
