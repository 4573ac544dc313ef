/*
 * A list of return parameters that writes itself as one return-parameters element holding a
 * return-parameter element for each entry, each with enclosed-name and local-name children.
 * fromXml parses the same shape back, looking elements up by tag name, so the newline and tab
 * indentation written by toXml does not affect reading.
 */
package com.garvozo.sfc.elements.steps.enclosing;

import com.garvozo.sfc.api.XmlParseException;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReturnParamCollection extends ArrayList<ReturnParam>
{
    @Override
    public boolean equals(Object o)
    {
        // The other object must also be a ReturnParamCollection; a plain ArrayList with the same
        // entries is not equal. Entries compare by ReturnParam identity.
        return o instanceof ReturnParamCollection && super.equals(o);
    }
    
    public void toXml(XMLStreamWriter writer) throws XMLStreamException
    {
        // For one entry with names a and b, the output is a newline, then <return-parameters>, a
        // newline, a tab, then
        // <return-parameter><enclosed-name>a</enclosed-name><local-name>b</local-name></return-parameter>,
        // a newline, then </return-parameters> and a final newline.
        writer.writeCharacters("\n");
        writer.writeStartElement("return-parameters");
        writer.writeCharacters("\n");
        for (ReturnParam param: this)
        {
            writer.writeCharacters("\t");
            writer.writeStartElement("return-parameter");
            
            writer.writeStartElement("enclosed-name");
            writer.writeCharacters(param.getEnclosedName());
            writer.writeEndElement();
            
            writer.writeStartElement("local-name");
            writer.writeCharacters(param.getLocalName());
            writer.writeEndElement();
            
            writer.writeEndElement();
            writer.writeCharacters("\n");
        }
        writer.writeEndElement();
        writer.writeCharacters("\n");
    }
    
    public static ReturnParamCollection fromXml(Element parentDom) throws XmlParseException
    {
        ReturnParamCollection retValue = new ReturnParamCollection();
        // getElementsByTagName searches all descendants, not only direct children. Only the first
        // return-parameters match is read.
        NodeList matching = parentDom.getElementsByTagName("return-parameters");
        if (matching.getLength() > 0)
        {
            Element parameters = (Element)matching.item(0);
            NodeList eachParameter = parameters.getElementsByTagName("return-parameter");
            for (int i = 0; i < eachParameter.getLength(); i++)
            {
                Element parameter = (Element)eachParameter.item(i);
                // item(0) yields null when a tag is absent, which the check below turns into a
                // parse error. Any extra name elements after the first are ignored.
                Element enclosedName = (Element)parameter.getElementsByTagName("enclosed-name").item(0);
                Element localName = (Element)parameter.getElementsByTagName("local-name").item(0);
                
                if (null == enclosedName || null == localName)
                {
                    throw new XmlParseException("return-parameter element is malformed.");
                }
                retValue.add(new ReturnParam(enclosedName.getTextContent(), localName.getTextContent()));
            }
        }
        // With no return-parameters element the result is an empty collection, never null, and
        // callers test it with isEmpty.
        return retValue;
    }
}
