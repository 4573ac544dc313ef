// Stand-in for the host platform's description of a property customizer the designer offers for a component.
package com.garvozo.vision.api.designer.beans;

public class CustomizerDescriptor {
    private final String name;
    private final String displayName;

    public CustomizerDescriptor(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
