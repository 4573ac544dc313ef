/*
 * Defines what a step type supplies: writing its configuration to XML, reading it back from a DOM
 * element into a ChartUIElement, validating it into compilation results, and listing the
 * properties whose change alters compilation.
 */
package com.garvozo.sfc.api;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

public interface StepDelegate {
    String getId();

    void toXml(
        XMLStreamWriter w,
        ChartUIElement sfcTransform,
        String encodedBytes
    ) throws XMLStreamException;

    void fromXml(
        Element xmlTransform,
        ChartUIElement sfcTransform
    ) throws XmlParseException;

    void validate(
        ChartUIElement sfcTransform,
        ChartCompilationResults results
    );

    List<Property<?>> getCompilationAlteringProperties();
}
