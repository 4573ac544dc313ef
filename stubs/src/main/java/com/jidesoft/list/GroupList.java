// Stand-in for JIDE's group list (commercial, not in jide-oss): a JList that shows a header row before each run of one group.
package com.jidesoft.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The list's rows are the model's elements with a header row (a {@link Group}) before each run of
 * elements of one group. Headers are drawn by the group cell renderer, elements by the cell
 * renderer. A change of the model's elements replaces all rows (so the selection is cleared); a
 * change of their contents keeps the rows.
 */
public class GroupList extends JList<Object> {
    private final AbstractGroupableListModel<?> groupable;
    private final Rows rows = new Rows();
    private ListCellRenderer<Object> groupCellRenderer = new DefaultListCellRenderer();

    private final ListCellRenderer<Object> dispatch = (list, value, index, selected, focus) -> value instanceof Group g
        ? groupCellRenderer.getListCellRendererComponent(list, g.group, index, selected, focus)
        : elementRenderer().getListCellRendererComponent(list, value, index, selected, focus);

    public GroupList(AbstractGroupableListModel<?> model) {
        groupable = model;
        rows.rows = rows.build();
        setModel(rows);
        model.addListDataListener(rows);
    }

    @SuppressWarnings("unchecked")
    public void setGroupCellRenderer(ListCellRenderer<?> renderer) {
        groupCellRenderer = (ListCellRenderer<Object>) renderer;
        repaint();
    }

    @Override
    public ListCellRenderer<Object> getCellRenderer() {
        return dispatch;
    }

    private ListCellRenderer<? super Object> elementRenderer() {
        return super.getCellRenderer();
    }

    /** The header row of a group: the value getSelectedValue answers when a header is selected. */
    public static final class Group {
        final Object group;

        Group(Object group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return String.valueOf(group);
        }
    }

    private final class Rows extends AbstractListModel<Object> implements ListDataListener {
        List<Object> rows = new ArrayList<>();

        List<Object> build() {
            List<Object> list = new ArrayList<>();
            Object last = null;
            for (int i = 0; i < groupable.getSize(); i++) {
                Object group = groupable.getGroupAt(i);
                if (i == 0 || !Objects.equals(group, last)) {
                    list.add(new Group(group));
                }
                last = group;
                list.add(groupable.getElementAt(i));
            }
            return list;
        }

        @Override
        public int getSize() {
            return rows.size();
        }

        @Override
        public Object getElementAt(int index) {
            return rows.get(index);
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            replace();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            replace();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            int old = rows.size();
            rows = build();
            if (rows.size() == old) {
                if (old > 0) {
                    fireContentsChanged(this, 0, old - 1);
                }
            } else {
                fire(old);
            }
        }

        private void replace() {
            int old = rows.size();
            rows = build();
            fire(old);
        }

        private void fire(int old) {
            if (old > 0) {
                fireIntervalRemoved(this, 0, old - 1);
            }
            if (!rows.isEmpty()) {
                fireIntervalAdded(this, 0, rows.size() - 1);
            }
        }
    }
}
