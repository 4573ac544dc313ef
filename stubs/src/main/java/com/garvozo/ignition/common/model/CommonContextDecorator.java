// Stand-in for the host platform's context wrapper: passes everything to the wrapped context.
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.tags.model.TagManager;

public class CommonContextDecorator implements CommonContext {
    private final CommonContext delegate;

    public CommonContextDecorator(CommonContext delegate) {
        this.delegate = delegate;
    }

    public CommonContext getDelegate() {
        return delegate;
    }

    @Override
    public TagManager getTagManager() {
        return delegate.getTagManager();
    }
}
