/*
 * Terminal cancelled state: the inherited default transition keeps it for every event, and its
 * action does nothing.
 */
package com.garvozo.sfc.fsm.element;

import com.garvozo.sfc.ElementStateEnum;

public class ElementCanceled implements ElementState {
    @Override
    public ElementStateEnum enumValue() {
        return ElementStateEnum.Canceled;
    }
}
