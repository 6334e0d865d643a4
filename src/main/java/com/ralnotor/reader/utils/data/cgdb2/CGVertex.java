package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.mediators.HTMLMediator;
import com.ralnotor.reader.objects.JumpLink;

import java.lang.ref.WeakReference;

/**
 * There are only basic properties here. Relations are described in the database using Vertices(V) and Elements(E).
 * Vertices has the following properties:
 *  - ID
 *  - parent Vertex ID (it is crucial for determining relations between vertices)
 *  - vertex type
 *  - value type (string, reference, none, ...)
 *  - value
 *   
 *  The database can be considered as hierarchical structure with a root vertex and many children.
 *  A vertex without a value has the value type 'none'.
 */
public class CGVertex {

	/** ID of parent of the vertex. For example, a paragraph may have a content as a parent, 
	 * which may have a chapter as a parent. */
	public int parent_id;
	/** Type of this vertex's value type (string, integer, reference to other vertex, ...) **/
	public int value_type;

	/** Identifier of this vertex in its group */
	public int unique_id;
	/** Identifier in vertices array */
	public int id;
	/** Number of siblings after this vertex */
	public int successors_left;
	/** Value of this vertex (for strings it is an identifier in strings array) */
	public int value;

	/** Vertex type of this vertex. */
	public int vertex_type;
	public int ixuid;

	/** Reference to a temporary string value. It is used when vertex holds a string value and we check this vertex type
	 * (e.g., it is a link or a text)
	 */
	protected WeakReference<String> stringValue;

	/** Database that holds the vertex */
	protected CGDB database;

	/**
	 * Returns a read-able vertex type name.
	 * @return vertex type name
	 */
	public String getVertexType() {
		return database.getVertexType(this.vertex_type);
	}

	/**
	 * Returns the name of the type of this vertex's value.
	 * @return value type of vertex
	 */
	public String getValueType() {
		return database.getValueType(this.value_type);
	}

	/**
	 * Creates an empty vertex
	 */
	public CGVertex() {
	};

	/**
	 * Creates a vertex borned from a given database and vertex id
	 * @param database
	 * @param id
	 */
	public CGVertex(CGDB database, int id) {
		this.database = database;
		this.database.getVertex(this, id);
	};

	/**
	 * Gets a string representation of a vertex. If the vertex is a string vertex, it returns the vertex's value via {@link CGDB#getString(int)}.
	 * Otherwise, literal description is returned
	 */
	@Override
	public String toString() {
		String retVal = null;

		// The cached string is only weakly held, so it may be collected and is then fetched from
		// the database again.
		if (this.stringValue != null) retVal = this.stringValue.get(); 

		if (retVal == null){
			// Value types are matched by name. "none" gives an empty string and is not cached; any
			// type other than "string" gives a placeholder with the id.
			String valueType = this.database.getValueType(this.value_type);
			if (valueType.equals("string")) {
				retVal = this.database.getString(value);
				this.stringValue = new WeakReference<String>(retVal);
			}else if (valueType.equals("none"))
				retVal="";
			else
				retVal= "Vertex(ID: "+this.id+")";
		}

		return retVal;
	}

	/**
	 * Compares one vertex to another. Two vertices are equal when they have the same ID.
	 * 
	 * @param obj vertex to compare with
	 */
	@Override
	public boolean equals(Object obj) {

		boolean retVal = false;
		// Equality looks at id only, not at the database or any other field.
		if (super.equals(obj)) {
			retVal = true;
		} else if (obj instanceof CGVertex) {
			CGVertex _tmp = (CGVertex) obj;
			if (_tmp.id == id)
				retVal = true;
		}
		return retVal;
	}

	/**
	 * Returns vertex pointing by the current vertex
	 */
	public CGVertex getReferenced() {
		// For reference vertices value holds the target id; each call builds a new vertex.
		return new CGVertex(this.database, this.value);
	}

	public JumpLink getLink(){
		JumpLink retVal=null;
		// Only "link" vertices yield a link: a reference becomes a JumpLink to the target id, a
		// string value is parsed as a link, and any other value type gives null.
		if (getVertexType().equals("link")) {
			if (getValueType().equals("reference")) {
				retVal = new JumpLink(this.database);
				retVal.setId(getReferenced().id);
			} else if (getValueType().equals("string")) {
				String value = toString();
				retVal = HTMLMediator.HTMLController.getLink(value);
			}
		} 
		return retVal;
	}
}
