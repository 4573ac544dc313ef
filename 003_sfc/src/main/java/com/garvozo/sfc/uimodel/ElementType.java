/*
 * Lists the kinds of chart element, each carrying a predicate that matches elements of its own
 * kind.
 */
package com.garvozo.sfc.uimodel;

import com.google.common.base.Predicate;

public enum ElementType {
    Step,
    Transition,
    Parallel,
    Jump,
    Anchor,
    Note,
    Link;

    /**
     * Each constant gets its own Guava Predicate instance that compares an element's Type with
     * that constant.
     */
    public final Predicate<ChartUIElement> matcher = new Predicate<ChartUIElement>() {
        @Override
        public boolean apply(ChartUIElement input) {
            return input.getType() == ElementType.this;
        }
    };

}
