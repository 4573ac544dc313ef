/*
 * A mutable assertion rule: a parameter expression, a comparison operator and a value expression,
 * kept as text. AssertionRuleCollection serializes these rules and parses their expressions.
 */
package com.garvozo.sfc.elements.steps.assertion;

import com.garvozo.ignition.common.ComparisonOperator;

public class AssertionRule {
    String parameterExpression = null;
    /**
     * Equal is the starting value. The three-argument constructor also replaces a null operator
     * with Equal, but setOperator stores whatever it is given.
     */
    ComparisonOperator operator = ComparisonOperator.Equal;
    String valueExpression = null;
    
    public AssertionRule(String parameter, ComparisonOperator op, String value) {
        parameterExpression = parameter;
        operator = op != null ? op : ComparisonOperator.Equal;
        valueExpression = value;
    }

    public AssertionRule() {
    }
    

    public String getParameterExpression() {
        return parameterExpression;
    }

    public void setParameterExpression(String parameterExpression) {
        this.parameterExpression = parameterExpression;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public void setOperator(ComparisonOperator operator) {
        this.operator = operator;
    }

    public String getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }
}
