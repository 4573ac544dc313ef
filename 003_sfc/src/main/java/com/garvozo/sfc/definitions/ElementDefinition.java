/*
 * Base of the compiled chart graph: each element has a fixed id, a type reported by its subclass
 * and a list of following elements set after construction.
 */
package com.garvozo.sfc.definitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class ElementDefinition {
    private final UUID elementId;
    private List<ElementDefinition> nextElements;

    public ElementDefinition(UUID elementId) {
        this.elementId = elementId;
    }

    public UUID getElementId() {
        return elementId;
    }

    public abstract ElementType getElementType();

    /**
     * An unmodifiable copy is stored, so later edits to the caller's list leave the graph
     * unchanged; getNextElements returns null until this is called.
     */
    public void setNextElements(List<ElementDefinition> nextElements) {
        this.nextElements = Collections.unmodifiableList(new ArrayList<>(nextElements));
    }

    public List<ElementDefinition> getNextElements() {
        return nextElements;
    }

    public enum ElementType {
        Step,
        Transition,
        Parallel
    }
}
