/*
 * Reads a comparison table from CGDB into two title axes and a grid of cells, then renders either
 * the whole grid or one group of it as an HTML table. The constructor fills everything at once.
 * Under the parent vertex, the first hierarchy item (after skipping one titled "compare all")
 * gives the horizontal titles and the body columns, and the next one gives the vertical titles.
 * For both axes, the shared groupOffset and groupSize maps record, per parent vertex id, where
 * that group of titles starts and how many titles it has. Colours alternate from group to group,
 * and toHTML picks orientation and range from these maps.
 */
package com.ralnotor.reader.models;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.util.Hashtable;
import java.util.Vector;

public class CRTModel {
	
	/**
	 * Orientation values, compared against successors_left of the outermost hierarchy item.
	 */
	public static int  VERTICAL = 0;
	public static int  HORIZONTAL = 1;

    private String color;
    private String color1 = "#40A0FF";
    private String color2 = "#FFB050";
    private int deep;
    private CGDB database; // Database reference; 
    private int parentID;
    /**
     * One Vector of field vertices per horizontal title, in vectorTitleH order. toHTML uses the
     * inner index as the vertical title position.
     */
    private Vector<CGVertex>[] vectorBody; 
    private Vector<CGVertex> vectorTitleH;
    private Vector<String> colorTitleH;
    private Vector<CGVertex> vectorTitleV;
    private Vector<String> colorTitleV;
    private String tableName;
    private Hashtable<Integer, Integer> groupSize; // hashID(VertexId) => size of group
    private Hashtable<Integer, Integer> groupOffset; // hashID(VertexId) => offset of group
    
    public CRTModel(CGDB db, CGVertex vertex){
    	database = db;
    	parentID = vertex.id;
		vectorTitleH = new Vector<CGVertex>();
		colorTitleH = new Vector<String>();
		vectorTitleV = new Vector<CGVertex>();
		colorTitleV = new Vector<String>();
		
	    CGCursor cursor = new CGCursor(database, parentID);
	    cursor.goUp("table");
	    CGVertex tableVertex = cursor.getVertex();
	    tableName = tableVertex.toString();

		groupSize = new Hashtable<Integer, Integer>();
		groupOffset = new Hashtable<Integer, Integer>();

	    fillTable2D();
    }

    /**
     * Precondition: parentId must be a group parent recorded while filling. Otherwise get returns
     * null and unboxing throws NullPointerException.
     */
    public int getGroupSize(int parentId) {
    	return groupSize.get(parentId);
    }

    public int getGroupOffset(int parentId) {
    	return groupOffset.get(parentId);
    }
    
    
    private void fillTable2D(){
	    
	    CGCursor cursor = new CGCursor(database, parentID);
	    
	    cursor.goToFirstChild("hierarchy item");
	    // A leading "compare all" item is not an axis, so the cursor steps over it.
	    if(cursor.getVertex().toString().equalsIgnoreCase("compare all")){
		    cursor.goNext("hierarchy item");
	    }

		// Steps into the axis' first child. If that child has hierarchy items of its own, the
		// horizontal axis is two levels deep (deep is 3) and each child is a group. Otherwise the
		// whole axis forms one group.
		cursor.goToFirstChild("hierarchy item");
	    if(cursor.goToFirstChild("hierarchy item")){
	    	deep = 3;
	    }

	    // color starts as null, so two switches leave it at color1 for the first horizontal group.
	    changeColor();
	    changeColor();
	    fillVectorTitleH(cursor);
	    // One body slot per horizontal title. fillVectorBody fills these slots in order.
	    vectorBody = new Vector[vectorTitleH.size()];
	    while(cursor.goUp("hierarchy item"));
		
		cursor.goToFirstChild("hierarchy item");    	
		fillVectorBody(cursor);

		while(cursor.goUp("hierarchy item"));

		// After climbing back up, the next hierarchy item is the vertical axis. One more switch
		// starts it on the other colour.
		cursor.goNext("hierarchy item");
	    changeColor();
		fillVectorTitleV(cursor);
    }
    
    private void fillVectorTitleH(CGCursor cursor){
		// In the two-level case the cursor rises to group level, and each sibling reached by the
		// untyped goNext is recorded as a group at the current end of vectorTitleH.
		if(deep == 3){
			cursor.goUp("hierarchy item");
			do{
				Vector<CGVertex> vector = new Vector<CGVertex>();
				cursor.getVertices(vector, "hierarchy item");
				int size = vector.size();
				groupSize.put(cursor.getVertex().id, size);
				groupOffset.put(cursor.getVertex().id, vectorTitleH.size());
				for(int i = 0; i < size; i++){
					vectorTitleH.addElement(vector.elementAt(i));
					colorTitleH.addElement(color);
				}
				changeColor();
			}while(cursor.goNext());
			cursor.goToFirstChild("hierarchy item");
		}else{
			Vector<CGVertex> vector = new Vector<CGVertex>();
			cursor.goUp("hierarchy item");
			cursor.getVertices(vector, "hierarchy item");
			int size = vector.size();
			groupOffset.put(cursor.getVertex().id, vectorTitleH.size());
			groupSize.put(cursor.getVertex().id, size);
	    	for(int i = 0; i < size; i++){
	    		vectorTitleH.addElement(vector.elementAt(i));
	    		colorTitleH.addElement(color);
		    }
	    	cursor.goToFirstChild("hierarchy item");
		}
    }

    
    /**
     * Walks the vertical axis recursively. A leaf stands for its whole sibling group: the cursor
     * moves up to the parent, takes all the parent's hierarchy-item children at once, and the loop
     * then continues among the parent's siblings. Trace: for children A with a1 and a2, then B
     * with b1, reaching a1 records group A at offset 0 with size 2, and then B records b1 at
     * offset 2.
     */
    private void fillVectorTitleV(CGCursor cursor){
      	do{
      		if(cursor.goToFirstChild("hierarchy item")){
      			fillVectorTitleV(cursor);
      			cursor.goUp();
      		}else{
    			cursor.goUp();
      			Vector<CGVertex> vector = new Vector<CGVertex>();
      			cursor.getVertices(vector, "hierarchy item");
    			int size = vector.size();
    			groupOffset.put(cursor.getVertex().id, vectorTitleV.size());
    			groupSize.put(cursor.getVertex().id, size);
    	    	for(int i = 0; i < size; i++){
    	    		vectorTitleV.addElement(vector.elementAt(i));
    	    		colorTitleV.addElement(color);
    		    }
    	    	changeColor();
      		}
      		
      	}while(cursor.goNext("hierarchy item"));
    }
    
    /**
     * For each sibling at the cursor's level, every child hierarchy item that has a field child
     * takes the next body slot and receives all of its "field" vertices. Items without fields take
     * no slot.
     */
    private void fillVectorBody(CGCursor cursor){
    	int count = -1;
    	do{
			cursor.goToFirstChild("hierarchy item");
	    	do{
		    	if(cursor.goToFirstChild("field")){
		    		count++;
		    		vectorBody[count] = new Vector<CGVertex>();
		    		cursor.goUp();
		    		cursor.getVertices(vectorBody[count], "field");
		    	}
	    	}while(cursor.goNext("hierarchy item"));
			cursor.goUp();
    	}while(cursor.goNext("hierarchy item"));
    }
    
    /**
     * Compares references, which works because color is only ever assigned color1 or color2.
     */
    private void changeColor(){
	    if(color == null || color == color1){
	    	color = color2;
	    }else{
	    	color = color1;
	    }
    }
    
    
    
    public String getTitleH(int id){
    	return vectorTitleH.elementAt(id).toString();
    }

    public String getTitleV(int id){
    	return vectorTitleV.elementAt(id).toString();
    }

    public int getParentId(){
    	return parentID;	
    }

    public int getVectorTitleHParentId(int id){
    	return vectorTitleH.elementAt(id).parent_id;
    }

    public int getVectorTitleVParentId(int id){
    	return vectorTitleV.elementAt(id).parent_id;
    }
    
    public int getTitleHSize(){
    	return vectorTitleH.size();
    }
    
    public int getTitleVSize(){
    	return vectorTitleV.size();	
    }
    
    /**
     * Climbs to the outermost hierarchy item and returns its successors_left, which toHTML reads
     * as HORIZONTAL or VERTICAL.
     */
    public int position(int id){
    	CGCursor cursor = new CGCursor(database, id);

	    while(cursor.goUp("hierarchy item"));
	    CGVertex vertex=cursor.getVertex(); 
	    return vertex.successors_left;
    }
    
    /**
     * Returns "" when column i has no entry at j or the vertex text is null.
     */
    private String getElementBody(int i, int j){
    	
    	if(vectorBody[i].size() <= j){
    		return "";
    	}else{
    		String retVal = vectorBody[i].elementAt(j).toString(); 
    		return retVal == null ? "" : retVal;
    	}
    }
    
    public int getParentH(int id){
    	return vectorBody[0].elementAt(id).parent_id;
    } 
    
    public int getParentV(int id){
    	return vectorBody[id].elementAt(0).parent_id;
    }
    
    public String getColorH(int id){
    	return colorTitleH.elementAt(id);
    }
    
    public String getColorV(int id){
    	return colorTitleV.elementAt(id);
    }
    
    public String getTableName(){
    	return tableName;
    }

    public String toHTML(int id){
    	CGCursor cursor = new CGCursor(database, id);
	    while(cursor.goUp("hierarchy item"));
	    int type = cursor.getVertex().successors_left;
	    // For the parent itself this sets HORIZONTAL first, but compareAll also holds in that
	    // case, so the type ends as VERTICAL.
	    if (id == parentID) type = HORIZONTAL;
	    
	    cursor = new CGCursor(database, id);
	    // A "compare all" item, a table vertex or the parent itself shows every title from offset
	    // 0. Any other id must be a recorded group parent.
	    boolean compareAll = cursor.getVertex().toString().equalsIgnoreCase("compare all") || cursor.getVertex().getVertexType().equalsIgnoreCase("table") || id == parentID;
	    if (compareAll) type = VERTICAL;
	    
    	int xSize = 0;
    	int ySize = 0;
    	// One group's titles and cells start at the group's offset.
    	int offset = compareAll ? 0 : getGroupOffset(id);
    	
    	if (type == HORIZONTAL){
    		xSize = compareAll ? getTitleHSize() : getGroupSize(id);
    		ySize = getTitleVSize();
    	}else if (type == VERTICAL){
    		ySize = getTitleHSize();
    		xSize = compareAll ? getTitleVSize() : getGroupSize(id);
    	}
    	
    	StringBuilder builder = new StringBuilder("<html><body><table border=\"1\"><tr><td></td>");
    	
    	// When pos is true (VERTICAL), the columns are vertical titles from the offset, the rows
    	// are all horizontal titles, and the cell is (i, j+offset). When pos is false, the columns
    	// are the group's horizontal titles and the cell is (j+offset, i). Example: a VERTICAL
    	// group at offset 2 with size 2 reads cells (0,2) and (0,3) in row 0.
    	boolean pos = (type == HORIZONTAL ? false : true);
    	int i;
	    for (i=0;i<xSize;i++){
	    	if (pos){
		    	builder.append("<td bgcolor=\"" + getColorV(i + offset) + "\">");
		    	builder.append(getTitleV(i + offset));
	    	}else{
		    	builder.append("<td bgcolor=\"" + getColorH(i + offset) + "\">");
		    	builder.append(getTitleH(i + offset));
	    	}
	    	builder.append("</td>");
	    }
	    builder.append("</tr>");
	    int j;
	    // The header row is built outside the try. An exception in the body rows is logged, and
	    // the page is still closed after the rows written so far.
	    try{
	    	RALNOTORLogger.i("CRT iteration", "ySize=" + ySize+"\t"+xSize+"\t"+pos);
	    	RALNOTORLogger.i("CRT iteration", colorTitleH.size() + "\t" + colorTitleV.size());
	    
	    	
	    for (i=0;i<ySize;i++){
	    	builder.append("<tr>");
	    	
	    	if (pos){
		    	builder.append("<td bgcolor=\"" + getColorH(i) + "\">");
		    	builder.append(getTitleH(i));
	    	}else{
		    	builder.append("<td bgcolor=\"" + getColorV(i) + "\">");
		    	builder.append(getTitleV(i));
	    	}
	    	builder.append("</td>");
	    	
	    	for (j=0;j<xSize;j++){
		    	int posX = pos ? i : j + offset;
		    	int posY = pos ? j + offset : i;
	    		builder.append("<td>" + getElementBody(posX, posY) + "</td>");
	    	}
	    	builder.append("</tr>");
	    }
	    }catch (Exception e){
	    	RALNOTORLogger.e("CRT", e.toString(), e);
	    }
	    builder.append("</table></body></html>");
	    return builder.toString();
    }

}
