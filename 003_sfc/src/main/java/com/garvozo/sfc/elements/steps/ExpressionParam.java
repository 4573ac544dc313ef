package com.garvozo.sfc.elements.steps;

import java.util.Objects;

/**
 * A named parameter whose value is given as an expression: a begin-step input or a parameter an
 * enclosing step passes to its chart. The key flag marks the chart's key parameter.
 */
public class ExpressionParam
{
    private String name;
    private String expression;
    private boolean key;

    /**
     * Creates a parameter with an empty name and expression.
     */
    public ExpressionParam()
    {
        // Empty strings, not null, so a new parameter's getters answer "" until set.
        this("", "", false);
    }

    public ExpressionParam(String name, String expression, boolean key)
    {
        this.name = name;
        this.expression = expression;
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    public boolean isKey()
    {
        return key;
    }

    public void setKey(boolean key)
    {
        this.key = key;
    }

    @Override
    public boolean equals(Object o)
    {
        // All three fields take part, matching hashCode. A parameter changed after it was put in a
        // hash set or used as a map key is no longer found there.
        return o instanceof ExpressionParam that && key == that.key && Objects.equals(name, that.name)
            && Objects.equals(expression, that.expression);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, expression, key);
    }
}
