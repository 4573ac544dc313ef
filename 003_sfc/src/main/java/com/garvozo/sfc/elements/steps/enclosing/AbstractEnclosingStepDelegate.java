/*
 * Handles a step that runs another chart, keeping the enclosed chart's path, an execution mode,
 * the expression parameters passed in and the return parameters mapped back. It moves these to and
 * from XML and checks them during compilation. fromXml requires both the path and mode attributes
 * and rejects an unknown mode name. A parameter collection is stored only when nonempty. validate
 * reports a blank path and hands passed-parameter checks to the collection. Only CHART_PATH and
 * PASSED_PARAMS are listed as compilation-altering, so return parameters and mode are not
 * validated.
 */
package com.garvozo.sfc.elements.steps.enclosing;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ElementType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public abstract class AbstractEnclosingStepDelegate
    implements StepDelegate, EnclosingStepProperties
{
    @Override  // StepDelegate
    public String getId()
    {
        return "enclosing-step";
    }
    
    /**
     * Writes the chart path and execution mode as attributes, followed by any passed
     * and return parameters.
     */
    @Override  // StepDelegate
    public void toXml(XMLStreamWriter writer, ChartUIElement element, String tab) 
        throws XMLStreamException
    {
        // Both attributes must be written before any child content, because writeAttribute applies
        // only to the start tag just opened.
        writer.writeAttribute("chart-path", element.getOrDefault(CHART_PATH));
        final ExecutionMode mode = 
            element.getNonNull(EXECUTION_MODE, ExecutionMode.RunUntilStopped); 
        // name() gives the exact constant text, such as RunUntilStopped, which fromXml reads back
        // with valueOf.
        writer.writeAttribute("execution-mode", mode.name());
        
        ExpressionParamCollection parameters = element.get(PASSED_PARAMS);
        if (parameters != null && !parameters.isEmpty())
        {
            parameters.toXml(writer);
        }
        ReturnParamCollection returnParams = element.get(RETURN_PARAMS);
        if (returnParams != null && !returnParams.isEmpty())
        {
            returnParams.toXml(writer);
        }
    }

    @Override  // StepDelegate
    public void fromXml(Element domElement, ChartUIElement uiElement)
        throws XmlParseException
    {
        // Both attributes are mandatory here, so a file lacking either fails to load instead of
        // taking the property defaults.
        if (!domElement.hasAttribute("chart-path"))
        {
            throw new XmlParseException("enclosing step has no 'chart-path' attribute.");
        }
        if (!domElement.hasAttribute("execution-mode"))
        {
            throw new XmlParseException("enclosing step has no 'execution-mode' attribute.");
        }

        final String execModeStr = domElement.getAttribute("execution-mode");
        final ExecutionMode execMode;
        try
        {
            // valueOf matches names exactly and is case-sensitive: "RunUntilCompletion" parses,
            // but "rununtilcompletion" or "" throws and is reported with the bad value.
            execMode = ExecutionMode.valueOf(execModeStr);
        }
        catch (IllegalArgumentException ex)
        {
            throw new XmlParseException(
                String.format("Execution mode '%s' is not valid.", execModeStr));
        }
        // The path and mode are set only after the mode parses, so a rejected mode leaves the
        // element's existing values in place.
        uiElement.set(CHART_PATH, domElement.getAttribute("chart-path"));
        uiElement.set(EXECUTION_MODE, execMode);
        
        ExpressionParamCollection parameters = ExpressionParamCollection.fromXml(domElement);
        if (!parameters.isEmpty())
        {
            uiElement.set(PASSED_PARAMS, parameters);
        }
        
        // A malformed return-parameter entry throws at this point, after the path, mode and passed
        // parameters have already been set on the element.
        ReturnParamCollection returnParams = ReturnParamCollection.fromXml(domElement);
        if (!returnParams.isEmpty())
        {
            uiElement.set(RETURN_PARAMS, returnParams);
        }
    }

    @Override  // StepDelegate
    public void validate(ChartUIElement element, ChartCompilationResults results)
    {
        // isBlank treats null, "" and whitespace-only paths alike; a path of "  " gives the error.
        if (StringUtils.isBlank(element.get(CHART_PATH)))
        {
            results.addError(
                new ChartCompilationResults.CompilationError("No enclosed chart specified.",
                    element.getLocation()));
        }
        ExpressionParamCollection parameters = element.get(PASSED_PARAMS);
        if (parameters != null)
        {
            parameters.validate(element, results);
        }
    }
    
    /**
     * Holds the two properties that validate reads, CHART_PATH and PASSED_PARAMS, added once by
     * the static block.
     */
    private static final List<Property<?>> VALIDATED_PROPS = new ArrayList<Property<?>>(1);
    static
    {
        VALIDATED_PROPS.add(CHART_PATH);
        VALIDATED_PROPS.add(PASSED_PARAMS);
    }
    
    @Override  // StepDelegate
    public List<Property<?>> getCompilationAlteringProperties()
    {
        return VALIDATED_PROPS;
    }
    
    /**
     * True only for elements of type Step on which contains reports CHART_PATH, whatever the
     * path's value.
     */
    public static boolean isEnclosingStep(ChartUIElement element)
    {
        return ElementType.Step == element.getType()
            && element.contains(CHART_PATH);
    }
}
