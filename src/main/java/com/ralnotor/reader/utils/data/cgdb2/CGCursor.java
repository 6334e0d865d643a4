package com.ralnotor.reader.utils.data.cgdb2;

import java.util.ArrayList;
import java.util.Vector;

/**
 * See {@link CGVertex} for an explanation of database Vertices.
 * 
 * This cursor is intended to provide speedy traversal over database vertices (considered as a tree). 
 * It can be used two ways: 
 *  - by using functions which search for some vertex relative to the current vertex (e.g., {@link #goToFirstChild}, {@link #goUp});
 *    that means that it is most usefull when using simple traversals, when you know exactly where to go
 *  - by reading some vertices to the vector or to the array list (via {@link #getSuccessors(Vector, int)}, 
 *    {@link #getVertices(Vector, String, int)}) and analyzing them after reading
 *    (using {@link CGVertex#getVertexType()}, {@link CGVertex#toString()}, etc.)
 */
public class CGCursor {

	/** Current position in database */
	private CGVertex vertex;
	/** Temporal tree vertex used for faster searching (it has to be an internal variable) */
	private CGVertex tmp;
	/** pointer to the database that is traversed */
	private CGDB database;

	/**
	 * Returns a current vertex, over which cursor is <i>hovering</i>
	 * @return current vertex
	 */
	public CGVertex getVertex() {
		return vertex;
	}

	/**
	 * Returns a number of siblings after the current vertex
	 * @return number of vertices at the same level (have the same parent) after the current one
	 */
	public int getSiblingsLeft() {
		return vertex.successors_left;
	}

	/**
	 * Create a copy of another Cursor
	 * @param cursor
	 */
	public CGCursor(CGCursor cursor){
		// Re-reads the vertex by id, so the copy gets its own vertex and scratch objects, and
		// moving one cursor never changes the other.
		this(cursor.database, cursor.getVertex().id);
	}

	/**
	 * Creates a cursor over a database, and places it at the beginning of the database
	 * @param database
	 */
	public CGCursor(CGDB database){
		// Id 0 is the root; the upward and backward moves stop at id 0.
		this(database, 0);
	}

	/**
	 * Creates a cursor over a database, and places it over a vertex with a given ID
	 * @param database
	 * @param id ID of a vertex, which the cursor will be hovering over
	 */
	public CGCursor(CGDB database, int id){
		this.database = database;
		this.vertex = new CGVertex();
		this.database.getVertex(vertex, id);
		// tmp is only a scratch buffer for getVertex. Whenever it becomes the current vertex, a
		// fresh tmp is made, so the two fields never share one object.
		this.tmp = new CGVertex();
	}

	/**
	 * Retrieves a cursor's database
	 */
	public CGDB getDatabase() {
		return database;
	}

	/**
	 * Retrieves the parent of the current vertex.
	 * @return <code>true</code> if cursor went up the tree
	 */
	public boolean goUp(){
		boolean retVal = false;
		if (vertex.id>0){
			// Loads the parent into the same CGVertex object, so a vertex obtained earlier from
			// getVertex changes along with the cursor.
			this.database.getVertex(vertex, vertex.parent_id);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Travels up the tree (using parent vertices) until he finds a vertex of a given type.
	 * The upward traversal ends at the first parent, when found, so it will not look farther
	 * @param vertex_type type of vertex to look for. See {@link CGVertex#getVertexType()} for valid types.
	 * @return <code>true</code> if cursor found an element of a given type
	 */
	public boolean goUp(long vertex_type){
		boolean retVal = false;
		// Walks on a fresh copy so the cursor stays put when no ancestor matches. The current
		// vertex itself is never tested; the root is tested last.
		this.tmp = new CGVertex(this.database, this.vertex.id);
		while(tmp.id>0) {
			this.database.getVertex(tmp, tmp.parent_id);
			if(this.tmp.vertex_type == vertex_type) {
				this.vertex = tmp;
				this.tmp = new CGVertex();
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Travels up the tree until it finds a vertex of a type with the given name.
	 * @param vertex_type name of the vertex type to look for
	 * @return <code>true</code> if cursor found an element of a given type
	 */
	public boolean goUp(String vertex_type){
		return goUp(database.getVertexTypeNum(vertex_type));
	}

	/**
	 * Moves cursor to the previous vertex - only when it still has the same parent. That means they are in one branch, so they exists on the same level
	 * @return <code>true</code> if cursor went backward to the previous element on the same level.
	 */
	public boolean goPrev(){
		boolean retVal = false;
		if (vertex.id>0){
			// Vertices are ordered by parent_id (see goToFirstChild), so the previous sibling can
			// only be id-1; a different parent there means this is the first child.
			this.database.getVertex(tmp, vertex.id-1);
			if (tmp.parent_id==vertex.parent_id) {
				this.vertex = tmp;
				this.tmp = new CGVertex();
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Moves back the tree, to previous vertices, on the same level (same parent). It looks for the first {@link CGVertex} of the given type.
	 * 
	 * @param vertex_type type of vertex to look for. See {@link CGVertex#getVertexType()} for valid types.
	 * @return <code>true</code> if cursor went backward in search to the first element of the given type.
	 */
	public boolean goPrev(int vertex_type){
		boolean retVal = false;
		if (vertex.id>0){
			database.getVertex(tmp, vertex.id-1);
			// The scan gives up at the first sibling whose type is below the target, so sibling
			// types are taken to ascend with id. Vertex 0 is never matched.
			while( tmp.vertex_type >= vertex_type &&
					tmp.parent_id == vertex.parent_id &&
					tmp.id > 0){
				if (tmp.vertex_type == vertex_type){
					vertex = tmp;
					tmp = new CGVertex();
					return true;
				} 
				else {
					database.getVertex(tmp, tmp.id - 1);
				}
			}
		}
		return retVal;
	}

	/**
	 * Moves back to the first previous vertex on the same level of a type with the given name.
	 * @param vertex_type name of the vertex type to look for
	 * @return <code>true</code> if cursor went backward in search to the first element of the given type.
	 */
	public boolean goPrev(String vertex_type){
		return goPrev(database.getVertexTypeNum(vertex_type));
	}

	/**
	 * Moves cursor to the next vertex - only when it still has the same parent. That means they are in one branch, so they exists on the same level
	 * @return <code>true</code> if cursor went forward to the next element on the same level
	 */
	public boolean goNext(){
		boolean retVal = false;
		if (vertex.id<database.getVertexCount()-1){
			database.getVertex(tmp, vertex.id+1);
			if (tmp.parent_id==vertex.parent_id) {
				this.vertex = tmp;
				this.tmp = new CGVertex();
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Moves forward the tree, to next vertices, on the same level (same parent). It looks for the first {@link CGVertex} of the given type.
	 * 
	 * @param vertex_type type of vertex to look for. See {@link CGVertex#getVertexType()} for valid types.
	 * @return <code>true</code> if cursor went forward in search to the first element of the given type.
	 */
	public boolean goNext(long vertex_type){
		boolean retVal = false;
		int vertexCount = database.getVertexCount();
		if (vertex.id < vertexCount-1){
			database.getVertex(tmp, vertex.id+1);
			// Mirror of goPrev(int): the scan gives up at the first sibling whose type is above
			// the target.
			while(tmp.vertex_type <= vertex_type &&
					tmp.parent_id == vertex.parent_id &&
					tmp.id < vertexCount) {
				if (tmp.vertex_type == vertex_type) {
					this.vertex = tmp;
					this.tmp = new CGVertex();
					return true;
				} 
				// The last vertex has no next one.
				if (tmp.id == vertexCount - 1) {
					break;
				}
				database.getVertex(tmp, tmp.id + 1);
			}
		}
		return retVal;
	}

	/**
	 * Moves forward to the first next vertex on the same level of a type with the given name.
	 * @param vertex_type name of the vertex type to look for
	 * @return <code>true</code> if cursor went forward in search to the first element of the given type.
	 */
	public boolean goNext(String vertex_type){
		return goNext(database.getVertexTypeNum(vertex_type));
	}

	/**
	 * Moves cursor to the N'th next vertex - only when it still has the same parent.
	 * That means they are in one branch, so they exists on the same level
	 * @return <code>true</code> if cursor went forward to the N'th next element on the same level
	 */
	public boolean goForward(int n){
		boolean retVal = false;

		// Jumps by id, e.g. from id 40 with n=2 to id 42. As siblings are contiguous, a shared
		// parent at the target means every id between is a sibling too. The target must also have
		// the current vertex's type.
		int new_id = this.vertex.id + n;
		if (new_id < database.getVertexCount()) {
			this.database.getVertex(tmp, new_id);
			if (tmp.parent_id==vertex.parent_id) {
				if (tmp.vertex_type==vertex.vertex_type) {
					this.vertex = tmp;
					this.tmp = new CGVertex();
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Moves cursor to the direct first child of a current vertex - one level down. It is assumed that there is only
	 * one child of one type. If there are more elements of the same time, only the first one will be retrieved.
	 * @return <code>true</code> if cursor went forward to the first child element
	 */
	public boolean goToFirstChild(){
		boolean retVal = false;

		// Vertices are sorted by parent_id, so this binary search looks for the lowest id after
		// the current one whose parent_id is not below the current id. Example: for vertex 5 with
		// children at ids 12 to 15, the probes close in on id 12.
		int first = vertex.id + 1;
		int last = this.database.getVertexCount() - 1;
		int mid = 0;

		while( first <= last ) {
			mid = ( first + last ) / 2; 
			database.getVertex(tmp, mid);
			if (tmp.parent_id < this.vertex.id) {
				first = mid + 1;
			} else if (mid > 0) {
				last = mid - 1;
			} else {
				break;
			}
		}

		//		 The search may stop one vertex before the first child,
		//		 so the next vertex is checked as well.
		boolean juz_jest=false;

		database.getVertex(tmp, mid);
		if (tmp.parent_id != vertex.id) {
			if (mid<database.getVertexCount()-1) {
				mid+=1;
				database.getVertex(tmp, mid);
				if (tmp.parent_id==vertex.id) juz_jest=true;
			}
		} else juz_jest=true;

		// With no child found, the cursor stays where it was and tmp keeps the last probed vertex.
		if (juz_jest) {
			vertex = tmp;
			tmp = new CGVertex();
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Moves cursor to the direct first child of a current vertex - one level down. It is assumed that there is only
	 * one child of one type. If there are more elements of the same time, only the first one will be retrieved.
	 * 
	 * @param vertex_type type of vertex to look for. See {@link CGVertex#getVertexType()} for valid types.
	 * @return <code>true</code> if cursor found an element of a given type
	 */
	public boolean goToFirstChild(int vertex_type){
		int tmp = database.getFirstChildId(vertex.id, vertex_type);
		boolean retVal = false;
		// Only a positive id counts as found.
		if (tmp>0) {
			// Overwrites the current vertex object in place, like goUp().
			database.getVertex(vertex, tmp);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Moves cursor to the first child of a type with the given name.
	 * @param vertex_type name of the vertex type to look for
	 * @return <code>true</code> if cursor found an element of a given type
	 */
	public boolean goToFirstChild(String vertex_type){
		return goToFirstChild(database.getVertexTypeNum(vertex_type));
	}

	/**
	 * Moves cursor to the direct N'th child of a current vertex - one level down. It is assumed that there is only
	 * one child of one type. If there are more elements of the same time, only the one will be retrieved.
	 * 
	 * @param vertex_type type of vertex to look for. See {@link CGVertex#getVertexType()} for valid types.
	 * @return <code>true</code> if cursor found an element of a given type
	 */
	public boolean goToNthChild(int n, int vertex_type){
		boolean retVal = false;
		this.database.getVertex(tmp, vertex.id);
		// keep the starting vertex apart, as goForward reuses tmp
		CGVertex start = tmp;
		tmp = new CGVertex();
		// n counts from that first child, so n=0 is the first child itself and n=2 lands on its
		// id+2; goForward also demands the same type.
		if (goToFirstChild(vertex_type)==true) {
			if (goForward(n)==true) {
				retVal = true;
			} else {
				// Restores the saved copy, so after a failed move the cursor holds a different
				// CGVertex instance with the same id.
				vertex = start;
			}
		} else {
			vertex = start;
		}
		tmp = new CGVertex();
		return retVal;
	}

	/**
	 * Moves cursor to the N'th child of a type with the given name.
	 * @param vertex_type name of the vertex type to look for
	 * @return <code>true</code> if cursor found an element of a given type
	 */
	public boolean goToNthChild(int n, String vertex_type){
		return goToNthChild(n, database.getVertexTypeNum(vertex_type));
	}

	/**
	 * Returns vertices of the given type as a list of references 
	 * 
	 * @param vertices list of vertices to output
	 * @param vertex_type type of vertices to look for. See {@link CGVertex#getVertexType()} for valid types.
	 */
	public void getVertices(Vector<CGVertex> vertices, String vertex_type){
		// Integer.MAX_VALUE serves as no limit.
		getVertices(vertices, vertex_type, Integer.MAX_VALUE);
	}

	/**
	 * Returns a specified number of vertices of the given type as a list of references 
	 * 
	 * @param vertices list of vertices to output
	 * @param vertex_type type of vertices to look for. See {@link CGVertex#getVertexType()} for valid types.
	 * @param count maximum number of vertices to retrieve
	 */
	public void getVertices(Vector<CGVertex> vertices, String vertex_type, int count){
		database.getVertices(vertex.id, vertices, vertex_type, count);
	}

	/**
	 * Returns vertices of the given type as a list of references 
	 * 
	 * @param vertices list of vertices to output
	 * @param vertex_type type of vertices to look for. See {@link CGVertex#getVertexType()} for valid types.
	 */
	public void getVertices(ArrayList<CGVertex> vertices, String vertex_type){
		getVertices(vertices, vertex_type, Integer.MAX_VALUE);
	}


	public void getVertices(ArrayList<CGVertex> vertices, String vertex_type, int count){
		database.getVertices(vertex.id, vertices, vertex_type, count);
	}

	public void getSuccessors(Vector<CGVertex> successors){
		getSuccessors(successors, Integer.MAX_VALUE);
	}

	/**
	 * Collects the successor vertices starting from current position. 
	 * @param successors
	 * @param count
	 */
	public void getSuccessors(Vector<CGVertex> successors, int count){
		database.getSuccessors(vertex.id, successors, count);
	}
}
