/*
 * Describes the SFC monitoring panel to the Vision designer: its display name and description, an
 * onPopupTrigger extension function, its palette icons and its property sheet. The property list
 * starts from the inherited set, drops generic Swing appearance properties, and adds
 * chart-specific data and appearance properties plus the dynamic properties entry. Tag drop
 * handling is turned off by overriding its installer with an empty method.
 */
package com.garvozo.sfc.designer.vision.beaninfo;

import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.sfc.client.vision.SFCMonitoringPanel;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Vision BeanInfo for the simple monitoring panel component.
 */
public class SFCMonitoringPanelBeanInfo extends CommonBeanInfo

{
    public SFCMonitoringPanelBeanInfo() {
        // The dynamic property value customizer is attached along with the bean class and pairs
        // with the dynamicProps property added in initProperties.
        super(SFCMonitoringPanel.class, new CustomizerDescriptor[]{DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR});
    }

    @Override
    protected void initDesc() {
        VisionBeanDescriptor bean = getBeanDescriptor();
        //Set a name so people know what this component is and how to use it
        bean.setDisplayName("SFC Monitor");
        bean.setName("SFC Monitor");
        bean.setShortDescription("Displays the current status of a running sequential function chart.");

        //Tell the designer that this component has an "onPopupTrigger" extension function
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<>();
        // Each arg call adds one named script argument, in order, and defaultImpl supplies the
        // default body of the script.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onPopupTrigger")
                .returns(Void.class)
                .description("Called when the user right-clicks in the chart display area. This would be a good time to create a context menu.")
                .arg("event", "The mouse event that triggered the popup.")
                .arg("chartId", "The instance id of the chart.")
                .arg("chartState", "The current state of the chart, if known.")
                .arg("elementId", "The id of the element that was clicked.")
                .arg("elementType", "The kind of element that was clicked.")
                .arg("elementState", "The current state of the element, if known.")
                .arg("elementLocation", "The grid location of the element, as a Point object containing x and y.")
                .arg("stepType", "If the element is a step, this will represent the step type, otherwise None.")
                .arg("stepScope", "If the element is a step, this will contain its scope values in a dictionary, otherwise None.")
                .defaultImpl("# create context menu here")
                .build()
        );
        // The extension function list is stored on the bean descriptor under this key instead of
        // through a dedicated setter.
        bean.setValue("vision-extension-functions", extensionFunctionList);
    }

    /**
     * Return an icon for this bean.
     *
     * @param kind one of the icon type codes defined in the BeanInfo interface
     * @return an appropriate icon for the bean, or null if the kind is unknown
     */
    @Override
    public Image getIcon(int kind) {
        // Both 16x16 kinds scale the same image resource down to 16 pixels, and both 32x32 kinds
        // return that image unscaled, so the mono and color icons are identical.
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.scaleIcon(
                        new ImageIcon(getClass().getResource("/images/nav/sfc.png")),
                        16,
                        1.0f).getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return new ImageIcon(getClass().getResource("/images/nav/sfc.png")).getImage();
            // Any other kind code returns null, which BeanInfo permits for unsupported icon kinds.
            default:
                return null;
        }
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The inherited properties are collected first, so the removals below have something to
        // remove.
        super.initProperties();
        // These generic component properties are hidden from the property sheet for this
        // component.
        removeProp("font");
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");
        removeProp("toolTipText");
        // The trailing integer is passed through to the base class unchanged, while the appearance
        // properties below use the form of addProp without it.
        addProp("instanceId", "Instance ID",
                "The UUID of the sequential function chart to monitor.", "Data",
                17);
        addProp("scopeDataset", "Scope Dataset",
                "Dataset containing the variables in chart scope.", "Data",
                1048577);
        // Zoom and the three visibility flags go under the Appearance category, while instanceId
        // and scopeDataset go under Data.
        addProp("zoom", "Zoom",
                "The zoom multiplier to display the chart's status at.", "Appearance");
        addProp("legendVisible", "Legend Visible",
                "Shows or hides the step and transition state legend.", "Appearance");
        addProp("instanceListVisible", "Instance List Visible",
                "Shows or hides the list of SFC instances on the left.", "Appearance");
        addProp("scopeTableVisible", "Scope Table Visible",
                "Shows or hides the chart scope inspection table.", "Appearance");
        //add the special dynamic properties property
        addProp("dynamicProps", "Dynamic Properties", "", 8);
    }

    @Override
    protected void installTagDropHandler() {
        // no op
    }
}
