/*
 * Keeps an end step's outputs as a string array under OUTPUTS, written as one output element per
 * entry and read back from every output element found. Nothing is validated, and no property is
 * reported as altering compilation.
 */
package com.garvozo.sfc.elements.steps.end;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractEndStepDelegate implements StepDelegate, EndStepProperties 
{
    @Override
    public String getId()
    {
        return "end-step";
    }

    @Override
    public void toXml(XMLStreamWriter writer, ChartUIElement element, String tab) 
        throws XMLStreamException
    {
        String[] outputs = element.get(OUTPUTS);
        
        // A null or empty array writes nothing.
        if (outputs != null && outputs.length > 0)
        {
            for (String output: outputs)
            {
                writer.writeStartElement("output");
                writer.writeCharacters(output);
                writer.writeEndElement();
            }
        }
    }
    
    @Override
    public void fromXml(Element domElement, ChartUIElement uiElement)
        throws XmlParseException
    {
        // Matches descendants in document order: output elements holding "a" then "b" give {"a",
        // "b"}. With none, a zero-length array is still set.
        NodeList list = domElement.getElementsByTagName("output");
        String[] outputs = new String[list.getLength()];
        for (int i = 0; i < list.getLength(); i++)
        {
            Element output = (Element)list.item(i);
            outputs[i] = output.getTextContent();
        }
        
        uiElement.set(OUTPUTS, outputs);
    }

    @Override  // StepDelegate
    public List<Property<?>> getCompilationAlteringProperties()
    {
        // An edit to OUTPUTS is not treated as changing compilation.
        return Collections.emptyList();
    }

    @Override  // StepDelegate
    public void validate(ChartUIElement element, ChartCompilationResults compilationResults)
    {
    }
}
