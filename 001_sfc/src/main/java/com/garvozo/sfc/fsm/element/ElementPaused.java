/*
 * State of a paused element. A resume request starts ElementResuming, and abort or cancel requests
 * go to their in-progress states. Its action notifies the ElementEventHandler context of those
 * same three requests.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.fsm.State;
import com.garvozo.sfc.fsm.StateContext;

public class ElementPaused implements ElementState {
    @Override
    public State<ElementEvent> transition(ElementEvent event, StateContext<ElementEvent> stateContext) {
        switch (event) {
            case AbortRequested:
                return new ElementAborting();
            case CancelRequested:
                return new ElementCancelling();
            case ResumeRequested:
                return new ElementResuming();
            // DeactivateRequested and PauseRequested keep the state while paused, so deactivating
            // a paused element first needs a resume request, which reaches ElementResuming, where
            // deactivation is accepted.
            default:
                return stateContext.getState();
        }
    }

    @Override
    public void action(ElementEvent event, StateContext<ElementEvent> stateContext, ExecutionContext executionContext) {
        ElementEventHandler element = (ElementEventHandler) stateContext.getContext();
        // The callbacks match the three events that transition accepts; ignored events trigger no
        // handler call.
        switch (event) {
            case AbortRequested:
                element.onAbortRequested(stateContext, executionContext);
                break;
            case CancelRequested:
                element.onCancelRequested(stateContext, executionContext);
                break;
            case ResumeRequested:
                element.onResumeRequested(stateContext, executionContext);
                break;
        }
    }

    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Paused;
    }
}
