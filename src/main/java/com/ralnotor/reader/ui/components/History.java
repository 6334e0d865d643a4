/*
 * Holds the navigation history as a list of jump links, a parallel list of display names, and a
 * cursor ptr that marks the current entry. The same object also serves as a list adapter that
 * shows those names. jumped records a new entry after dropping every entry ahead of the cursor,
 * back and forward move the cursor, and peekCurrent reads the entry under it. Nothing is recorded
 * while Manager has jumping disabled. The two lists are kept the same length so that a name
 * matches its link by index.
 */
package com.ralnotor.reader.ui.components;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.objects.JumpLink;

import java.util.Vector;

public class History extends BaseAdapter
{
  //------------------ variables -----------------------------------------

  private static History instance = null;
  private Vector<JumpLink> vHistory;
  /**
   * Index of the current entry; -1 while the history is empty, otherwise 0 to size-1.
   */
  private int ptr;
  private Vector<String> vNames;

  public History()
  {
    vHistory = new Vector<JumpLink>();
    ptr = -1;
    vNames = new Vector<String>();
  }

  public JumpLink back()
  {
    return this.back(true);
  }

  /**
   * With the check on, this returns null at the first entry; otherwise it moves the cursor one
   * step back and returns that entry.
   */
  private JumpLink back(boolean m_bCheckAccess)
  {
    if (m_bCheckAccess && (!canBack()))
    {
      return null;
    }
    else
    {
      ptr--;
      return vHistory.elementAt(ptr);
    }
  }

  public boolean canBack()
  {
    // The first entry has nothing before it, so at ptr 0 there is no back step.
    return (ptr > 0);
  }

  public boolean canForward()
  {
    return (ptr + 1 < vHistory.size());
  }

  public void clear()
  {
    vHistory.removeAllElements();
    vNames.removeAllElements();
    ptr = -1;
  }

  public JumpLink forward()
  {
    return this.forward(true);
  }

  private JumpLink forward(boolean m_bCheckAccess)
  {
    if (m_bCheckAccess && (!canForward()))
    {
      return null;
    }
    else
    {
      ptr++;
      return vHistory.elementAt(ptr);
    }
  }

  public void jumped(JumpLink jlNewLink, String sName)
  {

    // While Manager has jumping disabled, the call records nothing.
    if (Manager.getInstance().isJumpEnabled())
    {
      if (sName == null)
      {
        sName = "";
      }

      if (jlNewLink == null)
      {
        return;
      }
      
      // A link equal to the current entry is not added again, so repeated jumps to the same place
      // leave a single entry.
      if (ptr >= 0)
      {
        JumpLink jl = vHistory.elementAt(ptr);
        if (jl != null)
        {
          if (jlNewLink.equals(jl))
          {
            return;
          }
        }
      }

      // Drops every entry after the cursor. Example: with 4 entries and ptr 1, entries 3 and 2 are
      // removed; the new link then becomes index 2 and ptr moves to 2.
      while (vHistory.size() > ptr + 1)
      {
        vHistory.removeElementAt(vHistory.size() - 1);
        vNames.removeElementAt(vNames.size() - 1);
      }

      vHistory.addElement(jlNewLink);
      vNames.addElement(sName);

      ptr++;
    }
  }

  public void jumped(JumpLink jlNewLink, String sName, boolean replaceLast)
  {

    if (Manager.getInstance().isJumpEnabled())
    {
      if (sName == null)
      {
        sName = "";
      }

      if (jlNewLink == null)
      {
        return;
      }

      if (ptr >= 0)
      {
        JumpLink jl = vHistory.elementAt(ptr);
        if (jl != null)
        {
          if (jlNewLink.equals(jl))
          {
            return;
          }
        }
      }

      while (vHistory.size() > ptr + 1)
      {
        vHistory.removeElementAt(vHistory.size() - 1);
        vNames.removeElementAt(vNames.size() - 1);
      }

      // With replaceLast, the entry at the cursor is overwritten instead of a new one being
      // appended, and ptr does not move. After the truncation above, that entry is the last
      // element.
      if (!replaceLast)
      {
        vHistory.addElement(jlNewLink);
        vNames.addElement(sName);

        ptr++;
      }
      else
      {//replacing last element
        if (!vHistory.isEmpty())
        {
          vHistory.removeElementAt(vHistory.size() - 1);
        }
        vHistory.addElement(jlNewLink);

        if (!vNames.isEmpty())
        {
          vNames.removeElementAt(vNames.size() - 1);
        }
        vNames.addElement(sName);
      }       
    }
  }

  /**
   * The shared instance is created on the first call.
   */
  public static History getInstance()
  {
    if (instance == null)
    {
      instance = new History();
    }
    return instance;
  }

  public String toString()
  {
    return "\t" + vHistory;
  }

  public JumpLink peekCurrent()
  {
   // Returns null when the history is empty or the cursor lies outside the list.
   if ((ptr < 0) || (ptr >= vHistory.size()) ||
        vHistory.isEmpty()) {
      return null;
    }

    return vHistory.elementAt(ptr);
  }

  public JumpLink getElementAt(int index)
  {
    return vHistory.elementAt(index);
  }

  public String getHistoryName(JumpLink link)
  {
    // The name is found at the index of the first entry equal to link. A link that is not in the
    // history gives index -1, and elementAt then throws.
    return vNames.elementAt(vHistory.indexOf(link));
  }

  public int getSize() 
  {
    return this.vHistory.size();
  }

  /**
   * The caller must pass an index from 0 to size-1, because ptr is set before the element is read.
   */
  public JumpLink moveToIndex(int i)
  {
    this.ptr = i;
    return vHistory.elementAt(i);
  }

  public JumpLink getLastNonExternalJump()
  {
    JumpLink link;

    // Walks from the cursor back to the first entry and returns the nearest link whose id is not
    // 0, or null if there is none.
    for (int i = this.ptr; i >= 0; i--)
    {
      link = vHistory.elementAt(i);
      if (link.getId() != 0)
      {
        return link;
      }
    }

    return null;
  }

  public void moveToLastIndex()
  {
    this.moveToIndex(this.vHistory.size() - 1);
  }

  public int getPositionInHistory()
  {
    return this.ptr;
  }

  // from BaseAdapter
  public int getCount()
  {
    return this.vHistory.size();
  }

  public Object getItem(int position)
  {
    return null;
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(int i, View convertView, ViewGroup parent)
  {

    TextView text;
    if (convertView == null)
    {
      // A new TextView is built only when the list offers no row to reuse.
      text = new TextView(Manager.getInstance().getContext());
      text.setBackgroundColor(0x10FFFFFF);
      text.setPadding(9, 9, 9, 9);

      // When the parent has a tag, it must be a Long holding the row width; the value is narrowed
      // to int and used as the row's layout width.
      Object o = parent.getTag();
      if (o != null)
      {
        int width = ((Long) o).intValue();
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params);
      }

    }
    else
    {
      text = (TextView) convertView;
    }
    // Names are trimmed and rendered as HTML.
    text.setText(Html.fromHtml(vNames.elementAt(i).toString().trim()));
    return text;
  }

  public void modifyLastLink(JumpLink link)
  {
    // Replaces the link at the cursor in place and leaves its name unchanged. The call is ignored
    // when link is null or the history is empty.
    if ((link != null) && (this.ptr >= 0))
    {
      this.vHistory.setElementAt(link, this.ptr);
    }
  }
}
