/*
 * Holds a unit's display name and the multiplier between it and base units: fromUnit multiplies
 * and toUnit divides, so with multiplier 1000, 2 becomes 2000 and back. Dropdown variants reuse
 * the class and carry their option value in value.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;

class CalculatorUnit
{
    public static CalculatorUnit NEUTRAL = new CalculatorUnit();

    float multiplier = 1;
    float value;
    String name = "";

    CalculatorUnit()
    {
    }

    CalculatorUnit(CGCursor unitRoot)
    {
        name = unitRoot.getVertex().toString();
        if(name == null)
            name = "";
        if(unitRoot.goToFirstChild())
        {
            multiplier = CalculatorModel.toFloat(unitRoot.getVertex().value);
            unitRoot.goUp();
        }
    }

    public String toString()
    {
        return name;
    }

    public void setMultiplier(long newMult)
    {
        multiplier = newMult;
    }

    public void setName(String newName)
    {
        name = newName;
    }

    public float toUnit(float value)
    {
        return value / multiplier;
    }

    public float fromUnit(float value)
    {
        return value * multiplier;
    }
}
