/*
 * Collects every element reachable from a root by depth-first traversal over next elements, in
 * visit order, each only once.
 */
package com.garvozo.sfc.util;

import com.google.common.collect.Lists;
import com.garvozo.sfc.definitions.ElementDefinition;

import java.util.List;

public class ElementDefinitions {
    public static List<ElementDefinition> walk (ElementDefinition rootDefinition) {
        List<ElementDefinition> definitions = Lists.newArrayList();
        ElementDefinitions.visit(rootDefinition, definitions);
        return definitions;
    }

    private static void visit(ElementDefinition definition, List<ElementDefinition> definitions) {
        // This check ends cycles and keeps branches that rejoin from being visited again; the list
        // lookup is linear.
        if (definitions.contains(definition)) return;

        definitions.add(definition);
        for (ElementDefinition next : definition.getNextElements()) {
            visit(next, definitions);
        }
    }
}
