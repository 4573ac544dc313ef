// Stand-in for the host platform's named tab base: name, category and title key; subclasses give the panel.
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.INamedTab;

import java.util.Collections;

public abstract class AbstractNamedTab implements INamedTab {
    private final String name;
    private final String categoryName;
    private final String titleKey;

    protected AbstractNamedTab(String name, String categoryName, String titleKey) {
        this.name = name;
        this.categoryName = categoryName;
        this.titleKey = titleKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Iterable<String> getSearchTerms() {
        return Collections.emptyList();
    }
}
