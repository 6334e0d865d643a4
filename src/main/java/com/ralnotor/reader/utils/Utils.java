/*
 * Static helpers used across the reader. One checks network availability. One evaluates postfix
 * formulas over Float and Date operands drawn from value lists, and getValueFor resolves o and q
 * references for it. Others load icons, first from the update directory and then from packaged
 * resources. The rest parse colors and convert dp to pixels. Display density is read through
 * Manager's context, and dp2px caches it in a static field.
 */
package com.ralnotor.reader.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.ralnotor.reader.Reader;
import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.ui.components.Manager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 *
 * This class has some static functions that can
 * be used for several porpouses
 *
 *
 */
public class Utils {
    /**
     * Display density in dpi, read on the first dp2px call. The value 0 means it has not been read
     * yet, and once set it is never refreshed.
     */
    private static int currentDensity;

    /**
     * Any exception makes this return false.
     */
    public static boolean isInternetAvailable() {
        boolean ret = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) Manager.getInstance().getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            // A device without one of the two network types gets null for it.
            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A network that is still connecting counts as available.
            if ((mobile != null && mobile.isConnectedOrConnecting())
                    || (wifi != null && wifi.isConnectedOrConnecting())) {
                ret = true;
            }
        } catch (Exception e) {
        }

        return ret;

    }

    /**
     * Executes a formula with a list of values as the parameters
     *
     * @param form The formula to execute
     * @param values A list of values
     * @return Object The result of the execution
     */
    public static Object executeFormula(String form, ArrayList<?> values) {
        return executeFormula(form,values,null);
    }

    /**
     * Executes a formula with a list of values as the parameters and a list of outputs
     *
     * @param form The formula to execute
     * @param values A list of values
     * @param output A list of outputs
     * @return Object The result of the execution
     */
    public static Object executeFormula(String form, ArrayList<?> values,ArrayList<?> output) {
        // Tokens are space-separated and read in postfix order. Each operator pops its right
        // operand first (v1), then its left (v2). For example, "f1 f2 -" yields values[0] -
        // values[1]. A null operand makes most operators push null, so null spreads to the result.
        Stack<Object> stack = new Stack<Object>();
        StringTokenizer tok = new StringTokenizer(form, " ");

        while (tok.hasMoreElements()) {
            float n1,n2,n3;
            String token = tok.nextToken();
            Object v1,v2,v3;
            // Dispatch looks only at the first character. A longer token starting with *, ^ or /
            // is therefore parsed as a number, and an unmatched token falls to the default case,
            // where Float.valueOf throws on non-numbers.
            switch (token.charAt(0)) {
                case '+':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    //Validate if any of the eands is a date to add the seconds
                    if (v1 instanceof Date || v2 instanceof Date){
                        // Only one operand has to be a Date to get here, so the other one can
                        // still be null.
                        if (v1 == null || v2 == null){
                            stack.push(null);
                        }else{

                            Date date = null;
                            Float secs = null;

                            if (v1 instanceof Date )
                                date = (Date)v1;
                            else
                                secs = (Float)v1;

                            if (v2 instanceof Date)
                                date = (Date)v2;
                            else
                                secs = (Float)v2;

                            // Adds the Float seconds to the Date and truncates them to int. For
                            // example, a date plus 90.7 moves it forward 90 seconds.
                            GregorianCalendar maxDate = new GregorianCalendar();
                            maxDate.setTime(date);
                            maxDate.add(Calendar.SECOND,secs.intValue());

                            stack.push(maxDate.getTime());
                        }
                    }else  {
                        if (v1 == null || v2 == null){
                            stack.push(null);
                        }else{
                            n1=(Float) v1;
                            n2=(Float) v2;

                            n3 = n1+n2;
                            stack.push(new Float(n3));
                        }
                    }
                    break;
                case '-':
                    boolean isFloat = false;
                    Float f=null;
                    try{
                        // A token such as "-2.5" is a negative literal and is pushed as a number;
                        // a bare "-" fails to parse and becomes subtraction.
                        f = Float.parseFloat(token);
                        isFloat = true;
                    }catch (NumberFormatException nfe) {}

                    if (isFloat){
                        stack.push(f);
                    }else{
                        v1 = stack.pop();
                        v2 = stack.pop();

                        //Validate if any of the eands is a date to substract the seconds
                        if (v1 instanceof Date || v2 instanceof Date){
                            if (v1 == null || v2 == null){
                                stack.push(null);
                            }else{

                                Date date1 = null;
                                Date date2 = null;
                                Date maxDate = null;
                                Float secs = null;

                                if (v1 instanceof Date ){
                                    date1 = (Date)v1;
                                    maxDate = date1;
                                }else{
                                    secs = (Float)v1;
                                }

                                if (v2 instanceof Date ){
                                    date2 = (Date)v2;
                                    maxDate = date2;
                                }else{
                                    secs = (Float)v2;
                                }

                                // Date and seconds, in either order, moves the date back by the
                                // seconds. Two dates give left minus right in whole seconds,
                                // truncated by integer division. For example, 10:00:30 minus
                                // 10:00:00 gives 30.
                                if (secs != null){
                                    GregorianCalendar maxDateCalendar = new GregorianCalendar();
                                    maxDateCalendar.setTime(maxDate);
                                    maxDateCalendar.add(Calendar.SECOND,-secs.intValue());

                                    stack.push(maxDateCalendar.getTime());
                                }else{
                                    stack.push(new Float((date2.getTime() - date1.getTime())/1000));
                                }
                            }
                        }else  {
                            if (v1 == null || v2 == null){
                                stack.push(null);
                            }else{
                                n1=(Float) v1;
                                n2=(Float) v2;

                                // Left minus right, so "5 3 -" gives 2.
                                n3 = n2-n1;
                                stack.push(new Float(n3));
                            }
                        }
                    }
                    break;
                case '*':
                    if(token.length()==1) {
                        v1 = stack.pop();
                        v2 = stack.pop();
                        if (v1 == null || v2 == null){
                            stack.push(null);
                        }else{
                            n1=(Float) v1;
                            n2=(Float) v2;

                            n3 = n2*n1;
                            stack.push(new Float(n3));
                        }
                    }else{
                        stack.push(Float.valueOf(token));
                    }
                    break;
                case '^':
                    if(token.length()==1) {
                        v1 = stack.pop();
                        v2 = stack.pop();
                        if (v1 == null || v2 == null){
                            stack.push(null);
                        }else{
                            n1=(Float) v1;
                            n2=(Float) v2;

                            // Left raised to right, so "2 3 ^" gives 8.
                            n3 = (float)StrictMath.pow(n2, n1);
                            stack.push(new Float(n3));
                        }
                    }else{
                        stack.push(Float.valueOf(token));
                    }
                    break;
                case '/':
                    if(token.length()==1) {
                        v1 = stack.pop();
                        v2 = stack.pop();
                        if (v1 == null || v2 == null){
                            stack.push(null);
                        }else{
                            n1=(Float) v1;
                            n2=(Float) v2;

                            //Handle a 0 division
                            if (n1 == 0)
                                n1 = 1;

                            n3 = n2/n1;
                            stack.push(new Float(n3));
                        }
                    }else{
                        stack.push(Float.valueOf(token));
                    }
                    break;

                case '=':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    if (v1 == null || v2 == null){
                        stack.push(null);
                    }else{
                        n1=(Float) v1;
                        n2=(Float) v2;

                        // Comparisons and logic operators push 1 for true and 0 for false. '~'
                        // means not equal.
                        n3 = n1==n2?1:0;
                        stack.push(new Float(n3));
                    }
                    break;
                case '~':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    if (v1 == null || v2 == null){
                        stack.push(null);
                    }else{
                        n1=(Float) v1;
                        n2=(Float) v2;

                        n3 = n1!=n2?1:0;
                        stack.push(new Float(n3));
                    }
                    break;
                case '<':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    if (v1 == null || v2 == null){
                        stack.push(null);
                    }else{
                        n1=(Float) v1;
                        n2=(Float) v2;

                        // "<" and "<=" share this case. The left operand is compared to the right,
                        // so "2 3 <" gives 1.
                        if (token.equals("<="))
                            n3 = n2<=n1?1:0;
                        else
                            n3 = n2<n1?1:0;

                        stack.push(new Float(n3));
                    }
                    break;
                case '>':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    if (v1 == null || v2 == null){
                        stack.push(null);
                    }else{
                        n1=(Float) v1;
                        n2=(Float) v2;

                        if (token.equals(">="))
                            n3 = n2>=n1?1:0;
                        else
                            n3 = n2>n1?1:0;

                        stack.push(new Float(n3));
                    }
                    break;
                case '|':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    if (v1 == null || v2 == null){
                        stack.push(null);
                    }else{
                        n1=(Float) v1;
                        n2=(Float) v2;

                        // Any nonzero value counts as true.
                        n3 = (n1==0 && n2==0)?0:1;
                        stack.push(new Float(n3));
                    }
                    break;
                case '&':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    if (v1 == null || v2 == null){
                        stack.push(null);
                    }else{
                        n1=(Float) v1;
                        n2=(Float) v2;

                        n3 = (n1==0 || n2==0)?0:1;
                        stack.push(new Float(n3));
                    }
                    break;
                case '?':
                    v1 = stack.pop();
                    v2 = stack.pop();
                    v3 = stack.pop();

                    // The condition is on top, and under it are the else and then values. "a b c
                    // ?" yields a when c is nonzero, else b. Only the condition is checked for
                    // null, so the chosen value may itself be null.
                    if (v1 == null )
                        stack.push(null);
                    else
                        stack.push( ( ((Float)v1).floatValue() !=0 )?v3:v2 );
                    break;
                case 'f':
                    // Indexes are 1-based, so "f1" pushes values.get(0); an index out of range
                    // throws.
                    int fNum = Integer.parseInt(token.substring(1)) - 1;
                    stack.push(values.get(fNum));
                    break;
                case 'o':
                case 'q':
                    stack.push(getValueFor(token,values,output));
                    break;
                case '!':
                    n1 = 0;
                    // When the top is null, it is left in place and another null is pushed.
                    // Otherwise any nonzero value becomes 1 and zero stays 0.
                    if (stack.peek() == null){
                        stack.push(null);
                    }else{
                        n2 = ((Float)stack.pop()).floatValue();
                        if (n2!=0)
                            n1 = 1;

                        stack.push(new Float(n1));
                    }
                    break;
                case 'l':
                    v1 = stack.pop();
                    if (v1 == null){
                        stack.push(null);
                    }else{
                        n1=(Float) v1;

                        // Natural logarithm.
                        n2 = (float)StrictMath.log(n1);

                        stack.push(new Float(n2));
                    }
                    break;
                case 'd':
                    if (token.equalsIgnoreCase("days")){
                        if (stack.peek() != null){
                            n1 = ((Float)stack.pop()).floatValue();
                            // The day count is truncated before conversion to seconds, so 1.5
                            // gives 86400. Other tokens starting with 'd', or a null top, leave
                            // the stack unchanged.
                            int days = 60*60*24*(int)n1;
                            DateTime dt = new DateTime(2,days);
                            stack.push(dt);
                        }
                    }
                    break;
                case 's':
                    // Tokens starting with 's' other than "sqrt", or a null top, leave the stack
                    // unchanged.
                    if (token.equalsIgnoreCase("sqrt")){
                        if (stack.peek() != null){
                            n1 = ((Float)stack.pop()).floatValue();
                            stack.push(new Float(Math.sqrt(n1)));
                        }
                    }
                    break;
                case 'g':
                    v1 = stack.pop();
                    v2 = stack.pop();

                    // Pushes the left operand unless it is null, in which case the right one is
                    // used. So "x y g" yields x when x is not null, otherwise y.
                    if (v2 == null)
                        stack.push(v1);
                    else
                        stack.push(v2);
                    break;
                default:
                    stack.push(Float.valueOf(token));
            }
        }

        // An empty stack yields 0. Items left below the top are discarded.
        return stack.isEmpty()?new Float(0):stack.pop();
    }

    public static Object getValueFor(String token,ArrayList<?> values,ArrayList<?> output){
        Object ret = null;

        try{
            // "oN" reads output at 1-based index N. "o0" maps to the last element, and an index
            // past the end gives null.
            if (token.charAt(0) ==  'o'){
                int oNum = Integer.parseInt(token.substring(1)) - 1;
                ret = (oNum<0)?output.get(output.size()-1):(oNum>=output.size())?null:output.get(oNum);
            }else{
                if (token.charAt(0) ==  'q'){
                    // "qN" selects the list at values[N-1]. Without an 'f' suffix it returns that
                    // list's last element. With one, as in "q3f2", it returns element 1 of
                    // values[2], or null when out of range.
                    int lastQ = token.indexOf('f');
                    if (lastQ < 0 )
                        lastQ = token.length();

                    int qNum = Integer.parseInt(token.substring(1,lastQ)) - 1;

                    ArrayList<?> subui = (ArrayList<?>)values.get(qNum);

                    if (subui == null)
                        return null;

                    //The row index was not specified in the formula
                    if (lastQ ==  token.length()){
                        return subui.get(subui.size()-1);
                    }

                    //Cut the string in order to get the row index
                    token = token.substring(lastQ+1);
                    values = subui;
                }

                int fNum = Integer.parseInt(token) - 1;
                ret = (fNum>=values.size())?null:values.get(fNum);
            }
        }catch (NumberFormatException nfe) {}

        return ret;
    }

    public static Drawable getIcon(String label) {

        String updatePath = IOUtil.getDirPath(CDS.UPDATE_DIR);
        File update = new File(updatePath);

        Drawable ret = null;
        Reader context = Manager.getInstance().getContext();

        // A file named label + "_icon.png" in the update directory takes priority over the
        // packaged icon.
        if (update.exists()) {
            ret = getDrawable(updatePath + label + "_icon.png");

            if (ret != null) {
                //Set the densisty to the receieved one
                DisplayMetrics metrics = new DisplayMetrics();
                Manager.getInstance().getContext().getWindowManager()
                        .getDefaultDisplay()
                        .getMetrics(metrics);
                int density = metrics.densityDpi;

                BitmapDrawable dr = (BitmapDrawable)ret;
                // Scales the bitmap to the screen's density rather than the default one used when
                // decoding from a file.
                dr.setTargetDensity(density);
            }
        }

        if (ret == null) {

            // Falls back to a drawable resource named label + "_icon". When none exists,
            // getIdentifier returns 0 and null is returned.
            int iconId = context.getResources().getIdentifier(label + "_icon", "drawable", Reader.PACKAGE_NAME);
            if (iconId > 0)
                ret = context.getResources().getDrawable(iconId);

        }

        return ret;

    }

    /**
     * Get a drawable given a file path
     *
     * @param filename
     * @return
     */
    private static BitmapDrawable getDrawable(String filename) {
        BitmapDrawable ret = null;

        File file = new File(filename);

        // Returns null when the file is missing; createFromPath also returns null when decoding
        // fails.
        if (file.exists()) {
            ret = (BitmapDrawable)BitmapDrawable.createFromPath(filename);
        }

        return ret;
    }

    /**
     * Parse hex color string to integer
     * @param strColor
     * @return
     */
    public static int parseColor(String strColor){
        int ret = 0;
        try{
           // Skips one leading character such as '#' and reads the rest as hex with full alpha
           // added. For example, "#336699" gives 0xFF336699. Any parse failure, including more
           // digits than an int holds, returns 0.
           ret = 0xFF000000 + Integer.parseInt(strColor.substring(1,strColor.length()),16);
        }catch(Exception e){}

        return ret;
    }

    /**
     *
     * Converts the dp value to pixels according to the original density
     *
     * @param dp the dp value to convert
     * @return the pixel value
     */
    public static int dp2px(float dp){
        if (currentDensity == 0){
            //Set the densisty to the receieved one
            DisplayMetrics metrics = new DisplayMetrics();
            Manager.getInstance().getContext().getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);

            currentDensity = metrics.densityDpi;
        }

        // The cast applies to dp before the multiply, so fractions are dropped. At 240 dpi, 10.7
        // dp gives 10 * 240 / 160 = 15 pixels. The value 160 is Android's baseline density.
        return ((int)dp*currentDensity)/160;
    }
}
