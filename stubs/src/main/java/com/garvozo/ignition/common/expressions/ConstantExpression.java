// Stand-in for the host platform's literal expression.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public class ConstantExpression extends AbstractExpression {
    private final QualifiedValue value;

    public ConstantExpression(Object value) {
        this(value, QualityCode.Good);
    }

    public ConstantExpression(Object value, QualityCode quality) {
        this.value = new BasicQualifiedValue(value, quality);
    }

    @Override
    public QualifiedValue execute() {
        return value;
    }

    @Override
    public Class<?> getType() {
        return value.getValue() == null ? Object.class : value.getValue().getClass();
    }

    @Override
    public String getOpName() {
        return String.valueOf(value.getValue());
    }
}
