// Stand-in for the host platform's interface of objects that tell change listeners when they change.
package com.garvozo.ignition.common.util;

import javax.swing.event.ChangeListener;

public interface Changeable {
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
