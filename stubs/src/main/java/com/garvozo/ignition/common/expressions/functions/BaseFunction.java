// Stand-in for the host platform's base expression function.
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;

public abstract class BaseFunction implements Function {
    @Override
    public void initArgs(Expression[] args) throws ExpressionException {
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    public String getArgDocString() {
        return "";
    }
}
