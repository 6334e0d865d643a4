/*
 * Builds one calculator input or result row as HTML while reading its definition from a CGCursor,
 * and keeps the state the model needs to read it back. The constructor descends from the field
 * vertex into children such as type, variant, unit, max, min and unused. It appends markup to the
 * shared StringBuilder and fills the unit list as it goes. The model later stores parsed input
 * through setValue and setSelected, calls validateField before isValid, and reads getValue, which
 * converts an entry from the selected unit into base units. setEnabled and setVisible update the
 * Java flags at once and post JavaScript to the page through a Handler.
 */
package com.ralnotor.reader.models;

import android.os.Handler;
import android.webkit.WebView;

import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Date;

class CalculatorField
{
    private int id;
    private String label;
    private boolean visible = true;
    private boolean enabled = true;
    private Object value;
    private boolean resultField;
    /**
     * Units in child order; for a dropdown each entry is one variant. In both cases selected
     * indexes this list, matching the option values 0, 1, 2 written into the HTML.
     */
    private ArrayList<CalculatorUnit> units = new ArrayList<CalculatorUnit>();
    private int selected;
    /**
     * True only for dropdown fields; such fields skip value validation and return the chosen
     * variant's value.
     */
    private boolean noEdit = false;
    /**
     * Sentinels meaning no limit: getMax, getMin and round pass them through unconverted, and
     * validateField skips the minimum check while min keeps its sentinel.
     */
    private float max = Float.MAX_VALUE;
    private float min = Float.MIN_VALUE;
    /**
     * Stays 0, the same as UNUSED_LEAVE, unless an unused child says hide or disable.
     */
    private int unused;
    /**
     * Set by validateField; null means the last validation passed.
     */
    private String errorMessage;
    static public final int UNUSED_HIDE = -1;
    static public final int UNUSED_LEAVE = 0;
    static public final int UNUSED_DISABLE = -2;
    
    public CalculatorField(CGCursor unitRoot, StringBuilder html, float scale)
    {
        // The cursor starts on the field vertex; the dropdown, date, unit, max, min and unused
        // branches call goUp after descending, so the next lookup starts from the field vertex
        // again.
        label = unitRoot.getVertex().toString();
        id = unitRoot.getVertex().id;
        if(unitRoot.getVertex().getVertexType().equals("result"))
            resultField = true;
        else
            resultField = false;
        if(resultField)
        {
            // The field_<id> div id is what setVisible, the model's isValid, showResults and
            // hideResults address through getElementById.
            html.append("<div class='calculator_result' id='field_"+id+"'>");
            if(label != null)
                html.append("<div class='calculator_result_title'>"+label+":</div>");
        }
        else
        {
            html.append("<div class='calculator_field' id='field_"+id+"'>");
            if(label != null)
                html.append("<div class='calculator_field_title'>"+label+":</div>");
        }
        html.append("<table class='calculator_table'><tr class='calculator_tr'>");
        if(unitRoot.goToFirstChild("type"))
        {
            String type = unitRoot.getVertex().toString();
            if(type.equals("dropdown"))
            {
                html.append("<td class='calculator_dropdown'>");
                html.append("<select name='" + id + "' class='calculator_select'>");
                // Dropdowns get no text input, so the model drives them through setSelected and
                // getVariantValue instead of setValue.
                noEdit = true;
                // Leaves the type child so the variant children can be found under the field
                // vertex.
                unitRoot.goUp();
                if(unitRoot.goToFirstChild("variant"))
                {
                    int index = 0;
                    do
                    {
                        html.append("<option value='" + index + "'");
                        CalculatorUnit unit = new CalculatorUnit();
                        unit.setName(unitRoot.getVertex().toString());
                        if(unitRoot.goToFirstChild("value"))
                        {
                            // A float-typed value holds IEEE bit patterns, so 0x3F800000 becomes
                            // 1.0; other values are widened from the stored integer, so 3 stays
                            // 3.0.
                            if(unitRoot.getVertex().getValueType().equals("float"))
                                unit.value = Float.intBitsToFloat(unitRoot.getVertex().value);
                            else
                                unit.value = unitRoot.getVertex().value;
                            unitRoot.goUp();
                        }
                        html.append(">" + unit.toString() + "</option>");
                        units.add(unit);
                        index++;
                    }
                    while(unitRoot.goNext("variant"));
                    unitRoot.goUp();
                }
                html.append("</select>");
                html.append("</td>");
            }
            else if(type.equals("date"))
            {
                html.append("<td class='calculator_text_with_units'>");
                html.append("<input type='text' name='" + id + "_date' id='input_" + id
                        + "' disabled style='width:100%'>");
                html.append("</td>");
                if(resultField)
                    html.append("<td>month.day.year</td>");
                else
                {
                    // Divides the button width by the WebView scale, so a width of 96 at scale 1.5
                    // gives an image width of 64.
                    int imageWidth = (int) ((float) Manager.getInstance().getButtonWidth() / scale);
                    html.append("<td class='calculator_units'>");
                    html.append("<a class='image_link' href='date_" + id + "'>"
                            + "<img name='bookmar_image_button' src='file:///android_asset/bookmark_edit.png' width='" + imageWidth + "'></a>");
                    html.append("</td>");
                }
                unitRoot.goUp();
            }
        }
        else
        {
            // Without a type child the field is a numeric text box whose optional unit children
            // each carry a multiplier.
            if(unitRoot.goToFirstChild("unit"))
            {
                CalculatorUnit unit;
                do
                {
                    unit = new CalculatorUnit(unitRoot);
                    units.add(unit);
                }
                while(unitRoot.goNext("unit"));
                unitRoot.goUp();
            }
        
            int unitSize = units.size();
            if(unitSize > 0)
                html.append("<td class='calculator_text_with_units'>");
            else
                html.append("<td class='calculator_text'>");
            // Result inputs are disabled and filled by the model; editable inputs call the page's
            // validate and checkBackspace scripts.
            html.append("<input type='text' name='" + id + "' id='input_" + id + "' "
                    + (resultField ? "disabled"
                                   : "onkeypress='validate(event,this)' onkeydown='checkBackspace(event)'")
                    + " style='width:100%'>");
            html.append("</td>");
    
            if(unitSize > 0)
            {
                html.append("<td class='calculator_units'>");
                // A single unit is shown as plain text with no select element, which is why
                // setEnabled only toggles select_<id> when there is more than one unit.
                if(units.size() == 1)
                    html.append(units.get(0).toString());
                else
                {
                    // Result selects are named <id>_result_units and input selects <id>_units, the
                    // names setParameters(String) routes to results or to fields.
                    html.append("<select name='" + id + (resultField ? "_result" : "")
                            + "_units' style='width:100%' id='select_" + id + "'" +
                            (resultField ? "" : " onchange='window.calc.hideResults()'")
                        + ">");
                    for(int i = 0; i < unitSize; i++)
                    {
                        CalculatorUnit unit = units.get(i);
                        html.append("<option value='" + i + "'>" + unit.toString() + "</option>");
                    }
                    html.append("</select>");
                }
                html.append("</td>");
            }
            
            if(unitRoot.goToFirstChild("max"))
            {
                CGVertex v = unitRoot.getVertex();
                // Limits are stored in base units as float bit patterns; getMax and getMin convert
                // them into the selected unit when asked.
                max = CalculatorModel.toFloat(v.value);
                unitRoot.goUp();
            }
            if(unitRoot.goToFirstChild("min"))
            {
                CGVertex v = unitRoot.getVertex();
                min = CalculatorModel.toFloat(v.value);
                unitRoot.goUp();
            }
            if(unitRoot.goToFirstChild("unused"))
            {
                if(unitRoot.getVertex().toString().equals("hide"))
                    unused = UNUSED_HIDE;
                else if(unitRoot.getVertex().toString().equals("disable"))
                    unused = UNUSED_DISABLE;
                unitRoot.goUp();
            }
        }
        html.append("</tr></table></div>");
    }

    public boolean isVisible()
    {
        return true;
    }
    
    public int getId()
    {
        return id;
    }
    
    public int getUnused()
    {
        return unused;
    }
    
    /**
     * The flag changes immediately while the DOM change runs later when the handler processes it,
     * so getValue and isValid see the new state before the page does.
     */
    public void setEnabled(final boolean enabled, final WebView webView, Handler handler)
    {
        handler.post(new Runnable(){
            public void run()
            {
                webView.loadUrl("javascript:document.getElementById('input_"+
                        id+"').disabled="+(!enabled));

                if(units.size() > 1)
                    webView.loadUrl("javascript:document.getElementById('select_"+
                            id+"').disabled="+(!enabled));
            }
        });
        this.enabled = enabled;
    }
    
    public void setVisible(final boolean visible, final WebView webView, Handler handler)
    {
        handler.post(new Runnable(){
            public void run()
            {
                webView.loadUrl("javascript:document.getElementById('field_"+
                        id+"').style.display='"+(visible ? "block" : "none")+"'");
            }
        });
        this.visible = visible;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public boolean isResult()
    {
        return resultField;
    }
    
    public void setValue(Object val)
    {
        value = val;
    }
    
    public void setSelected(int selected)
    {
        this.selected = selected;
    }
    
    public boolean isVariant()
    {
        return noEdit;
    }

    /**
     * Returns the value attached to the selected variant, or 0 for non-dropdown fields; selected
     * must be a valid index into units.
     */
    public float getVariantValue()
    {
        if(!isVariant())
            return 0;
        return units.get(selected).value;
    }

    /**
     * Dropdowns never fail for lacking a value, and an error from validateField counts only while
     * the field is visible and enabled, so a disabled field with a stored error still passes.
     */
    public boolean isValid()
    {
        if(!isVariant() && value == null)
            return false;
        if(errorMessage != null && visible && enabled)
            return false;
        return true;
    }

    public void validateField()
    {
        errorMessage = null;
        if(isVariant())
            return;

        String error = null;
        if(value == null)
            error = "Please enter a value for " + label + ".";
        else if(value instanceof Float)
        {
            // The entry is compared in the selected unit: with max 5000 and a unit multiplier of
            // 1000, an entry of 6 exceeds getMax() of 5 and reports that it cannot be greater than
            // 5.0.
            float flt = (Float) value;
            // A field without a minimum takes zero and negative values.
            if(min != Float.MIN_VALUE && flt < getMin())
                error = label + " cannot be lower than " + round(getMin()) + " " + getSelectedUnit() + ".";
            else if(flt > getMax())
                error = label + " cannot be greater than " + round(getMax()) + " " + getSelectedUnit() + ".";
        }
        errorMessage = error;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Falls back to NEUTRAL, multiplier 1 and an empty name, when the field has no units, so
     * conversions leave values unchanged.
     */
    private CalculatorUnit getSelectedUnit()
    {
        return units.size() == 0 ? CalculatorUnit.NEUTRAL : units.get(this.selected);
    }

    /**
     * Hidden or disabled fields give null and a Date comes back unchanged. A Float entry is
     * converted to base units, so 2 with multiplier 1000 returns 2000. Any other or missing value
     * gives 0.0.
     */
    public Object getValue()
    {
        if(!visible || !enabled)
            return null;
        if(noEdit)
            return (isVariant() ? new Float(units.get(selected).value) : new Float(0));
        if(value == null || (!(value instanceof Float) && !(value instanceof Date)))
            return 0.0f;
        if(value instanceof Date)
            return (Date) value;
        return getSelectedUnit().fromUnit((Float) value);
    }

    /**
     * Rounds up to two decimals for messages, so 12.341 becomes about 12.35, while the no-limit
     * sentinels pass through untouched.
     */
    private float round(float val)
    {
        if(val == Float.MAX_VALUE || val == Float.MIN_VALUE)
            return val;
        return 0.01f * (float) Math.ceil(100 * val);
    }

    public float getMax()
    {
        if(max == Float.MAX_VALUE)
            return max;
        return getSelectedUnit().toUnit(max);
    }

    public float getMin()
    {
        if(min == Float.MIN_VALUE)
            return min;
        return getSelectedUnit().toUnit(min);
    }

}
