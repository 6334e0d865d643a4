/*
 * Shows a list above an HTML pane, each taking half the height, sized from a Long tag set on this
 * view. onMeasure and onLayout both read the tag as height in the high 32 bits and width in the
 * low 32 bits. Without a tag the view takes the measure spec sizes and leaves its two children
 * unplaced.
 */
package com.ralnotor.reader.views;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AbbreviationsView extends ViewGroup
{
    private WebView webView;
    public ListViewS list;

    /**
     * Overrides layoutChildren as public so code holding the list can make it lay out its rows.
     */
    public class ListViewS extends ListView
    {
        public ListViewS(Context context)
        {
            super(context);
        }

        @Override
        public void layoutChildren()
        {
            super.layoutChildren();
        }
    }

    public AbbreviationsView(Context context)
    {
        super(context);

        list = new ListViewS(context);
        webView = new WebView(context);

        this.addView(list);
        this.addView(webView);
    }

    public void setListAdapter(ListAdapter adapter)
    {
        list.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        list.setOnItemClickListener(listener);
    }

    public void setSelection(int id)
    {
        list.setSelection(id);
    }

    public void loadData(String data)
    {
        if (data == null)
        {
            data = "";
        }

        // A null argument therefore loads an empty body.
        data = "<html><body>" + data + "</body></html>";

        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: a tag of (480L << 32) | 320 gives h = 480 and w = 320, whatever the specs say.
        Long tag = (Long) this.getTag();
        if (tag != null)
        {
            int h = (int) (tag>>32);
            int w = tag.intValue();
            setMeasuredDimension(w, h);
        }
        else
        {
            this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        Long tag = (Long) this.getTag();
        if (tag != null)
        {
            int h = (int) (tag>>32);
            int w = tag.intValue();
            // With h = 480 the list gets rows 0 to 240 and the web view 240 to 480, both at full
            // width.
            list.layout(0, 0, w, h >> 1);
            webView.layout(0, h >> 1, w, h);
        }
    }
}
