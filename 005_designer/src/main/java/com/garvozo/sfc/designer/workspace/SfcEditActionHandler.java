/*
 * Implements cut, copy, paste and delete of SFC chart elements in the designer workspace.
 * getSelectedSiblings decides which selections count, and the can-checks, delete and copy all
 * depend on it. Copy writes the selected elements as XML under a fixed root element, and cut runs
 * copy and then delete. Paste reads that XML back, gives the elements new ids, moves them so the
 * element nearest the origin lands under the mouse, and adds them to the target panel's model.
 * Delete and paste each record one undo entry with the UndoManager.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.collect.Collections2;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.model.AbstractEditActionHandler;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.designer.workspace.undo.UndoAddElement;
import com.garvozo.sfc.designer.workspace.undo.UndoDeleteElement;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ElementType;
import com.garvozo.sfc.uimodel.ParallelProperties;

import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SfcEditActionHandler extends AbstractEditActionHandler {

    /**
     * doCopy writes this root element, and doPaste rejects clipboard XML whose document element
     * has any other name.
     */
    public static final String COPIED_ELEMENTS_XML_ROOT = "sfc-elements";

    private final SfcWorkspace workspace;

    SfcEditActionHandler(SfcWorkspace workspace) {
        this.workspace = workspace;

        // Each selection change fires a change event, so listeners can query canDelete, canCopy
        // and canPaste again against the new selection.
        workspace.getInnerWorkspace().addDesignableWorkspaceListener(new DesignableWorkspaceAdapter() {
            @Override
            public void itemSelectionChanged(List<JComponent> newSelection) {
                SfcEditActionHandler.this.fireChangeEvent();
            }
        });
    }

    /**
     * Returns the selection only if every item is a chart element component, none is the begin
     * step, and all share the same display panel. Any item that breaks a rule gives an empty list,
     * so a mixed selection disables delete and copy entirely. For example, one step inside a
     * parallel branch plus one step in the main chart returns empty. A null selection also returns
     * empty.
     */
    public List<ChartElementComponent> getSelectedSiblings() {
        List<JComponent> components = workspace.getSelectedItems();

        if (components == null) {
            return Collections.emptyList();
        }

        List<ChartElementComponent> retList = new ArrayList<>();

        SfcDisplayPanel sharedParent = null;

        for (JComponent c : components) {
            if (!(c instanceof ChartElementComponent cec)) {
                return Collections.emptyList();
            }

            if (ChartCompiler.isBeginStep(cec.getElement())) {
                return Collections.emptyList();
            }

            SfcDisplayPanel cecParent = cec.getParent();

            // The first item's parent becomes the reference, and later parents are compared to it
            // by identity.
            if (sharedParent == null) {
                sharedParent = cecParent;
            } else if (sharedParent != cecParent) {
                return Collections.emptyList();
            }

            retList.add(cec);
        }

        return retList;
    }

    @Override
    public boolean canDelete() {
        return !getSelectedSiblings().isEmpty();
    }

    @Override
    public boolean canCopy() {
        List<ChartElementComponent> selectedSiblings = getSelectedSiblings();
        return !selectedSiblings.isEmpty();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        // Paste is enabled whenever a container is selected, whatever the clipboard holds; doPaste
        // checks the content itself.
        return workspace.getSelectedContainer() != null;
    }

    @Override
    public void doDelete() {
        doDelete(false);
    }

    /**
     * The cut flag only goes to UndoDeleteElement, so the undo entry can tell a cut from a plain
     * delete.
     */
    private void doDelete(boolean cut) {
        List<ChartElementComponent> toDelete = getSelectedSiblings();

        if (toDelete.size() > 0) {
            // getSelectedSiblings guarantees one shared parent, so the first item's model serves
            // for every removal.
            ChartUIModel parentModel = toDelete.get(0).getParent().getModel();

            for (ChartElementComponent cec : toDelete) {
                parentModel.removeChartElement(cec.getElement().getId());
            }

            // Guava's transform returns a view over toDelete that maps each component to its chart
            // element.
            Collection<ChartUIElement> elements = Collections2.transform(toDelete, c -> c.getElement());

            UndoManager.getInstance().add(
                new UndoDeleteElement(workspace, parentModel, elements, cut),
                workspace.getSelectedDesignPanel().getDesignable()
            );
        }

        // This runs even when nothing was deleted. It moves the selection to the container's
        // display panel, so the selection no longer holds removed components.
        workspace.getInnerWorkspace()
                .setSelectedItems(new JComponent[]{workspace.getSelectedContainer().getDisplayPanel()});
    }

    @Override
    public Transferable doCopy() {
        StringWriter sw = new StringWriter();
        try {
            ClientStepRegistry registry = ClientStepRegistry.getInstance(workspace.getContext());

            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(sw);

            // The newline characters only lay out the text; each element is written with a tab
            // indent.
            writer.writeStartDocument();
            writer.writeCharacters("\n");
            writer.writeStartElement(COPIED_ELEMENTS_XML_ROOT);
            writer.writeCharacters("\n");

            List<ChartElementComponent> toCopy = getSelectedSiblings();

            for (ChartElementComponent element : toCopy) {
                element.getElement().toXml(writer, registry, "\t");
                writer.writeCharacters("\n");
            }

            writer.writeEndElement();
            writer.writeEndDocument();
        } catch (Exception ex) {
            ErrorUtil.showError("Unable to copy elements.", ex);
            return null;
        } finally {
            IOUtils.closeQuietly(sw);
        }

        return new StringSelection(sw.toString());
    }

    @Override
    public Transferable doCut() {
        // The delete runs only after a successful copy, so a failed cut leaves the chart
        // unchanged.
        Transferable copied = doCopy();
        if (copied != null) {
            doDelete(true);
        }
        return copied;
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        if (clipboardContents == null) {
            return;
        } else if (!clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            ErrorUtil.showWarning("Data in clipboard not XML.");
            return;
        }

        String xmlInput;

        try {
            xmlInput = (String) clipboardContents.getTransferData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            ErrorUtil.showError(e);
            return;
        }

        Document document;

        try {
            DocumentBuilder docBuilder = XMLUtil.createSafeDocumentBuilderFactory().newDocumentBuilder();
            document = docBuilder.parse(new InputSource(new StringReader(xmlInput)));
        } catch (Exception ex) {
            ErrorUtil.showError("Unable to parse XML.", ex);
            return;
        }

        SfcDisplayPanel parentPanel;

        List<JComponent> selected = workspace.getSelectedItems();

        // The target panel is either a single selected display panel or the parent of the first
        // selected chart element. Any other selection aborts the paste.
        if (selected.size() == 1 && selected.get(0) instanceof SfcDisplayPanel) {
            parentPanel = (SfcDisplayPanel) selected.get(0);
        } else if (selected.size() >= 1 && selected.get(0) instanceof ChartElementComponent) {
            parentPanel = ((ChartElementComponent) selected.get(0)).getParent();
        } else {
            ErrorUtil.showWarning("Please select an SFC to paste into");
            return;
        }

        Element rootElement = document.getDocumentElement();

        if (!COPIED_ELEMENTS_XML_ROOT.equals(rootElement.getNodeName())) {
            ErrorUtil.showError("XML not valid for copied SFC elements.");
            return;
        }

        // minDist and topLeft track the element whose location is nearest (0,0). For example,
        // elements at (10,10) and (5,40) are about 14.1 and 40.3 from the origin, so (10,10)
        // becomes the anchor.
        double minDist = Double.MAX_VALUE;
        Point topLeft = null;

        ClientStepRegistry registry = ClientStepRegistry.getInstance(workspace.getContext());
        NodeList children = rootElement.getChildNodes();

        List<ChartUIElement> foundElements = new ArrayList<>();
        Set<UUID> ids = new HashSet<>();

        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Element.ELEMENT_NODE) {
                Element xmlElement = (Element) node;
                ChartUIElement chartElement = new ChartUIElement();
                try {
                    chartElement.fromXml(xmlElement, registry, parentPanel.getModel());
                    // Each top-level element gets a new random UUID, so pasting the same clipboard
                    // twice does not repeat ids. Only these top-level ids are collected for the
                    // final selection.
                    chartElement.set(ChartUIElement.Id, UUID.randomUUID());
                    ids.add(chartElement.getId());

                    // For a parallel element, the elements of its nested model also get new ids.
                    if (chartElement.getType() == ElementType.Parallel) {
                        ChartUIModel pModel = chartElement.get(ParallelProperties.Children);
                        if (pModel != null) {
                            for (ChartUIElement pChild : pModel.getChartElements()) {
                                pChild.set(ChartUIElement.Id, UUID.randomUUID());
                            }
                        }
                    }

                    double distance = chartElement.getLocation().distance(0, 0);

                    if (distance < minDist) {
                        topLeft = chartElement.getLocation();
                        minDist = distance;
                    }

                    foundElements.add(chartElement);

                } catch (XmlParseException e) {
                    // A parse error in any element aborts the whole paste before anything is added
                    // to the model.
                    ErrorUtil.showError("Error parsing SFC XML.", e);
                    return;
                }
            }
        }

        // The pointer position is converted into the panel's coordinate space. It is used only if
        // it falls within the panel's size and at least one element was parsed; otherwise the
        // elements keep their copied locations.
        Point screenLocation = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(screenLocation, parentPanel);

        Rectangle bounds = new Rectangle(parentPanel.getSize());

        int dX = 0;
        int dY = 0;

        if (bounds.contains(screenLocation) && topLeft != null) {
            Point mouseLocation = parentPanel.java2DToCoordinates(screenLocation);

            // The offset is the anchor's distance from the mouse in chart coordinates. For
            // example, with the anchor at (10,10) and the mouse mapping to (3,4), dX is 7 and dY
            // is 6. Subtracting these from every element puts the anchor at (3,4) and keeps the
            // others' relative positions.
            dX = topLeft.x - mouseLocation.x;
            dY = topLeft.y - mouseLocation.y;
        }

        for (ChartUIElement element : foundElements) {
            Point location = element.getLocation();
            location.x -= dX;
            location.y -= dY;

            parentPanel.getModel().addChartElement(element);
        }

        // A single undo entry covers all the pasted elements together.
        UndoManager.getInstance().add(
            new UndoAddElement(workspace, parentPanel.getModel(), foundElements, true),
            workspace.getSelectedDesignPanel().getDesignable()
        );

        // Selecting by the new top-level ids is queued on the event dispatch thread, so it runs
        // after events already pending rather than immediately.
        EventQueue.invokeLater(() -> workspace.selectElementWithIds(ids));
    }
}
