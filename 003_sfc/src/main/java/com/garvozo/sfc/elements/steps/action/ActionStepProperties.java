/*
 * Property keys for action steps, adding a factory id, three script texts, timer scripts and notes
 * to the common step keys. The action delegate uses the script and notes names as XML tags.
 */
package com.garvozo.sfc.elements.steps.action;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.elements.steps.ChartStepProperties;

public interface ActionStepProperties extends ChartStepProperties {

    String FACTORY_ID = "action-step";
    
    Property<String> ERROR_HANDLER_SCRIPT = new BasicProperty<>("error-handler-script", String.class);
    Property<String> START_SCRIPT = new BasicProperty<>("start-script", String.class);
    Property<String> STOP_SCRIPT = new BasicProperty<>("stop-script", String.class);
    /**
     * This name never appears in XML; timers are written as timer-script elements. The default is
     * an empty array.
     */
    Property<ActionTimerScript[]> TIMER_SCRIPTS = new BasicProperty<>("TimerScripts", ActionTimerScript[].class, new ActionTimerScript[0]);
    Property<String> NOTES = new BasicProperty<>("notes", String.class, "");
}
