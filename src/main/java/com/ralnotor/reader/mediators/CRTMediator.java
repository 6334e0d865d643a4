/*
 * Renders CRT table pages: an accepted link is resolved to its enclosing table vertex, whose
 * CRTModel produces HTML for the linked id, and that HTML is loaded into a lazily created WebView
 * that becomes the manager's current view. Models are cached per table vertex id through weak
 * references, so a collected model is rebuilt on demand, and generated HTML is stored in htmls
 * under the vertex id. init clears the model cache and resets the context, and contextReset drops
 * the view and its position.
 */
package com.ralnotor.reader.mediators;

import android.webkit.WebView;

import com.ralnotor.reader.models.CRTModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.objects.TableInfo;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class CRTMediator extends Mediator 
{
	
	/**
	 * Key in linksMap for the home compare link, which checkLink accepts before any other test.
	 */
	public static String HOME_LINK_COMPARE = "TC";
	
	private WebView webView;
	private ViewPosition position;

	private Manager manager;
	private CGDB database;
	private Hashtable<String, Integer> linksMap;

	/**
	 * Vertex id -> HTML generated for it.
	 */
	private Hashtable<Integer, String> htmls;
	
	private CRTModel crtModel;	
	
	// table vertex id -> weakly held model of that table
	private Hashtable<Integer, WeakReference<CRTModel>> _thisAllTable;
	
	public CRTMediator(Manager mngr, CGDB db, Hashtable<String, Integer> links) 
	{
		manager = mngr;
		database = db;
		linksMap = links;
		htmls = new Hashtable<Integer, String>();
		_thisAllTable = new Hashtable<Integer, WeakReference<CRTModel>>();
	}

	@Override
	public void init() 
	{
		_thisAllTable.clear();
		contextReset();
	}
	
	@Override
	public boolean lowLevelJump(JumpLink link, JumpState jumpState) 
	{
		if (!checkLink(link)) return false;
		jumpState.handled = true;
		
		int id = link.getId();		
		CGCursor cursor = new CGCursor(database, id);
		
		String html = htmls.get(link);
		
		if (html == null) 
		{
			// Walks the cursor up to the enclosing table vertex, so one model serves every node of
			// that table.
			cursor.goUp("table");
			CGVertex vertex = cursor.getVertex();
			if(_thisAllTable.get(vertex.id) == null)
			{
					crtModel = new CRTModel(database, vertex);
					WeakReference<CRTModel> flexPointer = new WeakReference<CRTModel>(crtModel);
					_thisAllTable.put(vertex.id, flexPointer);
			}
			else
			{
				// The referent may have been collected; a null result rebuilds the model and
				// replaces the stale entry.
				WeakReference<CRTModel> flexPointer = _thisAllTable.get(vertex.id);
				crtModel = flexPointer.get();
				if( crtModel == null)
				{
					crtModel = new CRTModel(database, vertex);
					WeakReference<CRTModel> flexPointer2 = new WeakReference<CRTModel>(crtModel);
					_thisAllTable.put(vertex.id, flexPointer2);
				}
			}
			
			html = crtModel.toHTML(id);
			
			htmls.put(id, html);
		}

		getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
		
		// The history name is the text of the linked vertex itself, not of its table.
		String title = new CGVertex(database, id).toString();
		manager.setHistoryName(title);
		manager.setView(getPosition());
		
		return true;
	}

	/**
	 * Tests run in order: the home compare id passes, then ids outside 1 to the vertex count and
	 * links whose first string parameter is "node" are rejected. Of the rest, only CRT-table ids
	 * pass, and only when the id is the table's last node or the first integer parameter equals
	 * CRT_TABLE_COMPARE_ALL.
	 */
	private boolean checkLink(JumpLink link) 
	{
		int id = link.getId();
		if (id == linksMap.get(HOME_LINK_COMPARE))
		{
			return true;
		}
		
		// 	anything out of database
	    if (id <= 0 || id > database.getVertexCount())
	    {
			return false;
	    }
	    
		// Exist "node" in link
	    if (link.getParamCount() > 0 && 
	    	link.getStringAt(0) != null && 
	    	link.getStringAt(0).equals("node"))
	    {
			return false;
	    }
	   
	    // CRT table: accept its last node or a compare-all request
	    if (TableInfo.getTableInfo().isCRTTable(database, id))
	    {
	    	if (TableInfo.getTableInfo().isLastNodeInCRTTable(database, id))
	    	{
	    		return true;
	    	}
	    	else if (link.getParamCount() > 0)
	    		{
	    			if (link.getIntegerAt(0) != null)
		    		{
		    			if (link.getIntegerAt(0).intValue() == TableInfo.getTableInfo().CRT_TABLE_COMPARE_ALL)
		    			{
		    				return true;
		    			}
		    		}
			    }
	    }
	    
	    return false;
	}
	
	@Override
	public void postLowLevelJump() {}

	@Override
	public void contextReset() 
	{
		position = null;
		webView = null;
	}

	private WebView getWebView() 
	{
		// Created on first use for the current context; contextReset nulls it, so the next jump
		// creates a new one.
		if (webView == null)
			webView = new WebView(manager.getContext());
		return webView;
	}

	private ViewPosition getPosition() 
	{
		if (position == null) {
			position = new ViewPosition(getWebView(), ViewPosition.EXPAND);
		}
		return position;
	}
	
}
