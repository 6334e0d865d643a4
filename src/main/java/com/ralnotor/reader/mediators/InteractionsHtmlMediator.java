/*
 * Renders drug-interaction HTML in a WebView for two kinds of nodes: the one listed under
 * INTERACTIONS_HTML, which takes a list of drug ids and shows a search result, and nodes inside
 * the table bookmarked as "INTERACTIONS", which show an info page for one interaction. The two
 * HTML models and the WebView are created lazily and reused; init clears the drugs and models,
 * contextReset drops the view. Links tapped in the page are parsed back into JumpLinks and passed
 * to the Manager.
 */
package com.ralnotor.reader.mediators;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnotor.reader.models.InteractionsHtmlModel;
import com.ralnotor.reader.models.InteractionsInfoModel;
import com.ralnotor.reader.objects.JumpLink;
import com.ralnotor.reader.objects.JumpState;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.ui.components.Mediator;
import com.ralnotor.reader.ui.components.ViewPosition;
import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.Hashtable;
import java.util.Vector;

public class InteractionsHtmlMediator extends Mediator {
  
  public static final String INTERACTIONS_HTML = "interactions_html";  
  private InteractionsHtmlModel model;
  private CGDB database;
  /**
   * Named target ids, looked up by key such as INTERACTIONS_HTML.
   */
  private Hashtable <String, Integer> linksMap;
  private WebView view = null;
  private ViewPosition position = null;
  private Manager manager;
  private Vector<Integer> drugs;
  /**
   * First drug of the last search; getInfoTitle uses it to order the two names.
   */
  private int drug;
  private InteractionsInfoModel infoModel;
  
  public InteractionsHtmlMediator(Manager manager, CGDB data_base, Hashtable <String, Integer> links) {
    this.manager = manager;
    database = data_base;
    linksMap = links;
    drugs = new Vector<Integer>();
  }
  
  public void init(){
    drugs.clear();
    model = null;
    infoModel = null;
  }
  
  public boolean lowLevelJump(JumpLink link, JumpState jumpState)
  {
    int where = link.getId();
    boolean isInfoLink = checkLink(where);
    
    // Neither the result node nor a node inside the interactions table.
    if(link.getId() != linksMap.get(INTERACTIONS_HTML) && 
    		!isInfoLink )
      return false;
    if(link.getId() != linksMap.get(INTERACTIONS_HTML) && //This is not a link from the text.
    		isInfoLink && //This is a link to a general interaction info page.
    		link.getId() == linksMap.get(InteractionsMediator.INTERACTIONS)) //a link to the general drug interactions
      return false;
    
    
    String htmlText;
    if(link.getId() == linksMap.get(INTERACTIONS_HTML))
    {
   	 drugs.clear();
   	 // Parameter 0 may be an int vector or a single integer; a single 17 gives drugs [17] and drug
   	 // 17.
   	 Vector<Integer>  data = link.getIntVectorAt(0);
           if(data == null)
           {
          	 data = new Vector<Integer>();
          	 if(link.getIntegerAt(0) != null) data.addElement(link.getIntegerAt(0));
           }
           drugs.addAll(data);
           if(drugs.size() > 0) drug = drugs.elementAt(0).intValue();
           getModel().setParameters(drugs);
           htmlText = getModel().getHTML();
           manager.setHistoryName("Interaction Search Result");	
     }
    else
    {
   	 String titleString = getInfoTitle(where);
   	 if(link.getParamCount()>0 && link.getStringAt(0) != null  //Non-null parameters.
   			 && link.getStringAt(0).length()>0)
   	 {
   		 // A non-empty parameter 0 replaces the title; "Title|2" shows "Title" and sets info class
   		 // 2, and a non-numeric suffix makes Integer.parseInt throw.
   		 titleString = link.getStringAt(0);
   		 //The title may carry an info class after '|'.
   		 int classPointer = titleString.indexOf('|');
   		 if(classPointer>=0)
   		 {
   			 String tmp = titleString.substring(classPointer + 1, titleString.length());
   			 int infoClass = Integer.parseInt(tmp);
   			 titleString = titleString.substring(0, classPointer);
   			 getInfoModel().setClass(infoClass);
   		 }
   	 }
   	getInfoModel().setParameters(database.getBookmark("INTERACTIONS"), where);
   	htmlText = getInfoModel().getHTML();
   	manager.setHistoryName(titleString);	
     }
    
    
    // The CSS link from HTMLMediator goes in the head; the generated HTML sits inside nested divs.
    String html = "<html><head>"
        + HTMLMediator.getCSSPath() 
        +"</head><body><div id='table_0'><div id='_0'>"
        +"<div id='content'>" + htmlText + "</div>"
        +"</div></div></body></html>";

    // Old content is cleared, the page is loaded with an empty base URL and scrolled to the top
    // before the view is shown.
    this.getWebView().clearView();
    this.getWebView().loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    this.getWebView().scrollTo(0, 0);
    manager.setView(getPosition());
    
    jumpState.handled = true;
    return true;
  }
  
  public void contextReset(){
    view = null;
    position = null;
  }
  
  /**
   * True only for ids below the vertex count whose enclosing "table" vertex is the INTERACTIONS
   * bookmark; the bookmark itself is rejected.
   */
  boolean  checkLink(int id)
  {
    boolean result = false;
    int interactionsId = this.database.getBookmark("INTERACTIONS");
    if(id == interactionsId) return false;
    if(id < database.getVertexCount()){
  	  CGCursor cursor = new CGCursor(this.database, id);
  	  cursor.goUp("table");
  	  if(cursor.getVertex().id == interactionsId) result = true;
    }
    	
    return result;
  }
  
  private InteractionsHtmlModel getModel(){
    if(model==null) 
      model = new InteractionsHtmlModel(database);
    return model;
  }
  
  private InteractionsInfoModel getInfoModel(){
	    if(infoModel==null) 
	      infoModel = new InteractionsInfoModel(database);
	    return infoModel;
	  }

  /**
   * The first two "drug" children hold vertex ids of the drugs; names are ordered so the searched
   * drug comes first. With children A and B and drug equal to B's id, the title is "B vs. A";
   * without drug children it is " vs. ".
   */
  String getInfoTitle(int id)
  {
 	 CGCursor cursor = new CGCursor(database, id);
 	 String drug1 = "";
 	 String drug2 = "";
 	 if(cursor.goToFirstChild("drug"))
 	 {
 		 CGCursor drug1_cursor = new CGCursor(database, cursor.getVertex().value);
 		 cursor.goNext("drug");
 		 CGCursor drug2_cursor = new CGCursor(database, cursor.getVertex().value);
 		 if(drug1_cursor.getVertex().id == drug)
 		 {
 			 drug1 = drug1_cursor.getVertex().toString();
 			 drug2 = drug2_cursor.getVertex().toString();
 		 }else
 		 {
 			 drug2 = drug1_cursor.getVertex().toString();
 			 drug1 = drug2_cursor.getVertex().toString();
 		 }
 	 }
 	 return drug1 + " vs. " + drug2;
   }
  
  private WebView getWebView(){
    if(view==null){
      view = new WebView(manager.getContext());
      view.requestFocusFromTouch();
      view.setScrollContainer(true);
      view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      view.setFocusableInTouchMode(true);
      view.setWebViewClient(new WebViewClient(){

        // "123#x|y" (a '|' after the '#') gives id 123 and string parameter "x|y"; an all-digit
        // URL is a plain id; anything else is decoded as a Base64 serialized link. Any exception
        // returns false, leaving the URL to the WebView.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          boolean result = false;
          try{
            JumpLink link = new JumpLink(database);
            int posHash = url.indexOf('#');
            int posSeparator = url.indexOf('|');
            if (posHash > 0 && posSeparator > posHash) {
              link.setId(Integer.parseInt((String)url.subSequence(0, posHash)));
              link.append((url.substring(posHash + 1, url.length())));
            } else {
              if(url.matches("\\d+")) //id
              {
              	link.setId(Integer.parseInt(url));
              }else
              link.setSerialized( Base64.decode(url) );
            }
            Manager.getInstance().jump(link);
            result = true;
          }catch(Exception e){
          }
          return result;
        }
        
      });
    }
    return view;
  }
  
  private ViewPosition getPosition(){
    if(position==null)
      position = new ViewPosition(getWebView(), ViewPosition.EXPAND);
    return position;
  }
  
}
