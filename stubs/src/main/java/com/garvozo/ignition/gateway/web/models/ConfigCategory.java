// Stand-in for the host platform's gateway config menu category.
package com.garvozo.ignition.gateway.web.models;

public class ConfigCategory {
    private final String name;
    private final String titleKey;
    private final int order;

    public ConfigCategory(String name, String titleKey, int order) {
        this.name = name;
        this.titleKey = titleKey;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return name;
    }
}
