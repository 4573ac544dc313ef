// Stand-in for the host platform's interface of client components that hold extension functions (scripts) by name.
package com.garvozo.vision.api.client.components.model;

import java.util.Map;

public interface ExtensibleComponent {
    Map<String, ExtensionFunction> getExtensionFunctions();

    void setExtensionFunctions(Map<String, ExtensionFunction> functions);
}
