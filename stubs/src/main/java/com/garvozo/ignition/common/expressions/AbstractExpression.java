// Stand-in for the host platform's base expression node: keeps the context and update listener.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;

public abstract class AbstractExpression implements Expression {
    protected CommonContext context;
    protected InteractionListener updateListener;

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.context = context;
        this.updateListener = updateListener;
    }

    @Override
    public void disconnect() {
        this.updateListener = null;
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public String toString() {
        return getOpName();
    }
}
