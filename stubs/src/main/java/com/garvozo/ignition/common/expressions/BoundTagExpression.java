// Stand-in for the host platform's tag reference in an expression: follows the tag while started.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.tags.model.TagPath;

public class BoundTagExpression extends AbstractExpression {
    private final TagPath tagPath;
    private volatile TagListener listener;
    private TagManager subscribedTo;

    public BoundTagExpression(TagPath tagPath) {
        this.tagPath = tagPath;
        setTagListenerDelegate(new TagListener(tagPath, null, QualityCode.Bad_NotFound));
    }

    /** The listener that holds the tag's value (e.g. seeded with a value just read). */
    public void setTagListenerDelegate(TagListener listener) {
        this.listener = listener;
        listener.setOnChange(this::valueChanged);
    }

    @Override
    public QualifiedValue execute() {
        return listener.getValue();
    }

    @Override
    public Class<?> getType() {
        Object v = listener.getValue().getValue();
        return v == null ? Object.class : v.getClass();
    }

    @Override
    public String getOpName() {
        return "{" + tagPath + "}";
    }

    /** Subscribes through the connected context's tag manager (outside the lock: the first value may call back). */
    @Override
    public void startup() {
        TagManager tags = context == null ? null : context.getTagManager();
        synchronized (this) {
            if (tags == null || subscribedTo != null) {
                return;
            }
            subscribedTo = tags;
        }
        tags.subscribeAsync(tagPath, listener);
    }

    @Override
    public void shutdown() {
        TagManager tags;
        synchronized (this) {
            tags = subscribedTo;
            subscribedTo = null;
        }
        if (tags != null) {
            tags.unsubscribeAsync(tagPath, listener);
        }
    }

    private void valueChanged() {
        InteractionListener l = updateListener;
        if (l != null) {
            l.childInteractionUpdated();
        }
    }
}
