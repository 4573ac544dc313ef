// Stand-in for the host platform's designer context: the designer's project, frame, modules, workspaces and project browser.
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.Frame;

/** The designer is a client too: getModule gives the designer hooks, RPC goes to the gateway. */
public interface DesignerContext extends ClientContext {
    /** The designer's main window (null before it is shown). */
    Frame getFrame();

    DesignableProject getProject();

    void registerResourceWorkspace(ResourceWorkspace workspace);

    /** The root of the project browser tree; modules add their root nodes to it. */
    AbstractNavTreeNode getProjectBrowserRoot();

    StatusBar getStatusBar();

    String getDefaultTagProviderName();

    XMLSerializer createSerializer();

    /** A deserializer that finds the modules' classes. */
    XMLDeserializer createDeserializer();
}
