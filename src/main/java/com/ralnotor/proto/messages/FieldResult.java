/*
 * Holds one questionnaire field. setParameters reads its kind, question text, per-variant
 * descriptions and numeric values, optional next-question and report links, and an optional
 * formula from a CGCursor. Answers are then recorded through setValue or setVariants. The answer
 * travels as a small tagged message through getSerializedSize, writeTo and readFrom, which carry
 * only id, uid, text value, selection and checkbox flags, never the definition data. getValue
 * turns the answer into a float from the text, the sum of checked variant values or the selected
 * variant value, and a formula result can replace it. The size is cached in memorizedSize, which
 * setValue, setVariants and reset clear.
 */
package com.ralnotor.proto.messages;

import com.ralnotor.proto.CodedInputStream;
import com.ralnotor.proto.CodedOutputStream;
import com.ralnotor.proto.InvalidProtocolBufferException;
import com.ralnotor.proto.WireFormat;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGVertex;

import java.io.IOException;
import java.util.ArrayList;

public class FieldResult implements VOIDMessage {
	/**
	 * One of the FIELD_ constants; it stays 0 when setParameters is never called or finds an
	 * unrecognised type string.
	 */
	private int type;
	private int id;
	
	// Used by integer, float and text fields
	private String value;
	
	// Per-variant data
	private boolean[] variants;
	/**
	 * values, descriptions, nextIDs and reportIDs are parallel arrays indexed by variant position
	 * and sized from the variant count in setParameters; variants uses the same index for checkbox
	 * fields.
	 */
	private float[] values;
	private int[] nextIDs;
	private int[] reportIDs;
	
	private String formula;
	
	private String[] descriptions;
	private String question;
	/**
	 * -1 means no choice; dropdowns are raised to at least 0, so they always count as answered.
	 */
	private int selection = -1;
	private int uid;
	
	public static final int FIELD_CHECKBOX = 1;
	public static final int FIELD_RADIO = 2;
	public static final int FIELD_INTEGER = 3;
	public static final int FIELD_FLOAT = 4;
	public static final int FIELD_DROPDOWN = 5;
	public static final int FIELD_TEXT = 6;

	/**
	 * Tag numbers on the wire; readFrom rejects any other nonzero number.
	 */
	private static final int TYPE_ID = 1;
	private static final int TYPE_VALUE = 2;
	private static final int TYPE_VARIANT = 3;
	private static final int TYPE_SELECTION = 4;
	private static final int TYPE_UID = 5;
	
	/**
	 * Cached result of getSerializedSize; any value not above zero means it must be recomputed.
	 */
	private int memorizedSize = -1;
	
	public FieldResult() {}
	
	public FieldResult(CGCursor traverser) {
		setParameters(traverser);
	}
	
	public void setParameters(CGCursor traverser) {
		// Get IDs
		this.id = traverser.getVertex().id;
		this.uid = traverser.getVertex().unique_id;

		// Get question string
		this.question = traverser.getVertex().toString();
			
		// Get type
		if (traverser.goToFirstChild("type")) {
			String str = traverser.getVertex().toString();
			if(str != null) {
				if (str.equals("int"))
					this.type = FIELD_INTEGER;
				else if (str.equals("float"))
					this.type = FIELD_FLOAT;
				else if (str.equals("radio"))
					this.type = FIELD_RADIO;
				else if (str.equals("checkbox"))
					this.type = FIELD_CHECKBOX;
				else if (str.equals("dropdown")){
					this.type = FIELD_DROPDOWN;
					// Selection is only raised from -1, so a choice already made survives a
					// repeated setParameters call.
					if (selection < 0) {
						selection = 0;
					}
				} else if (str.equals("text"))
					this.type = FIELD_TEXT;
			} else {
				// A type child without text falls back to integer, as does a missing type child.
				this.type = FIELD_INTEGER;
			}
			traverser.goUp();
		} else {
			this.type = FIELD_INTEGER;
		}
		
		// Get default values and descriptions
		if(this.type == FIELD_RADIO || this.type == FIELD_DROPDOWN) {
			if (traverser.goToFirstChild("variant")) {
				// The variant count is the first variant plus its remaining siblings, and the
				// do-while below writes one slot per variant reached by goNext, so both must see
				// the same variants.
				int n_descriptions = traverser.getSiblingsLeft()+1;
				this.values = new float[n_descriptions];
				this.descriptions = new String[n_descriptions];
				
				int counter = 0;
				do {
					descriptions[counter] = traverser.getVertex().toString();
					if(traverser.goToFirstChild("value")) {
						float value;
						CGVertex vertex = traverser.getVertex();
						// Float values arrive as raw IEEE bits in the int field; other values are
						// widened, so an int 3 becomes 3.0f.
						if(vertex.getValueType().equals("float")) {
							value = Float.intBitsToFloat(vertex.value);
						} else {
							value = vertex.value;
						}
						values[counter] = value;
						traverser.goUp();
					}
					// Optional direct links to the next question and the report, -1 where missing
					if(traverser.goToFirstChild("next")) {
						// Allocated on the first variant that has a next link and filled with -1,
						// so variants without a link give -1 from getNextQuestionID.
						if(nextIDs == null) {
							nextIDs = new int[n_descriptions];
							for(int i = 0; i < n_descriptions; i++)
								nextIDs[i] = -1;
						}
						nextIDs[counter] = traverser.getVertex().value;
						traverser.goUp();
					}
					if(traverser.goToFirstChild("report")) {
						if(reportIDs == null) {
							reportIDs = new int[n_descriptions];
							for(int i = 0; i < n_descriptions; i++)
								reportIDs[i] = -1;
						}
						reportIDs[counter] = traverser.getVertex().value;
						traverser.goUp();
					}
					counter++;
				} while(traverser.goNext("variant"));
				traverser.goUp();
			}
		} else if(this.type == FIELD_CHECKBOX) {
			if (traverser.goToFirstChild("variant")) {
				int n_descriptions = traverser.getSiblingsLeft()+1;
				// The array is kept when already present, so existing checkbox answers survive a
				// second setParameters call; Java already initialises new booleans to false.
				if(variants == null) {
					variants = new boolean[n_descriptions];	
					for(int i = 0; i < variants.length; i++)
						variants[i] = false;
				}
				this.values = new float[n_descriptions];
				this.descriptions = new String[n_descriptions];
				
				int counter = 0;
				do {
					descriptions[counter] = traverser.getVertex().toString();
					if(traverser.goToFirstChild("value")) {
						float value;
						CGVertex vertex = traverser.getVertex();
						if(vertex.getValueType().equals("float")) {
							value = Float.intBitsToFloat(vertex.value);
						} else {
							value = vertex.value;
						}
						values[counter] = value;
						traverser.goUp();
					}
					counter++;
				} while(traverser.goNext("variant"));
				traverser.goUp();
			}
		}
		
		// Get formula if there is one
		if(traverser.goToFirstChild("formula")) {
			formula = traverser.getVertex().toString();
			traverser.goUp();
		}
	}
	
	/**
	 * An index past the end, or a missing array, gives false rather than an error.
	 */
	public boolean getVariantValueAt(int index) {
		if(variants != null && index < variants.length)
			return variants[index];
		else
			return false;
	}
	
	public String getVariantDescriptionAt(int index) {
		if(descriptions != null && index < descriptions.length)
			return descriptions[index];
		else
			return null;
	}
	
	
	/**
	 * @return size of section in bytes.
	 */
	public int getSerializedSize() {
		// Must count exactly the fields writeTo emits, under the same conditions; the two methods
		// emit them in a different order, but order does not change the total.
		int size;
		if(memorizedSize > 0)
			return memorizedSize;
		
		// Serialize id.
		size  = CodedOutputStream.computeInt32Size(TYPE_ID, id);
		if(uid > 0)
			size += CodedOutputStream.computeInt32Size(TYPE_UID, uid);
		
		// Serialize value.
		if(value != null && value.length() > 0) {
			size += CodedOutputStream.computeStringSize(TYPE_VALUE, value);
		}
		
		if(selection >= 0)
			size += CodedOutputStream.computeInt32Size(TYPE_SELECTION, selection);

		// Serialize variant.
		if (variants != null) {
			// Each checkbox flag is a separate repeated entry, so three variants add three
			// tag-plus-bool entries.
			for (int i = 0; i < variants.length; i++) {
				boolean item = variants[i];
				size += CodedOutputStream.computeBoolSize(TYPE_VARIANT, item);
			}
		}

		memorizedSize = size;
		return size;
	}
	
	public void writeTo(CodedOutputStream output) throws java.io.IOException {
		// Serialize id.
		output.writeInt32(TYPE_ID, id);
		
		// Serialize unique id.
		if(uid > 0)
			output.writeInt32(TYPE_UID, uid);

		// Serialize value.
		if(value != null && value.length() > 0) {
			output.writeString(TYPE_VALUE, value);
		}
		
		// Serialize variants if there are any.
		if (variants != null && variants.length > 0) {
			for (int i = 0; i < variants.length; i++) {
				output.writeBool(TYPE_VARIANT, variants[i]);
			}
		}
		
		if(selection >= 0)
			output.writeInt32(TYPE_SELECTION, selection);
	}
	
	public void readFrom(CodedInputStream input) throws java.io.IOException {
		// v gathers repeated variant flags in arrival order and is created only when the first
		// flag appears.
		for (java.util.ArrayList<Boolean> v = null;;) {
			int tag = input.readTag();
			int field_number = WireFormat.getTagFieldNumber(tag);
			
			switch (field_number) {
			// Field number 0 ends this message. variants is replaced only when at least one flag
			// was read; otherwise the previous array is kept.
			case 0:
				int vSize = 0;
				if (v != null) {
					vSize = v.size();
					this.variants = new boolean[vSize];
				}
				for (int i = 0; i < vSize; i++) {
					Boolean n = v.get(i);
					variants[i] = n.booleanValue();
				}
				return;
			case TYPE_ID:
				id = input.readInt32();
				break;
			case TYPE_VALUE:
				value = input.readString();
				break;
			case TYPE_SELECTION:
				selection = input.readInt32();
				break;
			case TYPE_UID:
				uid = input.readInt32();
				break;
			case TYPE_VARIANT:
				if (v == null)
					v = new java.util.ArrayList<Boolean>();
				v.add(new Boolean(input.readBool()));
				break;
			// Unknown field numbers are logged and then abort the read with an exception.
			default:
				RALNOTORLogger.e("FR", Integer.toString(field_number));
				throw InvalidProtocolBufferException.invalidTag(field_number);
			}
		}
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		memorizedSize = -1;
		// Checkbox answers are cumulative: the parsed index is set true and nothing is cleared, so
		// "2" then "0" leaves variants 0 and 2 checked. reset or setVariants clear them. For the
		// choice kinds, a non-numeric string throws NumberFormatException.
		if(type == FIELD_CHECKBOX) {
			int val = Integer.parseInt(value);
			variants[val] = true;
		} else if(type == FIELD_RADIO) {
			selection = Integer.parseInt(value);
		} else if(type == FIELD_DROPDOWN) {
			selection = Integer.parseInt(value);
		} else {
			this.value = value;
		}
	}
	public boolean[] getVariants() {
		return variants;
	}
	public void setVariants(boolean[] variants) {
		memorizedSize = -1;
		this.variants = variants;
	}
	public int getSelectedIndex() {
		return selection;
	}
	
	/**
	 * Checkbox and dropdown always count as filled, even with no box checked; radio needs a
	 * selection, and the text kinds need a non-empty string.
	 */
	public boolean isFilled() {
		if(type == FIELD_CHECKBOX)
			return true;
		else if(type == FIELD_DROPDOWN)
			return true;
		else if(type == FIELD_RADIO)
			return  getSelectedIndex() >= 0;
		else if(type == FIELD_INTEGER || type == FIELD_FLOAT || type == FIELD_TEXT) {
			return value != null && value.length() > 0;
		} else
			return false;
	}
	
	
	/**
	 * Appends exactly one entry to internalQuestionData per call: null when unfilled, otherwise
	 * the raw value, which a formula result then replaces in the same slot. With a formula, the
	 * returned float is the formula's result, which the cast requires to be a Float.
	 */
	public float getValue(ArrayList<? extends Object> allData, ArrayList<Object> internalQuestionData) {
		float result;
		if(!isFilled()) {
			result = 0.0f;
			internalQuestionData.add(null);
		} else {
			result = getRawValue();
			internalQuestionData.add(new Float(result));
			if(formula != null) {
				Object res = Utils.executeFormula(formula, allData);
				result = ((Float)res).floatValue();
				// Replacing the last entry keeps one entry per call, so positions in
				// internalQuestionData stay aligned with the order of calls.
				int index = internalQuestionData.size()-1;
				internalQuestionData.remove(index);
				internalQuestionData.add(res);
			}
		}
		
		return result;
	}
	
	/**
	 * Example: checkbox values {2, 5, 1} with flags {true, false, true} give 3.0; a radio with
	 * those values and selection 1 gives 5.0; text fields take the default branch and give 0.
	 */
	private float getRawValue() {
		float result = 0.0f;
		switch (type) {
		case FIELD_INTEGER:
		case FIELD_FLOAT:
			if (value != null && value.length() > 0) {
				result = Float.parseFloat(value);
			}
			break;
		case FIELD_CHECKBOX:
			if(variants != null) {
				for (int i = 0; i < variants.length; i++) {
					if (variants[i]) {
						result += values[i];
					}
				}
			}
			break;
		case FIELD_RADIO:
		case FIELD_DROPDOWN:
			int index = getSelectedIndex();
			if(index >= 0) {
				result = values[getSelectedIndex()];
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	
	public float getVariantRawValueAt(int index) {
		return values[index];
	}
	
	/**
	 * Dropdowns go back to the first variant rather than -1, so they stay filled after a reset;
	 * variant definitions and links are untouched.
	 */
	public void reset() {
		memorizedSize = -1;
		value = null;
		if(type == FIELD_DROPDOWN) {
			selection = 0;
		} else {
			selection = -1;
		}
		if(variants != null) {
	        for(int i = 0; i < variants.length; i++)
	        	variants[i] = false;
		}
	}
	
	public String getQuestionString() {
		return question;
	}
	
	public String getDescriptionAt(int index) {
		if(descriptions != null && descriptions.length > index) {
			return descriptions[index];
		} else {
			return null;
		}
	}
	
	/**
	 * Counts defined variants through descriptions, which only radio, dropdown and checkbox fields
	 * get.
	 */
	public int getVariantCount() {
		return descriptions == null ? 0 : descriptions.length;
	}

	/**
	 * 
	 * @return the next ID if there is one, or -1 if no such direct link has been specified to the next question or the type is wrong
	 */
	public int getNextQuestionID() {
		// Only the single-choice kinds have a selection that picks a link; all other kinds give
		// -1.
		if(type == FIELD_DROPDOWN || type == FIELD_RADIO) {
			int selection = getSelectedIndex();
			if(selection >= 0 && nextIDs != null && nextIDs.length > selection) {
				return nextIDs[selection];
			}
		}
		return -1;
	}
	
	/**
	 * True when any variant carries a next or report link, whatever is currently selected.
	 */
	public boolean isDirectNext() {
		return reportIDs != null || nextIDs != null;
	}
	
	public int getType() {
		return type;
	}
	
	public int getReportID() {
		if(type == FIELD_DROPDOWN || type == FIELD_RADIO) {
			int selection = getSelectedIndex();
			if(selection >= 0 && reportIDs != null && reportIDs.length > selection) {
				return reportIDs[selection];
			}
		}
		return -1;
	}
}
