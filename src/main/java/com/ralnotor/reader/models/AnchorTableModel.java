/*
 * Builds a list of headed field entries from a CGDB subtree and renders them as HTML sections with
 * named anchors, along with a list of headings stripped of markup for a picker. setParameters must
 * be called first. It resets all state, walks the fields under the given vertex in one of three
 * layouts, and fills keys, values, anchors and keyShort in step, so one index refers to one entry.
 * getAnchoredHTML and getElementAt then read those lists. getAnchors hides the anchor list when
 * fewer than two non-null headings were found.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.ArrayList;
import java.util.Vector;

public class AnchorTableModel{
	private ArrayList<String> keys = new ArrayList<String>();
	/**
	 * Headings with markup removed. Null entries are kept so that indexes stay aligned with keys
	 * and anchors.
	 */
	private ArrayList<String> keyShort = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();
	private ArrayList<String> fieldNames = new ArrayList<String>();
	private Vector<Anchor> anchors = new Vector<Anchor>();
	/**
	 * Counts non-null headings, not entries. It drives both getSize and skipCombo.
	 */
	private int size = 0;
	
	private boolean skipCombo;
	
	public AnchorTableModel(){

	}

	public void reset(){
		keys.clear();
		keyShort.clear();
		values.clear();
		fieldNames.clear();
		anchors.clear();
		skipCombo = false;
		size = 0;
	}

	public int getSize(){
		return size;
	}

	/**
	 * Returns the position-th non-null entry of keyShort, skipping nulls. For entries null, "A",
	 * "B" and position 1, offset stays -1 at the null, becomes 0 at "A" and 1 at "B", so "B" is
	 * returned. Past the last non-null entry it returns "".
	 */
	public Object getElementAt(int position){
		int offset = -1;
		Object o;
		for (int i = 0; i < keyShort.size(); i++){
			if (keyShort.get(i) != null) offset++;
			if (offset == position){
				o = keyShort.get(i);
				return o; 
			}
		}
		o = "";
		return o;
	}

	/**
	 * Emits one wrapper div per key, holding an anchor named by that entry's Anchor id, a head
	 * showing the raw key with its markup kept, and a content div. A null key or value prints as
	 * empty text. The method relies on anchors and values having an entry at every key index.
	 */
	public String getAnchoredHTML(){
		StringBuffer html = new StringBuffer();
		int size = keys.size();
		int name = 0;
		
		for (int i=0;i<size;i++){
			String key = keys.get(i);
			html.append("<div class='" + cssFormat("field",key) + "'>");
			
			Anchor anchor = anchors.get(i);
			html.append("<a name='"+anchor.id+"'></a>");
			html.append("<div class='"+cssFormat("field_head",key)+"'>" + (key == null ? "" : key) + "</div>");
	
			String value = values.get(i);
			if (key != null)
				name++;
			html.append("<div class='"+cssFormat("field_content",key)+"'>" + (value == null ? "" : value) + "</div>");
			html.append("</div>");
		}
		return html.toString();
	}
	
	public void setParameters(int id, int hierarchyType){
		reset();
		CGDB database = CGDB.getInstance();
		CGCursor cursor = new CGCursor(database, id);
		int nr = 0;
		if(cursor.goToFirstChild("field")){
		    CGVertex vertex;
			// Layout 1: each field vertex's text is the heading and its first child's text is the
			// value. The cursor steps into that child, and goUp("field") brings it back to the
			// field so goNext keeps moving among fields.
			if(hierarchyType == 1){
				do{
					vertex = cursor.getVertex();
					String href = vertex.toString();
					int idHref = vertex.id;
					cursor.goToFirstChild();
					vertex=cursor.getVertex();
					keys.add(href);
					values.add(vertex.toString());
					
					// Strips markup. While the first '>' lies after the first '<', the span
					// between them is cut and the search repeats, so "<b>Name</b>" becomes
					// "Name</b>" and then "Name". If a '>' comes before the first '<', as in
					// "a>b<c>", the loop stops and leaves the text as it is.
					if (href != null){
						for (;;){
							int tagOpen;
							if ((tagOpen = href.indexOf('<')) >=0){
								int tagClose = href.indexOf('>');
								if (tagClose > tagOpen){
									href = href.substring(0,tagOpen) + href.substring(tagClose+1, href.length());
									continue;
								}
							}
							size++;
							break;
						}
					}
					anchors.addElement(new Anchor(idHref, href));
					
					nr++;
					keyShort.add(href);
					cursor.goUp("field");
					}while(cursor.goNext("field"));
			}else if(hierarchyType == 2){
				// Layout 2: values come from the field vertices themselves. Headings come from the
				// referenced vertices of the "field name ref" siblings found after goUp, and the
				// anchor ids are the ids of the ref vertices.
				do{
					String content=cursor.getVertex().toString();
					values.add(content);
					nr++;
					}while(cursor.goNext("field"));
				cursor.goUp();
				if(cursor.goToFirstChild("field name ref")){
					do{
						String href = cursor.getVertex().getReferenced().toString();
						int idHref = cursor.getVertex().id;
						keys.add(href);
						
						// Same markup stripping as in layout 1.
						if (href != null){
							for (;;){
								int tagOpen;
								if ((tagOpen = href.indexOf('<')) >=0){
									int tagClose = href.indexOf('>');
									if (tagClose > tagOpen){
										href = href.substring(0,tagOpen) + href.substring(tagClose+1, href.length());
										continue;
									}
								}
								size++;
								break;
							}
						}
						anchors.addElement(new Anchor(idHref, href));
						
						keyShort.add(href);
					}while(cursor.goNext("field name ref"));
				}
			} else if(hierarchyType == 3){
				// Layout 3: headings come from the "field name" children of the enclosing table,
				// and values come from the fields under id, paired by position.
				CGCursor fieldName = new CGCursor(database, id);
				CGCursor field = new CGCursor(database, id);
				fieldName.goUp("table");
				fieldName.goToFirstChild("field name");
				field.goToFirstChild("field");
				// The loop ends when either list runs out. Because && short-circuits, fieldName
				// advances only when field did.
				do{
					String href = fieldName.getVertex().toString();
					vertex = field.getVertex();
					String value = vertex.toString();
					// A null or empty value drops both the heading and the value at that position.
					// Here size counts the heading before its markup is stripped.
					if (value != null && value.length() != 0){
						int idHref = vertex.id;
						keys.add(href);
						values.add(value);

						if (href != null){
							size++;
							for (;;){
								int tagOpen;
								if ((tagOpen = href.indexOf('<')) >=0){
									int tagClose = href.indexOf('>');
									if (tagClose > tagOpen){
										href = href.substring(0,tagOpen) + href.substring(tagClose+1, href.length());
										continue;
									}
								}
								break;
							}
						}
						anchors.addElement(new Anchor(idHref, href));
						nr++;
						keyShort.add(href);
					}
				}while(field.goNext("field")&&fieldName.goNext("field name"));
			}
		}
		// With fewer than two headings there is nothing to choose between, so getAnchors returns
		// null.
		skipCombo = size < 2;
	}
	
	public class Anchor{
		public int id;
		public String desc;
		public Anchor(int id, String desc){
			this.id = id;
			this.desc = desc;
		}
		
	}

	public Vector<Anchor> getAnchors() {
		return skipCombo ? null : anchors;
	}
	
	public boolean isSkipCombo() {
		return skipCombo;
	}
	
	/**
	 * For example, cssFormat("field", "First Name") gives "field field_first_name_class", and a
	 * null name gives "field field__class".
	 */
	private String cssFormat(String className, String fieldName){
		return className + " " + className + "_" + (fieldName == null ? "" : fieldName.toLowerCase().replace(' ', '_')) + "_class";
	}
}
