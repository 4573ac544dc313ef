// Stand-in for the host platform's record field category: a titled group of fields on the edit form.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Category {
    private final String titleKey;
    private final int order;
    private final List<FieldMeta<?>> fields = new ArrayList<>();

    public Category(String titleKey, int order) {
        this.titleKey = titleKey;
        this.order = order;
    }

    public Category include(FieldMeta<?>... included) {
        for (FieldMeta<?> f : included) {
            fields.add(f);
            f.setCategory(this);
        }
        return this;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public int getOrder() {
        return order;
    }

    public List<FieldMeta<?>> getFields() {
        return Collections.unmodifiableList(fields);
    }
}
