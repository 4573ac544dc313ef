// Stand-in for the host platform's base action: named by the i18n text of a bundle key.
package com.garvozo.ignition.client.util.action;

import com.garvozo.ignition.common.BundleUtil;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class BaseAction extends AbstractAction {
    protected BaseAction(String key) {
        this(key, null);
    }

    protected BaseAction(String key, Icon icon) {
        super(BundleUtil.i18n(key), icon);
    }
}
