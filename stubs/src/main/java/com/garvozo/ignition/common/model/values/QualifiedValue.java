// Stand-in for the host platform's value with quality and timestamp.
package com.garvozo.ignition.common.model.values;

import java.util.Date;

public interface QualifiedValue {
    QualifiedValue REFERENCE_NOT_FOUND = new BasicQualifiedValue(null, QualityCode.Bad_NotFound);

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();

    /** A copy of this value stamped now. */
    default QualifiedValue derive() {
        return new BasicQualifiedValue(getValue(), getQuality());
    }
}
