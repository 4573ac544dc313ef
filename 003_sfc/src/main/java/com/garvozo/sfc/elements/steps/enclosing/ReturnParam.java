/*
 * A mutable pair of a parameter name in the enclosed chart and the local name it maps to.
 * ReturnParamCollection writes and reads each pair as enclosed-name and local-name elements. There
 * is no equals override, so instances compare by identity.
 */
package com.garvozo.sfc.elements.steps.enclosing;

public class ReturnParam
{
    private String enclosedName;
    private String localName;

    /**
     * Creates a return parameter with empty names.
     */
    public ReturnParam()
    {
        this.enclosedName = "";
        this.localName = "";
    }

    public ReturnParam(String enclosedName, String localName)
    {
        this.enclosedName = enclosedName;
        this.localName = localName;
    }

    public String getEnclosedName()
    {
        return enclosedName;
    }

    public void setEnclosedName(String enclosedName)
    {
        this.enclosedName = enclosedName;
    }

    public String getLocalName()
    {
        return localName;
    }

    public void setLocalName(String localName)
    {
        this.localName = localName;
    }
}
