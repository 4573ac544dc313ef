/*
 * Serializes, restores and checks action steps. toXml and fromXml use each script or notes
 * property's name as its XML tag, which keeps the two in step. Timer scripts are stored as
 * timer-script elements with an interval attribute. validate compiles each script with Jython and
 * reports failures, and getCompilationAlteringProperties lists the properties that validate
 * checks.
 */
package com.garvozo.sfc.elements.steps.action;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AbstractActionStepDelegate implements StepDelegate, ActionStepProperties {

    @Override
    public String getId() {
        return FACTORY_ID;
    }

    /**
     * The notes and three script properties are written first, then one timer-script element per
     * timer. Timer elements get a single tab rather than the tab argument.
     */
    @Override
    public void toXml(XMLStreamWriter writer, ChartUIElement element, String tab) throws XMLStreamException {
        writer.writeCharacters("\n");
        writeStringProp(writer, element, NOTES, tab);
        writeStringProp(writer, element, START_SCRIPT, tab);
        writeStringProp(writer, element, STOP_SCRIPT, tab);
        writeStringProp(writer, element, ERROR_HANDLER_SCRIPT, tab);

        if (element.contains(TIMER_SCRIPTS)) {
            ActionTimerScript[] timers = element.get(TIMER_SCRIPTS);
            if (timers != null && timers.length > 0) {
                for (ActionTimerScript script : timers) {
                    writer.writeCharacters("\t");
                    writer.writeStartElement("timer-script");
                    writer.writeAttribute("interval", Long.toString(script.getInterval()));
                    writer.writeCharacters(script.getScript());
                    writer.writeEndElement();
                    writer.writeCharacters("\n");
                }
            }
        }
    }

    /**
     * A property is written only if the element holds it and its value differs from the property's
     * default. Notes default to the empty string, so empty notes produce no element.
     */
    private void writeStringProp(XMLStreamWriter writer, ChartUIElement element,
                                 Property<String> scriptProp, String tab) throws XMLStreamException {

        if (element.contains(scriptProp) && !Objects.equal(scriptProp.getDefaultValue(), element.get(scriptProp))) {
            writer.writeCharacters("\t" + tab);
            writer.writeStartElement(scriptProp.getName());
            writer.writeCharacters(element.get(scriptProp));
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }
    }

    @Override
    public void fromXml(Element domElement, ChartUIElement uiElement) throws XmlParseException {
        readElement(domElement, uiElement, NOTES);
        readElement(domElement, uiElement, START_SCRIPT);
        readElement(domElement, uiElement, STOP_SCRIPT);
        readElement(domElement, uiElement, ERROR_HANDLER_SCRIPT);

        // The search covers all descendants, so every timer-script below domElement is collected
        // in document order.
        NodeList timerScripts = domElement.getElementsByTagName("timer-script");
        if (timerScripts.getLength() > 0) {
            ActionTimerScript[] timers = new ActionTimerScript[timerScripts.getLength()];
            for (int i = 0; i < timerScripts.getLength(); i++) {
                Element timerElement = (Element) timerScripts.item(i);
                String script = timerElement.getTextContent();
                // Without an interval attribute the interval is 1000, the same as the
                // ActionTimerScript field default. A non-numeric attribute throws
                // NumberFormatException from parseLong, not XmlParseException.
                long interval = 1000L;
                if (timerElement.hasAttribute("interval")) {
                    interval = Long.parseLong(timerElement.getAttribute("interval"));
                }
                timers[i] = new ActionTimerScript(script, interval);
            }
            // The property is set only when at least one timer-script exists; otherwise the
            // element's existing value is left as it was.
            uiElement.set(TIMER_SCRIPTS, timers);

        }
    }

    /**
     * Only the first matching descendant is read. An absent tag leaves the element's value
     * untouched rather than clearing it.
     */
    private void readElement(Element domElement, ChartUIElement element, Property<String> prop) {
        NodeList list = domElement.getElementsByTagName(prop.getName());
        if (list.getLength() > 0) {
            String value = list.item(0).getTextContent();
            element.set(prop, value);
        }
    }

    /**
     * Every call returns the same static list: the three scripts and the timer scripts, which are
     * the properties validate compiles. Notes are not listed.
     */
    @Override
    public List<Property<?>> getCompilationAlteringProperties() {
        return VALIDATED_PROPS;
    }

    private static final List<Property<?>> VALIDATED_PROPS = new ArrayList<>(4);

    static {
        VALIDATED_PROPS.add(START_SCRIPT);
        VALIDATED_PROPS.add(STOP_SCRIPT);
        VALIDATED_PROPS.add(ERROR_HANDLER_SCRIPT);
        VALIDATED_PROPS.add(TIMER_SCRIPTS);
    }

    /**
     * Each failing script adds its own error, so one step can report several. Every error uses the
     * element's location, so errors do not say which script failed.
     */
    @Override
    public void validate(ChartUIElement element, ChartCompilationResults results) {
        testCompile(element, START_SCRIPT, results);
        testCompile(element, STOP_SCRIPT, results);
        testCompile(element, ERROR_HANDLER_SCRIPT, results);
        if (element.contains(TIMER_SCRIPTS)) {
            ActionTimerScript[] timers = element.get(TIMER_SCRIPTS);
            if (timers != null && timers.length > 0) {
                for (ActionTimerScript script : timers) {
                    testCompile(element.getLocation(), script.getScript(), results);
                }
            }
        }
    }

    /**
     * Properties the element does not hold are skipped, so an absent script is not an error.
     */
    private void testCompile(ChartUIElement element,
            Property<String> script, ChartCompilationResults results) {
        if (element.contains(script)) {
            testCompile(element.getLocation(),
                    element.get(script), results);
        }
    }

    /**
     * Compiles in exec mode with the current Jython compiler flags combined with 256. Any
     * Throwable, including Errors, is caught and turned into one compilation error carrying its
     * message. The filename only labels the compiled code.
     */
    private void testCompile(Point location, String script, ChartCompilationResults results) {
        String filename = "<test-script>";

        try {
            Py.compile_flags(script, filename, CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(256));
        } catch (Throwable t) {
            results.addError(
                    new ChartCompilationResults.CompilationError("Script compilation error: " + t.getMessage(), location));
        }
    }
}
