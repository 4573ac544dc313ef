// Stand-in for the host platform's customizer of a component's dynamic (user-added) properties: only its descriptor.
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

public class DynamicPropertyProviderCustomizer {
    public static final CustomizerDescriptor VALUE_DESCRIPTOR =
        new CustomizerDescriptor("DynamicPropertyProviderCustomizer", "Dynamic Properties");

    private DynamicPropertyProviderCustomizer() {
    }
}
