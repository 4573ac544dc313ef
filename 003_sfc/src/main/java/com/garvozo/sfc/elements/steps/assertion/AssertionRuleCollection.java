/*
 * A list of assertion rules that writes and reads a rules XML block and validates each rule.
 * parseRule is the shared parse step; it retries a failing parameter expression wrapped in braces.
 * validate reports blank expressions first and then parse failures, adding errors to the
 * compilation results.
 */
package com.garvozo.sfc.elements.steps.assertion;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.sfc.api.XmlParseException;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AssertionRuleCollection extends ArrayList<AssertionRule> {

    public AssertionRuleCollection() {
    }
    
    /**
     * A plain list with the same rules is not equal to this collection; element comparison is left
     * to ArrayList.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof AssertionRuleCollection) && super.equals(o);
    }
    
    /**
     * Each rule element holds parameter, operator and value children. The operator is written with
     * toString and read back with ComparisonOperator.fromString, so the two must agree. No newline
     * follows each rule, so rules run together on one line.
     */
    public void toXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeCharacters("\n");
        writer.writeStartElement("rules");
        writer.writeCharacters("\n");
        
        for (AssertionRule rule : this) {
            writer.writeCharacters("\t");
            writer.writeStartElement("rule");

            writer.writeStartElement("parameter");
            writer.writeCharacters(rule.getParameterExpression());
            writer.writeEndElement();
            
            writer.writeStartElement("operator");
            writer.writeCharacters(rule.getOperator().toString());
            writer.writeEndElement();
            
            writer.writeStartElement("value");
            writer.writeCharacters(rule.getValueExpression());
            writer.writeEndElement();
            
            writer.writeEndElement(); //Rule
        }

        writer.writeEndElement(); //rules
        writer.writeCharacters("\n");    
    }
    
    /**
     * The first rules element anywhere below parentDom is used, and an empty collection is
     * returned if there is none. A rule missing any of its three children aborts the whole parse.
     */
    public static AssertionRuleCollection fromXml(Element parentDom) throws XmlParseException {
        AssertionRuleCollection ret = new AssertionRuleCollection();
        NodeList matching = parentDom.getElementsByTagName("rules");
        if (matching.getLength() > 0) {
            //found a "rules" node on parentDom
            Element rules = (Element) matching.item(0);
            //iterate over all the rule nodes inside rules
            NodeList eachRule = rules.getElementsByTagName("rule");
            for (int i = 0; i < eachRule.getLength(); i++) {
                Element rule = (Element) eachRule.item(i);
                Element parameter = (Element) rule.getElementsByTagName("parameter").item(0);
                Element operator = (Element) rule.getElementsByTagName("operator").item(0);
                Element value = (Element) rule.getElementsByTagName("value").item(0);

                if (parameter == null || operator == null || value == null) {
                    throw new XmlParseException("rule element is malformed.");
                }

                // If fromString yields null, the AssertionRule constructor substitutes Equal.
                ComparisonOperator op = ComparisonOperator.fromString(operator.getTextContent());
                ret.add(new AssertionRule(parameter.getTextContent(), op, value.getTextContent()));
            }
        }
        return ret;
    }

    /**
     * The expression is parsed as given. If that fails and it is a parameter, the text x is
     * retried as {x}. If the retry also fails, its error is dropped and the first exception is
     * thrown, so the message describes the unwrapped text.
     */
    public static Expression parseRule(ELParserHarness parser, ExpressionParseContext context, String expr, boolean isParameter) throws Exception {

        try {
            return parser.parse(expr, context);
        } catch (Exception e) {
            if (isParameter) {
                try {
                    return parser.parse("{" + expr + "}", context);
                } catch (Exception e1) {
                    // suppress error from trying the other parse
                }
            }
            throw e;
        }
    }

    /**
     * A rule with both expressions blank reports only the parameter error, because of the
     * continue. Otherwise both expressions are parsed independently, so one rule can add two
     * errors.
     */
    public void validate(ChartUIElement element, ChartCompilationResults results) {

        ELParserHarness parser = new ELParserHarness();
        ExpressionParseContext parseContext = new ChartCompiler.DummyExpressionParseContext();

        for (AssertionRule rule : this) {

            if (StringUtils.isBlank(rule.getParameterExpression())) {
                results.addError(new ChartCompilationResults.CompilationError("Parameter expression required.", element.getLocation()));
                continue;
            } else if (StringUtils.isBlank(rule.getValueExpression())) {
                results.addError(new ChartCompilationResults.CompilationError("Value expression required.", element.getLocation()));
                continue;
            }

            try {
                // true allows the brace-wrapped retry for parameter expressions only.
                parseRule(parser, parseContext, rule.getParameterExpression(), true);
            } catch (Exception e) {
                results.addError(
                    new ChartCompilationResults.CompilationError("Invalid parameter expression: " + e.getMessage(), element.getLocation()));
            }

            try {
                parseRule(parser, parseContext, rule.getValueExpression(), false);
            } catch (Exception e) {
                results.addError(
                    new ChartCompilationResults.CompilationError("Invalid value expression: " + e.getMessage(), element.getLocation()));
            }

        }
    }
}
