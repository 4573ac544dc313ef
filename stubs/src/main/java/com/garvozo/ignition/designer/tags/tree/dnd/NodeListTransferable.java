// Stand-in for the host platform's tag browser drag: the dragged tags' paths as a list.
package com.garvozo.ignition.designer.tags.tree.dnd;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

public class NodeListTransferable implements Transferable {
    /** The transfer data is a List of TagPath (a type of its own, unlike other lists dragged in this JVM). */
    public static final DataFlavor FLAVOR_PATH_LIST =
        new DataFlavor("application/x-tag-path-list;class=java.util.List", "Tag Paths");

    private final List<TagPath> paths;

    public NodeListTransferable(List<? extends TagPath> paths) {
        this.paths = List.copyOf(paths);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{FLAVOR_PATH_LIST};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR_PATH_LIST.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return paths;
    }
}
