// Stand-in for the host platform's group list that is safe under its look and feel: here the group list itself.
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.list.AbstractGroupableListModel;
import com.jidesoft.list.GroupList;

public class SyntheticaSafeGroupList extends GroupList {
    public SyntheticaSafeGroupList(AbstractGroupableListModel<?> model) {
        super(model);
    }
}
