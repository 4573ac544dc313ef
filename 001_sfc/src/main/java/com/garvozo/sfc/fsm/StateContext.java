/*
 * Keeps a state machine's current State and advances it. handleEvent asks the current state for
 * its successor, stores it and logs the step. It then queues the old state's action and the
 * listener call on the execution context's queue. Because the action belongs to the state being
 * left, each state's action handles the events that lead away from it. Transitions run under the
 * object lock, while actions run later from the queue.
 */
package com.garvozo.sfc.fsm;

import com.garvozo.sfc.ExecutionContext;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateContext<EventType> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final AtomicReference<State<EventType>> state = new AtomicReference<>();
    private final Object context;
    private final String logId;

    private Observer<Enum> listener;

    public StateContext(Object context, State<EventType> initialState) {
        // The default log id joins the context's simple class name and identity hash, so a Foo
        // with hash 42 logs as Foo:42.
        this(context, initialState, context.getClass().getSimpleName() + ":" + Integer.toString(System.identityHashCode(context)));
    }

    public StateContext(Object context, State<EventType> initialState, String logId) {
        this.context = context;
        this.logId = logId;

        this.state.set(initialState);
    }

    public void setListener(Observer<Enum> listener) {
        this.listener = listener;
    }

    public synchronized void handleEvent(EventType event, ExecutionContext executionContext) {
        State<EventType> currState = this.getState();
        State<EventType> nextState = currState.transition(event, this);

        this.state.set(nextState);

        this.logger.debug("[{}] S({}) x E({}) => S({})",
            this.logId,
            currState.getClass().getSimpleName(),
            event,
            nextState.getClass().getSimpleName()
        );

        executionContext.getQueue().submit(() -> {
            currState.action(event, this, executionContext);
            this.listener.stateChanged(currState.enumValue(), nextState.enumValue());
        }, String.format("state[%s:%s]->action[%s]", currState.enumValue().getClass().getSimpleName(), currState.enumValue().name(), event));
    }

    public State<EventType> getState() {
        return state.get();
    }

    public Object getContext() {
        return context;
    }

    public interface Observer<E> {
        void stateChanged(E initState, E newState);
    }
}
