// Stand-in for JIDE's groupable list model (commercial, not in jide-oss): a list model whose elements each name a group.
package com.jidesoft.list;

import javax.swing.AbstractListModel;

public abstract class AbstractGroupableListModel<T> extends AbstractListModel<T> {
    /** The group of the element at the index; a run of elements of one group shows under one header. */
    public abstract Object getGroupAt(int index);
}
