/*
 * Drives a calculator page: setParameters(int, WebView) walks the calculator vertex of the CGDB
 * and builds the whole HTML page, with one CalculatorField per field child and one per result, the
 * results cached by vertex id. The embedded gather script sends the form back as an &-joined
 * name=value string in the format setParameters(String) parses into values, unit selections and
 * dates before validating the inputs. calculate then runs formulas, from one matching version or
 * in result order, and shows the produced result rows, while getReport runs every result formula
 * and fills a report template. Page changes are posted through the handler as javascript: URLs, so
 * setHandler and the first setParameters must come before them.
 */
package com.ralnotor.reader.models;

import android.os.Handler;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculatorModel
{
    
    /**
     * Page markup; setParameters(int, WebView) clears and refills it, and getResultFor appends to
     * it whenever it creates a result field.
     */
    private StringBuilder html;
    private ArrayList<CalculatorField> fields;
    /**
     * Result fields keyed by result vertex id, kept apart from fields so formula inputs come only
     * from fields.
     */
    private Hashtable<Integer, CalculatorField> results;
    private CGDB database;
    private boolean calculated;
    private int calculatorId;
    private boolean reports;
    private WebView webView;
    /**
     * True after showResults, so hideResults only posts scripts when results were shown.
     */
    private boolean resultVisible;
    private String info;
    private String referenceRange;
    private String calculatorTitle;
    private Handler handler;
    /**
     * Set by setParameters(String); null when the last submitted input parsed and validated.
     */
    private String errorMessage;
    
    /**
     * gather() skips empty, unchecked and nameless elements, URL-encodes the rest with spaces as
     * '+', and passes the joined string to window.calc.calculate. validate() appends the typed key
     * and trims from the end until the text is an optional minus, digits and at most one dot. If
     * anything was trimmed the keypress is cancelled, otherwise results are hidden.
     * checkBackspace() hides results on key code 8, because validate returns early for that key.
     */
    private String             gatherJS            = "<script type=\"text/javascript\" language=\"JavaScript\">"
                                                           +
                                                           "function gather(){var elements = document.forms[0].elements;"
                                                           +
                                                           "var pairs = [];"
                                                           +
                                                           "var regexp = /%20/g;"
                                                           +
                                                           "for(i = 0; i < elements.length; i++) {"
                                                           +
                                                           "var name = elements[i].name;"
                                                           +
                                                           "var value = elements[i].value;"
                                                           +
                                                           "if (!value || (elements[i].type=='radio' && elements[i].checked == false)){"
                                                           +
                                                           "    continue;"
                                                           +
                                                           "}"
                                                           +
                                                           "if(elements[i].type=='checkbox' ){"
                                                           +
                                                           "    if(elements[i].checked == false){"
                                                           +
                                                           "        continue;"
                                                           +
                                                           "    }"
                                                           +
                                                           "}"
                                                           +
                                                           "if(!name || name == '' || (elements[i].type=='text' && value=='' )){"
                                                           +
                                                           "    continue;"
                                                           +
                                                           "}"
                                                           +
                                                           "var pair = encodeURIComponent(name).replace(regexp,\"+\") + '=' +"
                                                           +
                                                           "encodeURIComponent(value).replace(regexp,\"+\");"
                                                           +
                                                           "pairs.push(pair);}"
                                                           +
                                                           "window.calc.calculate(pairs.join('&'));" +
                                                           "return true;}" +
                                                           "function checkBackspace(event){"+
                                                           "var theEvent = event || window.event;"+
                                                           "var key = theEvent.keyCode || theEvent.which;"+
                                                           "if(key==8){"+
                                                           "window.calc.hideResults();"+
                                                           "}"+
                                                           "}"+
                                                           "function validate(event, element){"
                                                           +
                                                           "var theEvent = event || window.event;"
                                                           +
                                                           "var key = theEvent.keyCode || theEvent.which;"
                                                           +
                                                           "if(key==8){"
                                                           +
                                                           "return;" +
                                                           "}"
                                                           +
                                                           "key = String.fromCharCode( key );"
                                                           +
                                                           "var value = element.value+key;"
                                                           +
                                                           "var update = false;"
                                                           +
                                                           "while(value && !value.match(/^[-]?\\d*\\.?\\d*$/)){"
                                                           +
                                                           "    value = value.substr(0, value.length-1);"
                                                           +
                                                           "    update = true; "
                                                           +
                                                           "}"
                                                           +
                                                           "  if(update){"
                                                           +
                                                           "       element.value = value;"
                                                           +
                                                           "       theEvent.returnValue = false;"
                                                           +
                                                           "       theEvent.preventDefault();  }"
                                                           +
                                                           "else  window.calc.hideResults();  return !update;}</script>";
    
    
    public CalculatorModel(CGDB _database)
    {
        database = _database;
        html = new StringBuilder();
        fields = new ArrayList<CalculatorField>();
        results = new Hashtable<Integer, CalculatorField>();
    }
    
    public String getTitle()
    {
        return calculatorTitle;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    public String getHTML()
    {
        return html.toString();
    }

    /*
     * Builds the calculator's HTML form and the fields the user enters data into for the calculations.
     */
    public void setParameters(int calcID, WebView webView)
    {
        // Anything but a calculator vertex returns at once, leaving the previous page, fields and
        // results untouched.
        CGCursor cursor = new CGCursor(database, calcID);
        if(!cursor.getVertex().getVertexType().equals("calculator"))
            return;
        
        this.webView = webView;
        // Rebuilding for another id starts from empty markup, fields and results.
        html.setLength(0);
        calculatorId = calcID;
        fields.clear();
        results.clear();

        calculatorTitle = cursor.getVertex().toString();
        info = null;
        referenceRange = null;
        if(cursor.goToFirstChild("info"))
        {
            info = cursor.getVertex().toString();
            cursor.goUp();
        }
        if(cursor.goToFirstChild("reference range"))
        {
            referenceRange = cursor.getVertex().toString();
            cursor.goUp();
        }

        calculated = true;
        reports = false;
        // Only the presence of a report child is recorded here; getReport later picks which one by
        // index.
        if(cursor.goToFirstChild("report"))
        {
            reports = true;
            cursor.goUp();
        }
        
        html.append(HTMLMediator.getCSSPath());
        html.append(gatherJS);
        html.append("<div class='calculator'><form action='' onSubmit='return false'>");
        if(cursor.goToFirstChild("formula text"))
        {
            String title = cursor.getVertex().toString();
            if(title != null)
                html.append("<div class='calculator_title'>"+title+"</div>");
            cursor.goUp();
        }
        if(cursor.goToFirstChild("field"))
        {
            do
            {
                // The field constructor appends its markup to html and moves this same cursor, so
                // goNext continues from wherever it leaves off; the scale sizes the date button
                // image.
                fields.add( new CalculatorField(cursor, html, webView.getScale()) );
            }
            while(cursor.goNext("field"));
            cursor.goUp();
        }
        
        if(cursor.goToFirstChild("result"))
        {
            // Result rows follow the input fields under the results anchor; getResultFor creates
            // and caches each one.
            html.append("<a name='results'></a>");
            do
            {
                getResultFor(cursor.getVertex().id);
            }
            while(cursor.goNext("result"));
            cursor.goUp();
        }
        
        html.append("</form></div>");

    }
    
    /*
     * Marks each field in the page as valid or as erroneous and tells whether the last
     * submitted parameters were accepted.
     */
    public boolean isValid()
    {
        // Posts one class change per field on every call, so fields that became valid lose the
        // error class. The return value depends only on the error from the last
        // setParameters(String), not on these per-field checks.
        int size = fields.size();
        for(int i = 0; i < size; i++)
        {
            final CalculatorField field = fields.get(i);
            if(!field.isValid())
            {
                handler.post(new Runnable(){
                    public void run() {
                        webView.loadUrl("javascript:document.getElementById('field_"+
                                field.getId()+"').className='calculator_field_error'");
                    }});
            }
            else
                handler.post(new Runnable(){
                    public void run() {
                        webView.loadUrl("javascript:document.getElementById('field_"+
                                field.getId()+"').className='calculator_field'");
                    }});
                    
        }
        return errorMessage == null;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public boolean isCalculated()
    {
        return calculated;
    }

    /**
     * Reinterprets the low 32 bits as a float's bit pattern, so 0x40000000 gives 2.0.
     */
    static float toFloat(long value)
    {
        return Float.intBitsToFloat((int) value);
    }
    
    public int getCalculatorId()
    {
        return calculatorId;
    }
    
    public boolean hasReports()
    {
        return reports;
    }

    public String getReport()
    {
        // Values keep field order, which the %fN% placeholders below index from 1; hidden or
        // disabled fields appear as null.
        ArrayList<Object> values = new ArrayList<Object>(fields.size());
        for(int i = 0; i < fields.size(); i++)
        {
            Object value = fields.get(i).getValue();
            values.add(value);
        }
        ArrayList<Object> output = new ArrayList<Object>();
        
        CGCursor cursor = new CGCursor(database, calculatorId);
        // Every result formula runs in order, whatever the versions, and each call receives the
        // outputs collected so far.
        if(cursor.goToFirstChild("result"))
        {
            do
            {
                if(cursor.goToFirstChild("formula"))
                {
                    output.add(Utils.executeFormula(cursor.getVertex().toString(), values, output));
                    cursor.goUp();
                }
            }
            while(cursor.goNext("result"));
            cursor.goUp();
        }

        // Without a report formula the first report child, index 0, is used. Otherwise the
        // formula's Float result is truncated, so 1.9 selects the second report.
        int rep = 0;

        if(cursor.goToFirstChild("report formula"))
        {
            rep = new Float((Float) Utils.executeFormula(cursor.getVertex().toString(), values, output)).intValue();
            cursor.goUp();
        }

        cursor.goToNthChild(rep, "report");
        String report = cursor.getVertex().toString();
        // Replaces %fN% with the N-th field value and %oN% with the N-th formula output
        for(int index = report.indexOf('%'); index >= 0; index = report.indexOf('%', index))
        {
            int index2 = report.indexOf('%', index + 1);
            // A last '%' with no pair is kept as text.
            if(index2 < 0)
                break;
            String val = report.substring(index + 1, index2);
            // Placeholders are 1-based: with output [22.5], "%o1%" becomes "22.5". Any other tag,
            // "%%" too, keeps its text, and scanning restarts after its first '%'.
            if(val.startsWith("f"))
            {
                // A tag such as %fx% makes Integer.parseInt throw NumberFormatException, and an
                // index of 0 or past the list end throws IndexOutOfBoundsException.
                int tmp = Integer.parseInt(val.substring(1));
                // After a replacement the loop searches again from the same index in the new text,
                // so scanning resumes at the start of the inserted value.
                report = report.substring(0, index) + values.get(tmp -1) + report.substring(index2+1);
            }
            else if(val.startsWith("o"))
            {
                int tmp = Integer.parseInt(val.substring(1));
                report = report.substring(0, index) + output.get(tmp -1) + report.substring(index2+1);
            }
            else
                index++;
        }
        return report;
    }
    
    public void calculate()
    {
        // With "version" children, only the first version whose variants match the dropdown
        // selections runs. Without them, every result that has a formula runs in order. Only the
        // results produced are shown, none when no version matches.
        ArrayList<CalculatorField> resultFields = new ArrayList<CalculatorField>();
        // A fresh cursor on the calculator chosen by the last setParameters(int, WebView).
        CGCursor cursor = new CGCursor(database, calculatorId);
        ArrayList<Object> output = new ArrayList<Object>();
        if(cursor.goToFirstChild("version"))
        {
            do
            {
                if(checkVersion(cursor))
                {
                    resultFields = executeVersion(cursor, output);
                    break;
                }
            }
            while(cursor.goNext("version"));
        }
        else
        {
            resultFields = new ArrayList<CalculatorField>();
            if(cursor.goToFirstChild("result"))
            {
                do
                {
                    if(cursor.goToFirstChild("formula"))
                    {
                        // The formula vertex's parent is the result vertex, which executeFormula
                        // uses to find the result field.
                        resultFields.add(executeFormula(cursor.getVertex().id, output));
                        cursor.goUp();
                    }
                }
                while(cursor.goNext("result"));
            }
        }

        showResults(resultFields);

    }

    /**
     * Collects the selected variant values of all dropdowns, then reads each child of the version
     * as a reference, by value, to another vertex. A referenced id equal to a collected variant
     * consumes it, formula references are skipped, and anything else fails the version. With
     * variants [12, 15] and children referring to 12, a formula and 15, both are consumed and it
     * matches; an extra variant 20 would be left over and fail it.
     */
    private boolean checkVersion(CGCursor cursor)
    {
        ArrayList<Float> variants = new ArrayList<Float>();

        synchronized(fields) {
            for(int i = 0; i < fields.size(); i++)
            {
                CalculatorField field = fields.get(i);
                if(field.isVariant())
                    variants.add(new Float(field.getVariantValue()));
            }
        }

        if(cursor.goToFirstChild())
        {
            do
            {
                CGVertex vertex = cursor.getVertex();
                CGVertex reference = new CGVertex(database, vertex.value);
                if(!variants.remove(new Float(reference.id)) && !(reference.getVertexType()
                        .equalsIgnoreCase("formula")))
                {
                    // Returns to the version vertex before failing so the caller's goNext moves on
                    // to the next version.
                    cursor.goUp();
                    return false;
                }
            }
            while(cursor.goNext());
            cursor.goUp();
        }
        
        return variants.isEmpty();
    }

    /**
     * Only the passed result rows are shown; other result rows keep whatever display they had.
     */
    private void showResults(ArrayList<CalculatorField> resultFields)
    {
        int size = resultFields.size();
        for(int i = 0; i < size; i++)
        {
            final CalculatorField field = resultFields.get(i);
            handler.post(new Runnable() {
                public void run()
                {
                    webView.loadUrl("javascript:document.getElementById('field_" + field.getId() + "').style.display='block'");
                }
            });
        }
        resultVisible = true;
    }
    
    /*
     * Removes the results from the calculator, will not remove the values that the user input.
     */
    public void hideResults()
    {
        // Hides every cached result row, not just those shown last, and only while results are
        // marked visible.
        if(resultVisible)
        {
            Enumeration<Integer> keys = results.keys();
            while(keys.hasMoreElements())
            {
                final int key = keys.nextElement();
                handler.post(new Runnable() {
                    public void run()
                    {
                        webView.loadUrl("javascript:document.getElementById('field_" + key + "').style.display='none'");
                    }
                });
            }
            resultVisible = false;
        }
    }

    /**
     * Version children refer to vertices by value; only formulas run, in child order, so their
     * outputs land in output in that order.
     */
    private ArrayList<CalculatorField> executeVersion(CGCursor cursor, ArrayList<Object> output)
    {
        ArrayList<CalculatorField> resultFields = new ArrayList<CalculatorField>();
        if(cursor.goToFirstChild())
        {
            do
            {
                CGVertex formula = new CGVertex(database, cursor.getVertex().value);
                if(formula.getVertexType().equals("formula"))
                    resultFields.add(executeFormula(formula.id, output));
            } while(cursor.goNext());
            cursor.goUp();
        }
        return resultFields;
    }
    
    private CalculatorField executeFormula(int id, ArrayList<Object> output)
    {
        CGVertex formula = new CGVertex(database, id);
        int size = fields.size();
        // Field values are read afresh for each formula, in base units, with null for hidden or
        // disabled fields.
        ArrayList<Object> values = new ArrayList<Object>(size);
        for(int i = 0; i < size; i++)
            values.add(fields.get(i).getValue());
        Object value = Utils.executeFormula(formula.toString(), values, output);
        // Appending before the next formula runs lets later formulas read this output by position.
        output.add(value);
        // If no field was built yet for this result vertex, getResultFor builds one and appends
        // its markup to html.
        CalculatorField result = getResultFor(formula.parent_id);
        result.setValue(value);
        final CalculatorField finalResult = result;
        // Reading back through getValue applies the result's visibility and unit. It gives null
        // when hidden or disabled, a Float multiplied by the selected unit's multiplier, and 0.0
        // for outputs that are neither Float nor Date.
        value = result.getValue();
        if(value instanceof Date)
        {
            // Dates appear as month.day.year, the order the date row label shows and
            // setParameters(String) parses.
            CharSequence date = DateFormat.format("MM.dd.yyyy", (Date) value);
            value = date;
        }
        final Object val = value;
        handler.post(new Runnable() {
            public void run()
            {
                webView.loadUrl("javascript:document.getElementById('input_"+
                        finalResult.getId()+"').value='"+String.valueOf(val)+"'");
            }
        });
        return result;
    }

    /**
     * One field per result vertex id, so the field built while rendering is the same one
     * executeFormula fills and setParameters(String) selects units on.
     */
    private CalculatorField getResultFor(int id)
    {
        CalculatorField result;
        if(results.containsKey(id))
            result = results.get(id);
        else
        {
            result = new CalculatorField(new CGCursor(database, id), html, webView.getScale());
            results.put(id, result);
        }
        return result;
    }
    
    public String getInfo()
    {
        return info;
    }
    
    public String getReferenceRange()
    {
        return referenceRange;
    }

    public String getCalculatorTitle()
    {
        return calculatorTitle;
    }

    public void setParameters(String params)
    {
        String[] pairs = params.split("&");
        
        // Groups are 1 the id, 2 _result, 3 _units, 4 _date and 5 the value. So 12=3.5 sets field
        // 12's value, 12_units=1 selects its second unit, and 30_result_units=0 selects a unit on
        // result 30.
        Pattern pattern = Pattern.compile("(\\d+)(_result)?(_units)?(_date)?=(.+)");
        int j, size = fields.size();
        // Clears every input, so a field missing from the string fails validation with the
        // enter-a-value message; dropdowns are exempt since they keep their selection.
        for(j = 0; j < size; j++)
        {
            CalculatorField field = fields.get(j);
            field.setValue(null);
        }

        errorMessage = null;
        for(int i = 0; i < pairs.length; i++)
        {
            Matcher matcher = pattern.matcher(pairs[i]);
            if(matcher.matches())
            {
                int id = Integer.parseInt(matcher.group(1));
                float value = 0;
                Date date = null;
                try
                {
                    if(matcher.group(4) == null)
                        value = Float.parseFloat(matcher.group(5));
                    else
                    {
                        Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
                        Matcher m = p.matcher(matcher.group(5));
                        if(!m.matches())
                        {
                            errorMessage = "Date is in wrong format!";
                            return;
                        }
                        // Calendar months are zero-based, hence the minus one; the input order is
                        // month, day, year.
                        int month = Integer.parseInt(m.group(1)) - 1;
                        int day = Integer.parseInt(m.group(2));
                        int year = Integer.parseInt(m.group(3));

                        Calendar cal = new GregorianCalendar();
                        cal.set(year, month, day);

                        int mm = cal.get(Calendar.MONTH);
                        int dd = cal.get(Calendar.DAY_OF_MONTH);
                        int yy = cal.get(Calendar.YEAR);

                        // A lenient calendar rolls invalid dates over, so any change means the date was invalid
                        if(dd != day || mm != month || yy != year)
                            errorMessage = "Date is wrong!";

                        // The date is stored even when flagged wrong and parsing continues; its
                        // time of day is the calendar's creation time, since set leaves those
                        // fields as they were.
                        date = cal.getTime();
                        
                    }
                }
                catch(NumberFormatException e)
                {
                    // An unparsable number stops here, leaving later pairs unread and skipping the
                    // field validation below.
                    errorMessage = "The number is in the wrong format.";
                    return;
                }
                // Every form except _result_units goes to input fields, including _result without
                // _units; pairs whose id matches no field change nothing.
                if(matcher.group(2) == null || matcher.group(3) == null)
                {
                    for(j = 0; j < size; j++)
                    {
                        CalculatorField field = fields.get(j);
                        if(field.getId() == id)
                        {
                            if(matcher.group(4) != null)
                                field.setValue(date);
                            else if(matcher.group(3) == null)
                            {
                                // A plain value for a dropdown is its option index, so it selects
                                // a variant rather than setting a value.
                                if(field.isVariant())
                                    field.setSelected((int) value);
                                else
                                    field.setValue(value);
                            }
                            else
                                field.setSelected((int) value);
                            break;
                        }
                    }
                }
                else
                {
                    CalculatorField field = results.get(id);
                    field.setSelected((int) value);
                }
            }
        }
        // Validation stops at the first invalid field, whose message replaces any date error; if
        // all pass, a date error from above is kept.
        for(j = 0; j < size; j++)
        {
            CalculatorField field = fields.get(j);
            field.validateField();
            if(!field.isValid())
            {
                errorMessage = field.getErrorMessage();
                return;
            }
        }
    }

}
