// Stand-in for the host platform's expression-language node.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Expression {
    QualifiedValue execute() throws ExpressionException;

    Class<?> getType();

    String getOpName();

    /** Joins the expression to a context; the listener (may be null) is told when an input changes. */
    void connect(CommonContext context, InteractionListener updateListener);

    /** Undoes connect: the listener is no longer told of changes. */
    void disconnect();

    void startup();

    void shutdown();
}
