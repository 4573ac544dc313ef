// Stand-in for the host platform's menu bar merge: the menus a module merges into the designer's menu bar.
package com.garvozo.ignition.designer.model.menu;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class MenuBarMerge {
    private final String moduleId;
    private final List<Entry> menus = new ArrayList<>();

    private record Entry(int position, JMenuMerge menu) {
    }

    public MenuBarMerge(String moduleId) {
        this.moduleId = moduleId;
    }

    /** The module whose menus these are. */
    public String getModuleId() {
        return moduleId;
    }

    public void add(int position, JMenuMerge menu) {
        menus.add(new Entry(position, menu));
    }

    /** Merges each menu into the bar's menu of the same name, or adds it by position when the bar has none. */
    public void merge(JMenuBar bar) {
        List<Entry> sorted = new ArrayList<>(menus);
        sorted.sort(Comparator.comparingInt(Entry::position));
        for (Entry m : sorted) {
            int position = m.position();
            JMenuMerge merge = m.menu();
            JMenu menu = null;
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if (bar.getMenu(i) != null && merge.getName().equals(bar.getMenu(i).getName())) {
                    menu = bar.getMenu(i);
                }
            }
            if (menu == null) {
                menu = new JMenu(merge.getText());
                menu.setName(merge.getName());
                menu.putClientProperty(JMenuMerge.POSITION, position);
                Component[] existing = bar.getComponents();
                int index = existing.length;
                for (int i = 0; i < existing.length; i++) {
                    if (JMenuMerge.positionOf(existing[i]) > position) {
                        index = i;
                        break;
                    }
                }
                bar.add(menu, index);
            }
            merge.mergeInto(menu);
        }
        bar.revalidate();
    }
}
