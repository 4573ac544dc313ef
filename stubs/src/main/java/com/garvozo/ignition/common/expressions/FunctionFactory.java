// Stand-in for the host platform's expression function lookup.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.Set;

public interface FunctionFactory {
    /** The function of that name, or null. */
    Function getFunction(String name);

    Set<String> getFunctionNames();

    Set<String> getCategories();

    Set<String> getFunctionsInCategory(String category);
}
