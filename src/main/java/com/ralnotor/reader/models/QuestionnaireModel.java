/*
 * Runs a multi-step questionnaire read from the graph database. The questionnaire's link vertex
 * has "question" children, and each of those has "field" children plus an optional "formula" and
 * "next formula". For each link the model builds one QuestionResult per question and a history of
 * visited question indices, and keeps both across link switches. It renders the current question
 * as an HTML form and parses the submitted id=value string back into the fields. It then routes to
 * a report vertex, a jump target, a formula-chosen index or the final report. setParameters or
 * getActualQuestionID must run first, because nextQuestion, prevQuestion, calculate and reset read
 * idToResult, history and currentResult.
 */
package com.ralnotor.reader.models;

import com.ralnotor.proto.manager.AppDataManager;
import com.ralnotor.proto.manager.VOID1Database;
import com.ralnotor.proto.messages.FieldResult;
import com.ralnotor.proto.messages.QuestionnaireRecord;
import com.ralnotor.proto.messages.SendRecord;
import com.ralnotor.reader.Defines;
import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.mediators.QuestionMediator;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.Config;
import com.ralnotor.reader.utils.Options;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionnaireModel
{
    /**
     * One question's state: its title, an optional value formula, an optional routing formula and
     * one FieldResult per "field" child, seeded from the saved record when one exists.
     */
    class QuestionResult
    {
        private String                gatherJS;
        private String                question;
        private String                formula;
        private String                nextFormula;
        private FieldResult[]         results;

        /**
         * The cursor must sit on a question vertex. Each child visit ends with goUp, so the cursor
         * finishes back on that question vertex, which the goNext loop in initResults depends on.
         */
        public QuestionResult(CGCursor cursor, QuestionnaireRecord qRecord)
        {
            super();
            // A null title becomes empty so the rendered title never shows "null".
            question = cursor.getVertex().toString();
            if (question == null)
            {
                question = "";
            }
            if (cursor.goToFirstChild("formula"))
            {
                formula = cursor.getVertex().toString();
                cursor.goUp();
            }
            if (cursor.goToFirstChild("next formula"))
            {
                nextFormula = cursor.getVertex().toString();
                cursor.goUp();
            }
            if (cursor.goToFirstChild("field"))
            {
                // The array holds the first field plus the siblings still left after it; for
                // example, three field children give getSiblingsLeft 2 and a size of 3.
                int size = cursor.getSiblingsLeft() + 1;
                results = new FieldResult[size];
                int count = 0;
                do
                {
                    FieldResult result = null;
                    // A saved FieldResult keyed by the field vertex id is reused and refreshed
                    // from the vertex, so earlier answers survive while the field definition still
                    // comes from the graph.
                    if (qRecord != null)
                    {
                        result = qRecord.getFieldResult(cursor.getVertex().id);
                    }
                    if (result == null)
                    {
                        result = new FieldResult(cursor);
                    }
                    else
                    {
                        result.setParameters(cursor);
                    }
                    results[count] = result;
                    count++;
                }
                while (cursor.goNext("field"));
                cursor.goUp();
            }

        }

        /**
         * Appends this question's list to input, so it lands at the index equal to the number of
         * lists already there, which is its question index when getData calls in order. The list
         * is added before the fields are evaluated, so each getValue and the formula can reach
         * both earlier questions and this one. The last element becomes the question's value: for
         * example, fields worth 1 and 2 with no formula end the list with 3.0.
         */
        public void fillArrayListData(ArrayList<Object> input)
        {
            int resultCount;
            if (results != null)
            {
                resultCount = results.length;
            }
            else
            {
                resultCount = 0;
            }
            ArrayList<Object> data = new ArrayList<Object>(resultCount + 1);
            input.add(data);
            float sum = 0;
            for (int i = 0; i < resultCount; i++)
            {
                sum += results[i].getValue(input, data);
            }
            // createReport reads the last element of each question's list as its value, so this
            // add must stay last.
            if (formula != null)
            {
                data.add(Utils.executeFormula(formula, input));
            }
            else
            {
                data.add(new Float(sum));
            }
        }

        /**
         * Creates HTML to render for questions
         * 
         * @param buffer
         *            buffer to append the css, title, form fields and buttons to
         * @param wasFilled
         *            whether unfilled fields should be marked
         */
        public void fillHTML(StringBuilder buffer, boolean wasFilled)
        {
            // The buffer is the model's shared html, so clearing it drops the previous question;
            // with no fields it stays empty.
            buffer.setLength(0);
            if (results != null)
            {
                buffer.append( HTMLMediator.getCSSPath());
                buffer.append(getGatherJS());
                buffer.append("<div class='questionnaires'>");
                buffer.append("<div class='questionnaire_title'>" + question + "</div><br>");
                // gather() rewrites the form action into the id=value pairs that setParams later
                // parses.
                buffer.append("<form action=\"/\" method=\"get\" onsubmit=\"return gather()\">");
                // The next button is left out when the only field is a radio group, because each
                // radio click then submits on its own.
                boolean addSubmit = true;
                for (int i = 0; i < results.length; i++)
                {
                    buffer.append("<div class='question'>");
                    FieldResult fieldResult = results[i];
                    // The red label only applies to radio options; the text and dropdown cases
                    // mark a red border from isFilled alone, whatever wasFilled is.
                    boolean red = (!fieldResult.isFilled() && wasFilled);
                    switch (fieldResult.getType())
                    {
                        case FieldResult.FIELD_CHECKBOX:
                        {
                            String question = fieldResult.getQuestionString();
                            if (question != null)
                            {
                                buffer.append("<div class='question_title'>" + question + "</div>");
                            }

                            int size = fieldResult.getVariantCount();
                            for (int j = 0; j < size; j++)
                            {
                                // The value is the variant index and all boxes of a field share
                                // the field id as name, so two checked boxes submit as two pairs
                                // with the same id, e.g. "5=0&5=2".
                                buffer.append("<input type=\"checkbox\" name=\"" + fieldResult.getId() + "\" value=\"" + j
                                        + "\"");
                                if (fieldResult.getVariantValueAt(j))
                                {
                                    buffer.append(" checked=\"checked\"");
                                }
                                buffer.append(">");

                                buffer.append(fieldResult.getDescriptionAt(j) + "<br>");
                            }
                            break;
                        }
                        case FieldResult.FIELD_RADIO:
                        {
                            // The submit button is dropped only when this radio group is the sole
                            // field of the question.
                            if (results.length == 1)
                            {
                                addSubmit = false;
                            }
                            int selection = fieldResult.getSelectedIndex();
                            String question = fieldResult.getQuestionString();
                            if (question != null)
                            {
                                buffer.append("<div class='question_title'>" + question + "</div>");
                            }

                            int size = fieldResult.getVariantCount();
                            for (int j = 0; j < size; j++)
                            {
                                buffer.append("<input type=\"radio\" name=\"" + fieldResult.getId() + "\" value=\"" + j
                                        + "\"");
                                if (j == selection)
                                {
                                    buffer.append(" checked=\"checked\"");
                                }
                                // add direct submit for direct next question
                                if (fieldResult.isDirectNext() || results.length == 1)
                                {
                                    buffer.append(" onclick=\""
                                            + "document.forms[0].onsubmit();document.forms[0].submit()\"");
                                }
                                buffer.append(">");
                                if (red)
                                {
                                    buffer.append("<span style=\"color:red\">");
                                }
                                buffer.append(fieldResult.getDescriptionAt(j));
                                if (red)
                                {
                                    buffer.append("</span>");
                                }
                                buffer.append("<br>");
                            }
                            break;
                        }
                        case FieldResult.FIELD_INTEGER:
                        case FieldResult.FIELD_FLOAT:
                        case FieldResult.FIELD_TEXT:
                        {
                            // A field with no value renders an empty text box instead of the word
                            // null.
                            String value = fieldResult.getValue();
                            if (value == null)
                            {
                                value = "";
                            }
                            String question = fieldResult.getQuestionString();
                            if (question != null)
                            {
                                buffer.append("<div class='question_title'>" + question + "</div>");
                            }
                            buffer.append("<input type=\"text\" name=\"" + fieldResult.getId() + "\" value=\"" + value
                                    + "\"");
                            if (fieldResult.getType() == FieldResult.FIELD_INTEGER)
                            {
                                buffer
                                        .append(" onkeypress='validate(event,this,/^[-]?\\d*$/)'");
                            }
                            else if (fieldResult.getType() == FieldResult.FIELD_FLOAT)
                            {
                                // Same as an integer, but with at most one decimal point; a text
                                // field has no key filter.
                                buffer.append(" onkeypress='validate(event,this,/^[-]?\\d*\\.?\\d*$/)'");
                            }
                            if (!fieldResult.isFilled())
                            {
                                buffer.append(" style=\"border:solid 1px red\"");
                            }
                            buffer.append(">");
                            break;
                        }
                        case FieldResult.FIELD_DROPDOWN:
                        {
                            String question = fieldResult.getQuestionString();
                            if (question != null)
                            {
                                buffer.append("<div class='question_title'>" + question + "</div>");
                            }
                            // The style attribute is left open so the red border can be added
                            // inside it before the closing quote.
                            buffer.append("<select name=\"" + fieldResult.getId() + "\" style=\"max-width:100%");

                            if (!fieldResult.isFilled())
                            {
                                buffer.append(";border:solid 1px red");
                            }
                            buffer.append("\">");
                            int selected = fieldResult.getSelectedIndex();
                            int size = fieldResult.getVariantCount();

                            for (int j = 0; j < size; j++)
                            {
                                // As with checkboxes, the submitted value is the option index, not
                                // its text.
                                buffer.append("<option value=\"" + j + "\"");
                                if (selected == j)
                                {
                                    buffer.append(" selected=\"selected\"");
                                }
                                buffer.append(">");
                                buffer.append(fieldResult.getDescriptionAt(j) + "</option>");
                            }
                            buffer.append("</select>");
                        }
                    }

                    buffer.append("</div>");
                }
                // Clicking reset calls window.questionnaires.reset() and returns false, so the
                // form is not submitted; the label comes from Config in the current language.
                buffer.append("<div class='reset' style='float:left'><input type='submit' onClick='window.questionnaires.reset();return false;' value='"+Config.getString(Defines.LANG, "label.reset")+"'></div>");
                if (addSubmit)
                {
                    buffer.append("<div class='next'><input type=\"submit\" value='next'></div>");
                }

                buffer.append("</form>");
                buffer.append("</div>");
            }
        }

        /**
         * Only the first field's report id counts; -1 means no fields, and nextQuestion treats
         * only values above 0 as a report.
         */
        public int getReportId()
        {
            int reportId = -1;
            if (results != null && results.length > 0)
            {
                reportId = results[0].getReportID();
            }
            return reportId;
        }

        /**
         * As with the report id, only the first field's next-question vertex id is read, and -1
         * means none.
         */
        public int getNextQuestionId()
        {
            int nextQuestionID = -1;
            if (results != null && results.length > 0)
            {
                nextQuestionID = results[0].getNextQuestionID();
            }
            return nextQuestionID;
        }

        /**
         * Without a routing formula the next index is simply the following question. Otherwise the
         * formula's Float is truncated, so 2.7 gives index 2. The result is a position among the
         * question children, not a vertex id.
         */
        public int getNextQuestionIndex(ArrayList<Object> input, int actualQuestion)
        {
            if (nextFormula == null)
            {
                return actualQuestion + 1;
            }
            else
            {
                return (int) ((Float) Utils.executeFormula(nextFormula, input)).floatValue();
            }
        }

        /**
         * Requires every field to be filled; a question with no fields counts as filled.
         */
        public boolean isFilled()
        {
            boolean retVal = true;
            if (results != null)
            {
                for (int i = 0; i < results.length; i++)
                {
                    retVal &= results[i].isFilled();
                }
            }
            return retVal;
        }

        /**
         * Resets the fields and fills them from the submitted form parameters
         * 
         * @param params
         *            string with question results delimited by ampersand
         */
        public void setParams(String params)
        {
            // Resetting first ensures that fields missing from the submission, such as unchecked
            // boxes or empty text, end up unset instead of keeping old values.
            reset();
            try
            {
                // The string is re-encoded as ISO-8859-1 bytes and decoded again as UTF-8, so a
                // character sent as two UTF-8 bytes but read as two Latin-1 chars becomes one char
                // again. If the charset is missing, the text stays as it was.
                params = new String(params.getBytes("ISO-8859-1"), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            String[] table = params.split("&");
            // Only pairs with a numeric name and a non-empty value match; anything else in the
            // string is skipped.
            Pattern pattern = Pattern.compile("(\\d+)=(.+)");
            for (int i = 0; i < table.length; i++)
            {
                String string = table[i];
                Matcher m = pattern.matcher(string);
                if (m.matches())
                {
                    int id = Integer.parseInt(m.group(1));
                    String value = m.group(2);
                    updateFieldResult(id, value);
                }
            }
        }

        /**
         * Sets the value on every field with the given id and ignores ids with no field. A key
         * repeated in the submission calls setValue once per occurrence, and how those values
         * combine is up to FieldResult.
         */
        private void updateFieldResult(int id, String value)
        {
            for (int i = 0; i < results.length; i++)
            {
                FieldResult result = results[i];
                if (result.getId() == id)
                {
                    result.setValue(value);
                }
            }
        }

        /**
         * Clears only the in-memory fields; the stored record changes only on the next save.
         */
        public void reset()
        {
            if (results != null)
            {
                for (int i = 0; i < results.length; i++)
                {
                    results[i].reset();
                }
            }
        }

        public FieldResult[] getResults()
        {
            return results;
        }

        /**
         * Creates a String containing JavaScript that gathers the values of the question form and validates
         * numeric input.
         * 
         * @return String HTML
         */
        private String getGatherJS()
        {
            if (gatherJS == null)
            {
                gatherJS = "<script type=\"text/javascript\" language=\"JavaScript\">"
                        + "function gather(){"
                        + "var elements = document.forms[0].elements;"
                        + "var pairs = [];"
                        + "var regexp = /%20/g;"
                        + "for(i = 0; i < elements.length; i++) {"
                        + "var name = elements[i].name;"
                        + "var value = elements[i].value;"
                        + "if (!value || (elements[i].type=='radio' && elements[i].checked == false)){"
                        + "    continue;"
                        + "}"
                        + "if(elements[i].type=='checkbox' ){"
                        + "    if(elements[i].checked == false){"
                        + "        continue;" + "    }" + "}"
                        + "if(!name || name == '' || (elements[i].type=='text' && value=='' )){"
                        + "    continue;" + "}"
                        + "var pair = encodeURIComponent(name).replace(regexp,\"+\") + '=' +"
                        + "encodeURIComponent(value).replace(regexp,\"+\");" + "pairs.push(pair);" + "}"
                        + "document.forms[0].action= pairs.join('&');" + "return true;"
                        + "}"
                        + "function validate(event, element, rgx){" 
                           + "var key = event.keyCode;"
                          +"if(key==8){" 
                          + "return;"
                          +"}"
                          + "key = String.fromCharCode( key );"
                           + "var value = element.value+key;"
                           + "var update = false;"
                           + "while(value && !value.match(rgx)){" 
                               + "    value = value.substr(0, value.length-1);" 
                               + "    update = true; " 
                           + "}"
                          + "  if(update){"
                          + "       element.value = value;"
                          + "       event.returnValue = false;"
                          + "       event.preventDefault();"
                           + "  }"
                           + "  return !update;" 
                        + "}"
                        + "</script>";

            }
            return gatherJS;
        }
    }

    /**
     * Size of idToResult for the loaded link; valid question indices run from 0 to
     * numberOfQuestions - 1.
     */
    private int                                    numberOfQuestions;
    private QuestionResult                         currentResult;
    private Manager                                manager;
    private CGDB                                   database;
    /**
     * Maps question index, in child order, to its QuestionResult for the loaded link; it is the
     * same table stored in results under that link.
     */
    private Hashtable<Integer, QuestionResult>     idToResult;
    /**
     * unique_id of the link vertex, used to build the key of the saved questionnaire record.
     */
    private int                                    uid;
    private StringBuilder                          html;
    private int                                    actualQuestion = 0;
    /**
     * Vertex id of the loaded questionnaire, compared on each call to detect a switch to another
     * link.
     */
    private int                                    link;
    /**
     * Must hold QuestionMediator.EXECUTE_LINK, the vertex showReport jumps to.
     */
    private Hashtable<String, Integer>             linksMap;
    /**
     * Question indices visited for the loaded link, with the current one last; it is the same list
     * stored in histories.
     */
    private ArrayList<Integer>                     history;
    /**
     * Set once the two per-link caches exist; they are created lazily on the first call that needs
     * them.
     */
    private boolean                                init;
    private Hashtable<Integer, Hashtable<Integer, QuestionResult>> results; //hash of QuestionResults (hash of question records) for each link
    private Hashtable<Integer, ArrayList<Integer>> histories; //hash of histories for each link

    public QuestionnaireModel(Manager manager, CGDB database, Hashtable<String, Integer> links)
    {
        this.database = database;
        this.manager = manager;
        linksMap = links;
        html = new StringBuilder();

    }

    private void init()
    {
        results = new Hashtable<Integer, Hashtable<Integer, QuestionResult>>();
        histories = new Hashtable<Integer, ArrayList<Integer>>();
        init = true;
    }
    
    /**
     * Returns the HTML used to display the current question
     */
    public String getHTML()
    {
        return html.toString();
    }

    /**
     * Set up a single question within a questionnaire.
     */
    public void setParameters(int link, int questionID)
    {
        if (!init)
        {
            init();
        }
        if (link != this.link)
        {
            // uid must be set before initResults, which uses it to look up the saved record.
            uid = new CGVertex(database, link).unique_id;
            initResults(link);
        }
        numberOfQuestions = idToResult.size();

        initHistory(link, questionID);
        // The link is recorded only after initHistory, so the comparison above sees the previous
        // link on this call.
        this.link = link;
        actualQuestion = history.get(history.size() - 1);
        currentResult = idToResult.get(actualQuestion);
        currentResult.fillHTML(html, false);
    }

    /**
     * Resolves the current question as setParameters does but renders nothing and leaves this.link
     * unchanged, so every call with a new link reloads uid. Returns the vertex id of the resolved
     * question child, or -1 if the index has no such child.
     */
    public int getActualQuestionID(int link, int questionID)
    {
        if (!init)
        {
            init();
        }
        if (link != this.link)
        {
            // As in setParameters, the saved record is looked up under this link's uid.
            uid = new CGVertex(database, link).unique_id;
            initResults(link);
        }
        numberOfQuestions = idToResult.size();
        initHistory(link, questionID);
        actualQuestion = history.get(history.size() - 1);
        CGCursor cursor = new CGCursor(database, link);
        if (!cursor.goToNthChild(actualQuestion, "question"))
        {
            return -1;
        }
        return cursor.getVertex().id;
    }

    /**
     * Loads the cached table for the link, or builds one entry per "question" child keyed 0, 1, 2…
     * in child order, seeding the fields from the record saved under this link's uid when USE_VOID
     * is on.
     */
    private void initResults(int link)
    {
        idToResult = results.get(link);
        if (idToResult == null)
        {
            QuestionnaireRecord qRecord = null;
            if (Defines.USE_VOID)
            {
                AppDataManager manager = AppDataManager.getInstance();
                qRecord = (QuestionnaireRecord) manager.getMessage(VOID1Database.createKey(SendRecord.TYPE_QUESTIONNAIRE_RECORD,
                        uid));
            }
            CGCursor cursor = new CGCursor(database, link);
            if (cursor.goToFirstChild("question"))
            {
                int size = cursor.getSiblingsLeft() + 1;
                idToResult = new Hashtable<Integer, QuestionnaireModel.QuestionResult>(size);
                int count = 0;
                do
                {

                    // Each QuestionResult constructor returns the cursor to the question vertex,
                    // which lets goNext move to the next question.
                    idToResult.put(count, new QuestionResult(cursor, qRecord));
                    count++;
                }
                while (cursor.goNext("question"));
            }
            results.put(link, idToResult);
        }
    }

    public boolean canGoNext()
    {
        return true;
    }

    /**
     * Only true when the current index is past the first question; prevQuestion itself checks the
     * history length instead.
     */
    public boolean canGoBack()
    {
        return actualQuestion > 0;
    }

    /**
     * Merges only the current question's fields into the stored record, keeping its existing flags
     * and adding FLAG_SENSITIVE. nextQuestion calls it before parsing the submission, so it stores
     * the values held from the earlier render; the new answers reach storage through save in
     * getData.
     */
    private void saveResult(int index)
    {
        if (Defines.USE_VOID)
        {
            AppDataManager vManager = AppDataManager.getInstance();
            long key = VOID1Database.createKey(SendRecord.TYPE_QUESTIONNAIRE_RECORD, uid);
            QuestionnaireRecord record = (QuestionnaireRecord) vManager.getMessage(key);
            if (record == null)
            {
                record = new QuestionnaireRecord();
            }
            record.set(currentResult.getResults());
            int flags = vManager.getFlags(key);
            flags |= VOID1Database.FLAG_SENSITIVE;
            vManager.addMessage(key, record, flags);
        }
    }

    public void save()
    {
        if (currentResult != null)
        {
            if (Defines.USE_VOID)
            {
                // All questions' fields are merged into one record under the questionnaire's key,
                // which is marked sensitive.
                Enumeration<QuestionResult> results = idToResult.elements();
                AppDataManager vManager = AppDataManager.getInstance();
                long key = VOID1Database.createKey(SendRecord.TYPE_QUESTIONNAIRE_RECORD, uid);
                QuestionnaireRecord record = (QuestionnaireRecord) vManager.getMessage(key);
                if (record == null)
                {
                    record = new QuestionnaireRecord();
                }
                QuestionResult result;
                while (results.hasMoreElements())
                {
                    result = results.nextElement();
                    record.set(result.getResults());
                }

                // Existing flags are read and kept, so FLAG_TO_SEND and FLAG_KEEP set by
                // createReport survive later saves.
                int flags = vManager.getFlags(key);
                flags |= VOID1Database.FLAG_SENSITIVE;
                vManager.addMessage(key, record, flags);
            }
        }
    }

    /**
     * Returns true when the model navigated away, to a report or a question, and false when the
     * question is incomplete and is re-rendered with marks. Routing priority is the report id,
     * then the next-question vertex id, then the next index. For example, index 2 of 3 with no
     * routing formula gives index 3, which is at least 3, so the report is chosen by formula.
     */
    public boolean nextQuestion(String params)
    {
        saveResult(actualQuestion);
        currentResult.setParams(params);
        boolean lastQuestion = false;
        if (currentResult.isFilled())
        {
            ArrayList<Object> data = getData();
            int id = currentResult.getReportId();
            if (id > 0)
            {
                lastQuestion = true;
                showReport(id, data);
            }
            else
            {

                id = currentResult.getNextQuestionId();
                if (id > 0)
                {

                    lastQuestion = true;
                    // The next-question id is a vertex id and is jumped to directly, without
                    // touching actualQuestion.
                    manager.jump(new JumpLink(database, id));
                }
                else
                {
                    actualQuestion = currentResult.getNextQuestionIndex(data, actualQuestion);
                    if (actualQuestion >= numberOfQuestions)
                    {
                        lastQuestion = true;
                        showReport(-1, data);
                    }
                    else
                    {
                        // A computed index is turned into a vertex by taking the nth question
                        // child of the link.
                        CGCursor cursor = new CGCursor(database, link);
                        cursor.goToNthChild(actualQuestion, "question");
                        lastQuestion = true;
                        manager.jump(new JumpLink(database, cursor.getVertex().id));
                    }
                }
            }
        }
        else
        {
            currentResult.fillHTML(html, true);
        }
        return lastQuestion;
    }

    /**
     * Saves first, then builds one list per question index in order, so data.get(i) is question
     * i's list; a missing question gets a null slot.
     */
    private ArrayList<Object> getData()
    {
        save();
        ArrayList<Object> data = new ArrayList<Object>(numberOfQuestions);
        for (int i = 0; i < numberOfQuestions; i++)
        {
            QuestionResult result = idToResult.get(i);
            if (result == null)
            {
                data.add(null);
            }
            else
            {
                result.fillArrayListData(data);
            }
        }
        return data;
    }

    /**
     * Clears every field of the loaded link, then re-renders question 0. setParameters with index
     * 0 trims the history to end at 0 if it is present, or appends 0 otherwise.
     */
    public void reset()
    {
        RALNOTORLogger.d("Q", "RESET");
        QuestionResult result;
        for (int q = 0; q < numberOfQuestions; q++)
        {
            result = idToResult.get(q);
            if (result != null)
            {
                result.reset();
            }
        }
        actualQuestion = 0;
        setParameters(link, actualQuestion);
    }

    /**
     * Walks from question 0 with the same routing rules as nextQuestion and rebuilds the history
     * as it goes. It stops at the first unfilled question (rendered with marks), at a report id,
     * at a revisited index (returning with html unchanged), or past the last index (report chosen
     * by formula). If question 0 is unfilled, the history is left untouched and the current
     * question is re-rendered with marks.
     */
    public void calculate()
    {
        saveResult(actualQuestion);
        QuestionResult result;
        result = idToResult.get(0);
        ArrayList<Object> data = getData();
        // Marks the indices already visited by this walk, to detect routing loops.
        Hashtable<Integer, Integer> queue = new Hashtable<Integer, Integer>();
        actualQuestion = 0;
        boolean calc = result.isFilled();

        if (calc)
        {
            // The walk records the path anew.
            history.clear();
            while (actualQuestion < numberOfQuestions)
            {
                Integer queued = queue.get(actualQuestion);
                if (queued != null && queued > 0)
                {// question in the queue already! loop detected
                    return;
                }
                else
                {
                    queue.put(actualQuestion, 1);
                    history.add(actualQuestion);
                    result = idToResult.get(actualQuestion);
                    if (result == null || !result.isFilled())
                    {
                        currentResult = result;
                        calc = false;
                        break;
                    }
                    int id = result.getReportId();
                    if (id > 0)
                    {
                        showReport(id, data);
                        return;
                    }
                    else
                    {
                        id = result.getNextQuestionId();
                        if (id > 0)
                        {
                            CGCursor cursor = new CGCursor(database, id);
                            // A jump target vertex is turned into an index from its
                            // successors_left: with 5 questions and successors_left 1, the index
                            // is 5 - 1 - 1 = 3.
                            actualQuestion = numberOfQuestions - cursor.getVertex().successors_left - 1;
                        }
                        else
                        {
                            actualQuestion = result.getNextQuestionIndex(data, actualQuestion);
                        }
                    }
                }
            }
        }
        if (calc)
        {
            showReport(-1, data);
        }
        else
        {
            // display current unanswered question
            currentResult.fillHTML(html, true);
        }
    }

    /**
     * Rebuilds the path from question 0 through filled questions, stopping at the first unfilled
     * or missing index or at an index already in the history; report ids are ignored here. If even
     * question 0 is unfilled, the history becomes [0] so the caller always has a last entry.
     * getData also saves all answers as a side effect.
     */
    private void createHistory()
    {
        QuestionResult result;
        result = idToResult.get(0);
        history.clear();
        ArrayList<Object> data = getData();
        int count = 0;
        boolean go = true;
        while (go && history.indexOf(count) < 0)
        {
            result = idToResult.get(count);
            if (result != null && result.isFilled())
            {
                history.add(count);
                int id = result.getNextQuestionId();
                if (id > 0)
                {
                    CGCursor cursor = new CGCursor(database, id);
                    count = numberOfQuestions - cursor.getVertex().successors_left - 1;
                }
                else
                {
                    count = result.getNextQuestionIndex(data, count);
                }
            }
            else
            {
                go = false;
            }
        }
        if (history.size() == 0)
        {
            history.add(0);
        }
    }

    /**
     * Jumps to the EXECUTE_LINK vertex with the report text and then the questionnaire's link id
     * appended.
     */
    private void showReport(int id, ArrayList<Object> data)
    {
        JumpLink link = null;
        link = new JumpLink(database, linksMap.get(QuestionMediator.EXECUTE_LINK));
        String report = createReport(data, id);
        link.append(report);
        link.append(this.link);
        manager.jump(link);
    }

    public int getQuestionCount()
    {
        return numberOfQuestions;
    }

    public int getIndexOfActualQuestion()
    {
        return actualQuestion;
    }

    /**
     * Drops the current entry and jumps to the vertex of the previous one; with a single entry
     * nothing happens, though the current answers are still saved.
     */
    public void prevQuestion()
    {
        saveResult(actualQuestion);
        if (history.size() >= 2)
        {
            history.remove(history.size() - 1);
            int qid = history.get(history.size() - 1);
            CGCursor cursor = new CGCursor(database, link);
            cursor.goToNthChild(qid, "question");
            manager.jump(new JumpLink(database, cursor.getVertex().id));
        }
    }

    /**
     * Picks or creates this link's history. An index already present truncates everything after
     * it, which is going back; a new index is appended. For example, [0,2,4] with 2 gives [0,2],
     * and with 5 gives [0,2,4,5]. With -1, an existing history is kept and an empty one is rebuilt
     * from the answers.
     */
    private void initHistory(int link, int questionId)
    {
        history = histories.get(link);
        if (history == null)
        {
            history = new ArrayList<Integer>();
            histories.put(link, history);
        }
        if (questionId == -1)
        {
            if (history.size() == 0)
            {
                createHistory();
            }
        }
        else
        {
            int index = history.indexOf(questionId);
            if (index < 0)
            {
                history.add(questionId);
            }
            else
            {
                int maxSize = index + 1;
                while (history.size() > maxSize)
                {
                    history.remove(maxSize);
                }
            }
        }
    }

    /**
     * Sums the value (last list element) of each question on the routed path, starting output as
     * [sum]. It evaluates each "result" formula against data and output and picks the report: the
     * vertex with the given id, or the "report" child chosen by the report formula, default 0. It
     * then fills placeholders and, when USE_VOID is on, marks the record for sending according to
     * the report's "type" child.
     */
    private String createReport(ArrayList<Object> data, int id)
    {
        CGCursor cursor = new CGCursor(database, link);
        QuestionResult result;
        ArrayList<Object> output = new ArrayList<Object>();
        float sum = 0;
        actualQuestion = 0;
        int tmpId;
        // This reuses actualQuestion as the walk index, so afterwards it points past the last
        // question, or at the first one visited twice when the jumps form a loop.
        Hashtable<Integer, Integer> visited = new Hashtable<Integer, Integer>();
        while (actualQuestion < numberOfQuestions && visited.put(actualQuestion, 1) == null)
        {
            result = idToResult.get(actualQuestion);
            // Each question's list must end with a Float, as fillArrayListData guarantees.
            ArrayList<Float> values = (ArrayList<Float>) data.get(actualQuestion);
            float questionValue = (values.get(values.size() - 1));
            sum += questionValue;
            tmpId = result.getNextQuestionId();
            if (tmpId > 0)
            {
                CGCursor cursor2 = new CGCursor(database, tmpId);
                actualQuestion = numberOfQuestions - cursor2.getVertex().successors_left - 1;
            }
            else
            {
                actualQuestion = result.getNextQuestionIndex(data, actualQuestion);
            }
        }
        output.add(new Float(sum));

        String formula;
        if (cursor.goToFirstChild("result"))
        {
            do
            {
                if (cursor.goToFirstChild("formula"))
                {
                    formula = cursor.getVertex().toString();
                    Object result2 = Utils.executeFormula(formula, data, output);
                    // Each result is inserted before the last element so the sum stays last: [s]
                    // becomes [r1,s], then [r1,r2,s].
                    output.add(output.size() - 1, result2);
                    cursor.goUp();
                }
            }
            while (cursor.goNext("result"));
            cursor.goUp();
        }
        int report = 0;
        if (id <= 0)
        {
            // The cursor is back on the link vertex here because of the goUp after the result
            // loop.
            if (cursor.goToFirstChild("report formula"))
            {
                formula = cursor.getVertex().toString();
                Object result2 = Utils.executeFormula(formula, data, output);
                if (result2 != null)
                {
                    // The formula's Float is truncated to a report child index, so 1.9 selects
                    // report 1; a null result keeps report 0.
                    report = (int) ((Float) result2).floatValue();
                }
            }
        }
        if (id > 0)
        {
            cursor = new CGCursor(database, id);
        }
        else
        {
            cursor = new CGCursor(database, link);
            cursor.goToNthChild(report, "report");
        }
        String reportText = cursor.getVertex().toString();
        
        // replace %name% placeholders with their calculated values
        int begin = reportText.indexOf('%');
        // Scanning pairs the first two '%' signs. After a replacement it restarts from the start
        // of the text. A pair whose inside fails match or has no value moves begin to its closing
        // '%', so that sign can open the next pair. For example, in "50% of %a1%", " of " is
        // skipped and then "a1" is tried.
        int end = reportText.indexOf('%', begin+1);
        while(begin >=0 && end >=0) {
            String string = reportText.substring(begin+1, end);
            if(match(string)) {
                Float value = (Float)Utils.getValueFor(string, data, output);
                if(value != null) {
                    float v = value;
                    String val;
                    // Values within 0.001 of their integer part print without decimals: 3.0004
                    // gives "3", while 2.5 gives "2.5".
                    if(Math.abs(v - (int)v)<0.001) {
                        val = Integer.toString((int)v);
                    } else {
                        val = value.toString();
                    }
                    reportText = reportText.substring(0,begin)+val+reportText.substring(end+1);
                    begin = reportText.indexOf('%');
                    end = reportText.indexOf('%', begin+1);
                } else {
                    begin = end;
                    end = reportText.indexOf('%', begin+1);
                }
            } else {
                begin = end;
                end = reportText.indexOf('%', begin+1);
            }
        }

        if (Defines.USE_VOID)
        {
            // The cursor now sits on the report vertex, so "type" is read from the chosen report.
            if (cursor.goToFirstChild("type"))
            {
                AppDataManager manager = AppDataManager.getInstance();
                long key = VOID1Database.createKey(SendRecord.TYPE_QUESTIONNAIRE_RECORD, uid);
                int flags = manager.getFlags(key);
                String type = cursor.getVertex().toString();
                boolean send = false;
                if (type.equals("send"))
                {
                    flags |= VOID1Database.FLAG_TO_SEND | VOID1Database.FLAG_KEEP;
                    send = true;
                    manager.addMessage(key, manager.getMessage(key), flags);
                }
                else if (type.equals("send once") && (flags & VOID1Database.FLAG_KEEP)==0)
                {
                    flags |= VOID1Database.FLAG_TO_SEND | VOID1Database.FLAG_KEEP;
                    manager.addMessage(key, manager.getMessage(key), flags);
                    send = true;
                }
                // Sending also needs SEND_VOID; it builds the send structure, turns on the
                // manifest send option and starts the transfer.
                if (send && Defines.SEND_VOID)
                {
                    manager.createSendStruct();
                    Options.saveBooleanOption(AppDataManager.MANIFEST_SEND_OPTION_NAME, true);                    
                    manager.sendData(true, true);
                }
            }
        }
        return reportText;
    }

    /**
     * Accepts exactly one word character followed by one or more digits, e.g. "q12" but not "q" or
     * "ab1".
     */
    private boolean match(String str)
    {
        return str.matches("\\w\\d+");
    }
}
