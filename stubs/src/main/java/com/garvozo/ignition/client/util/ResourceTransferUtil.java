// Stand-in for the host platform's copy and paste of project resources: a list of resources as a transferable in this JVM.
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ResourceTransferUtil {
    public static final DataFlavor DATA_FLAVOR =
        new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Project Resources");

    private ResourceTransferUtil() {
    }

    /** The resources to copy, for the clipboard or a drag. */
    public static Transferable toTransferable(List<ProjectResource> resources) {
        List<ProjectResource> copy = List.copyOf(resources);
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DATA_FLAVOR};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DATA_FLAVOR.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return copy;
            }
        };
    }

    /** The copied resources of those types; a transferable that holds no resources fails. */
    public static List<ProjectResource> fromTransferable(Transferable transferable, ResourceType[] types)
        throws ResourceTransferException {
        if (transferable == null || !transferable.isDataFlavorSupported(DATA_FLAVOR)) {
            throw new ResourceTransferException("No project resources to paste");
        }
        try {
            List<?> data = (List<?>) transferable.getTransferData(DATA_FLAVOR);
            List<ResourceType> accepted = Arrays.asList(types);
            return data.stream()
                .map(ProjectResource.class::cast)
                .filter(r -> accepted.stream().anyMatch(t -> t.equals(r.getResourceType())))
                .collect(Collectors.toList());
        } catch (UnsupportedFlavorException | IOException | ClassCastException e) {
            throw new ResourceTransferException("Unreadable project resources", e);
        }
    }

    public static class ResourceTransferException extends Exception {
        public ResourceTransferException(String message) {
            super(message);
        }

        public ResourceTransferException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
