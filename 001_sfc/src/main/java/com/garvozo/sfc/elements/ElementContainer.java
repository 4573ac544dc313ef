package com.garvozo.sfc.elements;

import com.garvozo.sfc.fsm.StateContext;
import com.garvozo.sfc.fsm.element.ElementEvent;
import com.garvozo.sfc.fsm.element.ElementEventHandler;
import com.garvozo.sfc.rpc.ChartStatus;

/**
 * Implemented by chart elements that run inside a branch; ParallelElement casts every branch
 * element to this type to reach its state context and deliver events.
 */
public interface ElementContainer extends ElementEventHandler {

    /**
     * Returns the status object for this element.
     *
     * @return the status for the element container
     */
    ChartStatus.ElementStatus getElementStatus();

    /**
     * Returns the fsm state context for the element container.
     *
     * @return the fsm state context.
     */
    StateContext<ElementEvent> getStateContext();

}
