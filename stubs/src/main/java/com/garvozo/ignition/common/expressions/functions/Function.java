// Stand-in for the host platform's expression function.
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Function {
    /** Called once at parse time with the argument expressions; may reject them. */
    void initArgs(Expression[] args) throws ExpressionException;

    QualifiedValue execute(Expression[] args) throws ExpressionException;

    Class<?> getType();

    String getArgDocString();
}
