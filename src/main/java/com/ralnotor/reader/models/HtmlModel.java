/*
 * Lazily caches generated HTML. getHTML calls the subclass's generateHTML only while htmlBuffer is
 * null. clearHTML, or clearAll, resets the buffer so the next getHTML regenerates it.
 */
package com.ralnotor.reader.models;

/**
 * The Class HtmlModel.
 */
public abstract class HtmlModel {
    protected String htmlBuffer;
    
    public HtmlModel()
    {
    }
 
    protected abstract String generateHTML();

    public final String getHTML()
    {
        if (htmlBuffer == null)
        {
            htmlBuffer = generateHTML();            
        }
        return htmlBuffer;
    }
    
    public void clearAll()
    {
        clearHTML();
    }
    
    public void clearHTML()
    {
        htmlBuffer = null;
    }
}
