/*
 * Serializes, restores and checks assertion steps. The failure behavior and flag go as attributes
 * on the step's open XML element, and the rules as a nested block delegated to
 * AssertionRuleCollection. validate requires a flag name when the behavior is SetFlag and then
 * validates each rule.
 */
package com.garvozo.sfc.elements.steps.assertion;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public abstract class AbstractAssertionStepDelegate implements StepDelegate, AssertionStepProperties {

    @Override
    public String getId() {
        return FACTORY_ID;
    }

    /**
     * Attributes come first because StAX accepts attributes only right after a start element and
     * before any content, so the caller must call this right after opening the step element. A
     * missing behavior is written as Abort and a missing flag as an empty string. Null or empty
     * rules write nothing.
     */
    @Override
    public void toXml(XMLStreamWriter writer, ChartUIElement element, String tab) throws XMLStreamException {
        writer.writeAttribute(FAILURE_BEHAVIOR.getName(),
            element.<FailureBehavior>getNonNull(FAILURE_BEHAVIOR, FailureBehavior.Abort).toString());
        writer.writeAttribute(FAILURE_FLAG.getName(), StringUtils.defaultString((
            String) element.getOrDefault(FAILURE_FLAG)));

        AssertionRuleCollection rules = element.get(ASSERTION_RULES);
        if (rules != null && !rules.isEmpty()) {
            rules.toXml(writer);
        }
    }

    @Override
    public void fromXml(Element domElement, ChartUIElement uiElement) throws XmlParseException {

        // A missing attribute reads as an empty string, which valueOf rejects. Parsing therefore
        // fails unless the text is exactly SetFlag or Abort, matching case.
        String failureBehaviorStr = domElement.getAttribute(FAILURE_BEHAVIOR.getName());

        // convert to enum value
        FailureBehavior failureBehavior;
        try {
            failureBehavior = FailureBehavior.valueOf(failureBehaviorStr);
        } catch (IllegalArgumentException ex) {
            throw new XmlParseException(String.format("Failure behavior '%s' is not valid.", failureBehaviorStr));
        }
        uiElement.set(FAILURE_BEHAVIOR, failureBehavior);

        // use 'getAttribute()' instead of 'getElementsByTagName()' because it is an attribute
        String failureFlag = domElement.getAttribute(FAILURE_FLAG.getName());
        // A blank flag leaves FAILURE_FLAG unset.
        if (!StringUtils.isBlank(failureFlag)) {
            uiElement.set(FAILURE_FLAG, failureFlag);
        }

        AssertionRuleCollection rules = AssertionRuleCollection.fromXml(domElement);
        // An empty rules result leaves ASSERTION_RULES unset.
        if (!rules.isEmpty()) {
            uiElement.set(ASSERTION_RULES, rules);
        }
    }

    @Override
    public void validate(ChartUIElement element, ChartCompilationResults compilationResults) {
        // a flag name is required when failure sets a flag
        if (element.getOrDefault(FAILURE_BEHAVIOR) == FailureBehavior.SetFlag &&
                StringUtils.isBlank(element.getOrDefault(FAILURE_FLAG))) {
            compilationResults.addError(new ChartCompilationResults.CompilationError(
                    "No flag name specified for failure condition.", element.getLocation()));
        }

        // Rules are checked only when present; a step with no rules passes this part.
        AssertionRuleCollection rules = element.get(ASSERTION_RULES);
        if (rules != null) {
            rules.validate(element, compilationResults);
        }
    }

    /**
     * This one list is returned on every call. It holds the failure behavior and flag keys; the
     * initial capacity of 1 only sizes the list at first.
     */
    private static final List<Property<?>> VALIDATED_PROPS = new ArrayList<>(1);

    static {
        VALIDATED_PROPS.add(FAILURE_BEHAVIOR);
        VALIDATED_PROPS.add(FAILURE_FLAG);
    }

    @Override
    public List<Property<?>> getCompilationAlteringProperties() {
        return VALIDATED_PROPS;
    }
}
