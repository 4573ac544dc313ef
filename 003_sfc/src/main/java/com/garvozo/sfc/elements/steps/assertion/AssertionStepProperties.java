package com.garvozo.sfc.elements.steps.assertion;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.elements.steps.ChartStepProperties;

/**
 * Property keys for assertion steps; FACTORY_ID is the id the assertion delegate reports.
 */
public interface AssertionStepProperties extends ChartStepProperties {

    String FACTORY_ID = "assertion-step";

    // how should the assertion failure be handled
    Property<FailureBehavior> FAILURE_BEHAVIOR = new BasicProperty<>("failure-behavior", FailureBehavior.class,
        FailureBehavior.Abort);

    // if setting a flag on failure, which flag to set
    Property<String> FAILURE_FLAG = new BasicProperty<>("failure-flag", String.class, "");

    // the list of rules evaluated to determine if the assertion has passed or failed
    Property<AssertionRuleCollection> ASSERTION_RULES = new BasicProperty<>("rules", AssertionRuleCollection.class, null);

}
