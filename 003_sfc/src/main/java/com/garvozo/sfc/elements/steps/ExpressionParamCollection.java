/*
 * A list of expression parameters that round-trips through XML and is checked during chart
 * compilation. toXml writes a parameters block with one parameter child per entry, and fromXml
 * rebuilds the list from the first such block it finds. findKeyParam picks out the flagged
 * parameter. validate parses every expression and adds any problems to the compilation results.
 */
package com.garvozo.sfc.elements.steps;

import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.util.ArrayList;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExpressionParamCollection extends ArrayList<ExpressionParam> {

    /**
     * Scans in list order and returns the first parameter with the key flag set, so if several are
     * flagged, the later ones are never returned; an empty Optional means none is flagged.
     */
    public Optional<ExpressionParam> findKeyParam() {
        for (ExpressionParam param : this) {
            if (param.isKey()) {
                return Optional.of(param);
            }
        }
        return Optional.empty();
    }

    /**
     * A plain list holding the same parameters is not equal to this collection; element comparison
     * itself is left to ArrayList.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof ExpressionParamCollection) && super.equals(o);
    }

    /**
     * An empty collection still writes an empty parameters element. The key attribute is written
     * only for key parameters, so its absence reads back as false in fromXml. The newline and tab
     * characters only lay out the output.
     */
    public void toXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeCharacters("\n");
        writer.writeStartElement("parameters");
        writer.writeCharacters("\n");

        for (ExpressionParam param : this) {
            writer.writeCharacters("\t");
            writer.writeStartElement("parameter");
            if (param.isKey()) {
                writer.writeAttribute("key", "true");
            }

            writer.writeStartElement("name");
            writer.writeCharacters(param.getName());
            writer.writeEndElement();

            writer.writeStartElement("expression");
            writer.writeCharacters(param.getExpression());
            writer.writeEndElement();

            writer.writeEndElement(); //parameter
            writer.writeCharacters("\n");
        }

        writer.writeEndElement(); //parameters
        writer.writeCharacters("\n");
    }

    /**
     * getElementsByTagName searches all descendants, so the first parameters element anywhere
     * below parentDom is used; with none, an empty collection is returned.
     */
    public static ExpressionParamCollection fromXml(Element parentDom) throws XmlParseException {
        ExpressionParamCollection retValue = new ExpressionParamCollection();
        NodeList matching = parentDom.getElementsByTagName("parameters");
        if (matching.getLength() > 0) {
            //found a "parameters" node on parentDom
            Element parameters = (Element) matching.item(0);
            //iterate over all the parameter nodes inside parameters
            NodeList eachParameter = parameters.getElementsByTagName("parameter");
            for (int i = 0; i < eachParameter.getLength(); i++) {
                Element parameter = (Element) eachParameter.item(i);
                boolean key = false;
                // getAttribute returns an empty string for a missing attribute, so only the exact
                // text "true" sets the flag; "TRUE" or "yes" read as false.
                if ("true".equals(parameter.getAttribute("key"))) {
                    key = true;
                }

                Element nameElement = (Element) parameter.getElementsByTagName("name").item(0);
                Element exprElement = (Element) parameter.getElementsByTagName("expression").item(0);
                
                // A parameter missing its name or expression child aborts the whole parse instead
                // of being skipped.
                if (nameElement == null || exprElement == null) {
                    throw new XmlParseException("parameter element is malformed.");
                }
                
                retValue.add(new ExpressionParam(nameElement.getTextContent(),
                        exprElement.getTextContent(), key));
            }
        }
        return retValue;
    }

    /**
     * Every parameter is checked, even after earlier failures, so each bad parameter gets its own
     * error, placed at the element's location. Parameter names are not checked.
     */
    public void validate(ChartUIElement element, ChartCompilationResults results) {
        ELParserHarness parser = new ELParserHarness();
        ExpressionParseContext parseContext = new ChartCompiler.DummyExpressionParseContext();

        for (ExpressionParam param : this) {
            String expression = param.getExpression();
            // isBlank treats null, empty and whitespace-only text alike; continue skips parsing,
            // so a blank expression yields exactly one error.
            if (StringUtils.isBlank(expression)) {
                results.addError(new ChartCompilationResults.CompilationError("Parameter value expression required.", element.getLocation()));
                continue;
            }

            try {
                parser.parse(expression, parseContext);
            } catch (Exception e) {
                results.addError(
                    new ChartCompilationResults.CompilationError("Invalid expression: " + e.getMessage(), element.getLocation()));
            }
        }
    }
}
