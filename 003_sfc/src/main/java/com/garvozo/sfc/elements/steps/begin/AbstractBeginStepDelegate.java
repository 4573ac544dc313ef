/*
 * Keeps a begin step's input parameters, held under INPUTS, in step with XML and with chart
 * compilation. fromXml sets INPUTS only when the DOM element yields some parameters, and toXml
 * writes them back only when the stored collection is non-null and nonempty. validate passes any
 * stored collection to its own validate together with the compilation results. INPUTS is the only
 * property reported as altering compilation.
 */
package com.garvozo.sfc.elements.steps.begin;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

public abstract class AbstractBeginStepDelegate implements StepDelegate, BeginStepProperties
{
    @Override  // StepDelegate
    public String getId()
    {
        return "begin-step";
    }
    
    @Override  // StepDelegate
    public void toXml(XMLStreamWriter writer, ChartUIElement element, String tab) 
        throws XMLStreamException
    {
        ExpressionParamCollection parameters = element.get(INPUTS);
        if (parameters != null && !parameters.isEmpty())
        {
            parameters.toXml(writer);
        }
    }
    
    @Override  // StepDelegate
    public void fromXml(Element domElement, ChartUIElement uiElement)
        throws XmlParseException
    {
        ExpressionParamCollection parameters = ExpressionParamCollection.fromXml(domElement); 
        // Leaving an empty result unset keeps INPUTS at its null default, and toXml and validate
        // both test for null.
        if (!parameters.isEmpty())
        {
            uiElement.set(INPUTS, parameters);
        }
    }

    @Override  // StepDelegate
    public void validate(ChartUIElement element, ChartCompilationResults results)
    {
        ExpressionParamCollection parameters = element.get(INPUTS);
        if (parameters != null)
        {
            parameters.validate(element, results);
        }
    }
    
    @Override  // StepDelegate
    public List<Property<?>> getCompilationAlteringProperties()
    {
        return VALIDATED_PROPS;
    }
    
    /**
     * Built once by the static block below and returned as the same list instance on every call to
     * getCompilationAlteringProperties.
     */
    private static final List<Property<?>> VALIDATED_PROPS = new ArrayList<Property<?>>(1);
    static
    {
        VALIDATED_PROPS.add(INPUTS);
    }

}
