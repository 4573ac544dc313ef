/*
 * Declares the outputs property an end step keeps, defaulting to an empty string array.
 */
package com.garvozo.sfc.elements.steps.end;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.elements.steps.ChartStepProperties;

public interface EndStepProperties extends ChartStepProperties
{
    /**
     * Same string that AbstractEndStepDelegate.getId returns.
     */
    public static final String FACTORY_ID = "end-step";
    
    /**
     * Specifies the outputs for instance.
     */
    public static final Property<String[]> OUTPUTS = 
        new BasicProperty<String[]>(
            "EndStep.Outputs", String[].class, new String[] {});

}
