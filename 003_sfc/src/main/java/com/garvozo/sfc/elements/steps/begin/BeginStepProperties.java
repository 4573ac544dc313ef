/*
 * Declares the property key a begin step keeps on its chart element, on top of the inherited step
 * properties.
 */
package com.garvozo.sfc.elements.steps.begin;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;

public interface BeginStepProperties extends ChartStepProperties
{
    /**
     * Same string that AbstractBeginStepDelegate.getId returns.
     */
    public static final String FACTORY_ID = "begin-step";

    /**
     * Specifies the inputs for instance.
     */
    public static final Property<ExpressionParamCollection> INPUTS = 
        new BasicProperty<ExpressionParamCollection>(
            "BeginStep.Inputs", ExpressionParamCollection.class, null);
    
}
