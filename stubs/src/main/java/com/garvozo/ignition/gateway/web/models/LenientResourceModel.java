// Stand-in for the host platform's i18n text model that shows the key itself when no bundle has it.
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.common.BundleUtil;

import org.apache.wicket.model.IModel;

public class LenientResourceModel implements IModel<String> {
    private final String key;

    public LenientResourceModel(String key) {
        this.key = key;
    }

    @Override
    public String getObject() {
        return BundleUtil.get().getString(key);
    }
}
