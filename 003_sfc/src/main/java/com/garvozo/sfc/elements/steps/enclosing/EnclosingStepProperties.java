/*
 * Declares the property keys an enclosing step keeps on its element, with their defaults: an empty
 * chart path, RunUntilStopped mode, and null for both parameter collections.
 */
package com.garvozo.sfc.elements.steps.enclosing;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;

public interface EnclosingStepProperties extends ChartStepProperties
{
    /**
     * Same string that AbstractEnclosingStepDelegate.getId returns.
     */
    public static final String FACTORY_ID = "enclosing-step";

    public static final Property<String> CHART_PATH = 
        new BasicProperty<String>("chart-path", String.class, "");
    
    /**
     * This default matches the fallback that toXml passes to getNonNull.
     */
    public static final Property<ExecutionMode> EXECUTION_MODE = 
        new BasicProperty<ExecutionMode>(
            "execution-mode", ExecutionMode.class, ExecutionMode.RunUntilStopped);

    /**
     * The collection of passed parameters used in Expressions. Possibly null.
     */
    public static final Property<ExpressionParamCollection> PASSED_PARAMS = 
        new BasicProperty<ExpressionParamCollection>(
            "passed-parameters", ExpressionParamCollection.class, null);

    /**
     * The collection of returned parameters. Possibly null.
     */
    public static final Property<ReturnParamCollection> RETURN_PARAMS = 
        new BasicProperty<ReturnParamCollection>(
            "return-parameters", ReturnParamCollection.class, null);
}
