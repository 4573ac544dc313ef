// Stand-in for the host platform's frame with its own edit actions: while it has the focus, Edit menu actions go to its handler.
package com.garvozo.ignition.designer;

import com.garvozo.ignition.designer.model.EditActionHandler;

public interface EditHandlingFrame {
    EditActionHandler getEditActionHandler();
}
