/*
 * Hands chart elements to Swing drag and drop. The palette creates one handler per entry with a
 * factory, and createTransferable calls that factory once per drag. It wraps the result in a
 * transferable with a single flavor.
 */
package com.garvozo.sfc.designer.workspace;

import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags a new chart element out of a palette entry. Each drag carries a fresh element, which the
 * workspace places where it is dropped.
 */
public class ElementTransferHandler extends TransferHandler {

    /**
     * The JVM-local MIME type passes the drop target this same object reference inside one Java
     * process, not a serialized copy.
     */
    public static final DataFlavor ElementDataFlavor =
        new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ChartUIElement.class.getName(), "SFC Element");

    private final Supplier<ChartUIElement> elementFactory;

    public ElementTransferHandler(Supplier<ChartUIElement> elementFactory) {
        this.elementFactory = elementFactory;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only COPY is offered, so a drag never removes anything from the palette entry.
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Each drag gets a distinct element, and every getTransferData call for this drag returns
        // that same instance.
        ChartUIElement element = elementFactory.get();

        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{ElementDataFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return ElementDataFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                // Any other flavor gets the standard exception, so a target that asks for text
                // never receives the element.
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return element;
            }
        };
    }
}
