// Stand-in for the host platform's menu merge: actions and sub-menus a module adds to a named menu, each at a position.
package com.garvozo.ignition.designer.model.menu;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Merged into the menu of the same name (created when missing): entries go in by position among the
 * items already merged there; items the host put there itself count as position 0.
 */
public class JMenuMerge {
    static final String POSITION = "merge.position";

    private final String name;
    private final List<Entry> entries = new ArrayList<>();

    private record Entry(int position, Action action, JMenuMerge menu) {
    }

    public JMenuMerge(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** "file" gives "File". */
    public String getText() {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public void add(int position, Action action) {
        entries.add(new Entry(position, action, null));
    }

    public void add(int position, JMenuMerge submenu) {
        entries.add(new Entry(position, null, submenu));
    }

    /** Adds the entries to the menu, merging sub-menus into same-named ones. */
    public void mergeInto(JMenu menu) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingInt(Entry::position));
        for (Entry e : sorted) {
            if (e.action() != null) {
                insert(menu, new JMenuItem(e.action()), e.position());
            } else {
                JMenu sub = find(menu, e.menu().getName());
                if (sub == null) {
                    sub = new JMenu(e.menu().getText());
                    sub.setName(e.menu().getName());
                    insert(menu, sub, e.position());
                }
                e.menu().mergeInto(sub);
            }
        }
    }

    static JMenu find(JMenu menu, String name) {
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu m && name.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    static int positionOf(Component c) {
        return c instanceof JComponent j && j.getClientProperty(POSITION) instanceof Integer i ? i : 0;
    }

    private static void insert(JMenu menu, JMenuItem item, int position) {
        item.putClientProperty(POSITION, position);
        Component[] items = menu.getMenuComponents();
        int index = items.length;
        for (int i = 0; i < items.length; i++) {
            if (positionOf(items[i]) > position) {
                index = i;
                break;
            }
        }
        menu.insert(item, index);
    }
}
