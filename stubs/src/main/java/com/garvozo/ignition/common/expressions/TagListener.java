// Stand-in for the host platform's bound tag listener: holds the tag's latest value, tells its expression of changes.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Objects;
import java.util.function.Consumer;

public class TagListener implements Consumer<QualifiedValue> {
    private final TagPath tagPath;
    private volatile QualifiedValue value;
    private volatile Runnable onChange;

    public TagListener(TagPath tagPath, Object value, QualityCode quality) {
        this.tagPath = tagPath;
        this.value = new BasicQualifiedValue(value, quality);
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public QualifiedValue getValue() {
        return value;
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    @Override
    public void accept(QualifiedValue newValue) {
        QualifiedValue old = value;
        value = newValue;
        Runnable r = onChange;
        if (r != null && (!Objects.equals(old.getValue(), newValue.getValue()) || old.getQuality() != newValue.getQuality())) {
            r.run();
        }
    }
}
