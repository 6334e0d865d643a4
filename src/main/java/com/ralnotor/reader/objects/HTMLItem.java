/*
 * Builds and caches an HTML fragment for one database vertex. The constructor gathers the vertex's
 * "field" children, climbs to its table, records whether the table type is "extended html" and
 * gathers the table's "field name" children. getHTML then picks one rendering: a linked menu of
 * child hierarchy items when the view mode is "html list", a linked index when the table type is
 * "index", and labelled field divs otherwise. The result is kept in htmlBuffer, so later calls
 * return the same text.
 */
package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.Base64;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Vector;

public class HTMLItem {
	
	private int id;
	private CGDB database;
	private Vector<CGVertex> field;
	/**
	 * In the plain layout, entry i here labels entry i of field.
	 */
	private Vector<CGVertex> fieldName;
	
	protected StringBuilder htmlBuffer;
	/**
	 * This stays 0 unless the table type is "extended html".
	 */
	private int hierarchyType;
	public static final int EXTENDED_HTML = 1;
	
	public HTMLItem(CGDB db, int id){
		this.database = db;
		this.id = id;
		
		CGCursor cur = new CGCursor(database, id);
		// get fields
		
		field = new Vector<CGVertex>();
		cur.getVertices(field, "field");
		
		// get field name
		
		while(cur.goUp("hierarchy item")){					
		}
		
		cur.goUp("table");
					
		fieldName = new Vector<CGVertex>();	
		
		if(cur.goToFirstChild("table type"))
		{
			if(cur.getVertex().toString().equals("extended html")){
				this.hierarchyType = EXTENDED_HTML;
			}
			
			// Goes back to the table so the "field name" children below are read from it.
			cur.goUp();
		}		
		
		cur.getVertices(fieldName, "field name");
	}
	
	public String getHTML(){
		
		// The HTML is built only on the first call.
		if(this.htmlBuffer == null)
		{
			htmlBuffer = new StringBuilder();
			CGCursor cursor = new CGCursor(database, id);
			boolean isIndex = false;
			CGCursor cur = new CGCursor(database, id);
			// Because of short-circuit evaluation, the view mode text is read only when such a
			// child exists.
			if(cursor.goToFirstChild("view mode") && cursor.getVertex().toString().equals("html list")) {
				htmlBuffer.append(getHTMLInfoHierarchyItem());
			}
			else{
				
				cur.goUp("table");
				
				if(cur.goToFirstChild("table type")) {
					isIndex = cur.getVertex().toString().equals("index");
				}
				
				if(!isIndex){
					htmlBuffer.append(getHTMLInfoFromField());
				}
				else{
					getIndex(htmlBuffer);
				}
			}
		}
		return htmlBuffer.toString();
	}
	
	private String getHTMLInfoFromField() {
		StringBuffer html = new StringBuffer();
		CGCursor cursor;
		String fContent, fName;
		CGVertex vertex;
		
		// Here each field's own text is its name, and its content is its "html" child. Fields
		// without an "html" child are skipped.
		if(hierarchyType == EXTENDED_HTML){
			
			for(int i = 0; i < field.size(); i++){
				vertex = field.elementAt(i);
				fName = vertex.toString();
				fContent = null;
				
				cursor = new CGCursor(database, vertex.id);
								
				if (cursor.goToFirstChild("html")){
					fContent = cursor.getVertex().toString();
				}
				
				if (fContent != null){
					html.append("<div class='" + this.cssFormat("field", fName) + "'>");
					if (fName != null){
						html.append("<div class='" + this.cssFormat("field_head", fName) +"'>" + fName + "</div>");
					}
					html.append("<div class='" + this.cssFormat("field_content", fName) + "'>" + fContent + "</div></div>");
				}
			}
		} else {
		
			// The field names are taken by position, so fieldName must hold at least as many
			// entries as field or elementAt throws.
			int c = field.size();
			
			for (int i=0; i < c; i++)
			{
				fName = fieldName.elementAt(i).toString();
				fContent = field.elementAt(i).toString();
				
				if (fContent != null){
					html.append("<div class='" + this.cssFormat("field", fName) + "'>");
					html.append("<div class='" + this.cssFormat("field_head", fName) + "'>" + 
							( fName == null ? "" : fName) + "</div>");
					html.append("<div class='" + this.cssFormat("field_content", fName) + "'>" + fContent + "</div>");
					html.append("</div><br>");
				}
			}
		}
		
		return html.toString();
	}

	protected String getHTMLInfoHierarchyItem(){
		StringBuilder html = new StringBuilder();
		
		CGCursor cursor = new CGCursor(database, id);
		
		if (cursor.goToFirstChild("hierarchy item"))
		{
			html.append("<div class='html_view'><menu>");
			
			String firstAttr = " class=\"first\"";
			do
			{
				// The href defaults to the vertex id and is replaced by the Base64 of its
				// serialized link when a "link" child exists.
				String serialized = Integer.toString(cursor.getVertex().id);
				String lnk = "";
				
				if(cursor.goToFirstChild("link")){
					serialized = Base64.encode(cursor.getVertex().getLink().getSerialized());
					cursor.goUp();
				}
				
				String afterLink = cursor.getVertex().toString(); 
				int pos1 = -1, pos2 = -1;
				int position = afterLink.indexOf("<a");
				String pp = "</a>";
				
				// For text with an anchor after some leading text, such as "Intro <a..>x</a>", the
				// leading text becomes the new link "<a href='ID' >Intro </a>" and the anchor is
				// kept after it. When the anchor starts at 0, the anchor goes first and the rest
				// of the text is wrapped.
				if (position > -1 || (pos1 = afterLink.indexOf("<A")) > -1){
					
					// This is the uppercase "<A" case, so the closing tag searched for becomes
					// "</A>".
					if( position <= -1){
						position = pos1;
						pp = "</A>";
					}
					
					if(position > 0){
						lnk = afterLink.substring(0, position);
						lnk = "<a href='" + serialized +"' >" + lnk +"</a>";
						afterLink = afterLink.substring(position, afterLink.length());				
					}
					else{
						pos2 = afterLink.indexOf(pp);
						// The value 4 is the length of the closing tag, so the cut falls just
						// after it.
						lnk = afterLink.substring(0, pos2+4);
						afterLink = afterLink.substring(pos2+4, afterLink.length());
						afterLink = "<a href='" + serialized +"' >" + afterLink +"</a>";	
					}
				}
				else{
					afterLink = "<a href='" + serialized +"' >" + afterLink +"</a>";	
				}
					
				html.append("<li" + firstAttr + ">" + lnk);
				html.append( afterLink);				
				html.append("</li>");
				// Only the first list item gets class "first".
				firstAttr = "";
			}while (cursor.goNext("hierarchy item"));
			
			html.append("</menu></div>");
			
		}
		
		return html.toString();
	}
	
	/**
	 * Writes one linked list item per "hierarchy item" child, using the Base64 link when one
	 * exists and the vertex id otherwise.
	 */
	private void getIndex(StringBuilder sb) {
		CGCursor cursor = new CGCursor(database, id);
		ArrayList<CGVertex> array = new ArrayList<CGVertex>();
		cursor.getVertices(array, "hierarchy item");
		
		sb.append("<div id=\"index\"><menu>");
		
		String firstAttr = " class=\"first\"";
		for(CGVertex vx : array){
			CGCursor tmpCursor = new CGCursor(database, vx.id);
			if(tmpCursor.goToFirstChild("link")){
				sb.append("<li").append(firstAttr).append("><a href=\"").
					append(Base64.encode(tmpCursor.getVertex().getLink().getSerialized())).append("\">").
					append(vx).append("</a></li>");						
			}
			else{
				sb.append("<li" + firstAttr + "><a href=\"" + vx.id + "\">" + vx + "</a></li>");
			}
			
			firstAttr = "";	
		}
		
		sb.append("</menu></div>");
	}
	
	/**
	 * For example, ("field_head", "Part Number") gives "field_head field_head_part_number_class",
	 * and a null name gives "field_head field_head__class".
	 */
	private String cssFormat(String strClass, String fName){
		return strClass + " " + strClass +"_" + (fName == null ? "" : fName.toLowerCase().replace(' ', '_')) + "_class";		
	}
}
