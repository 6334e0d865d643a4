package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.Vector;

/**
 * This class represents a jump to a destination vertex in CGDB. It has an id of
 * destination and a list of typed parameters.
 *
 */
public class JumpLink {
    private int id;
    /**
     * Wire form: 2-byte big-endian total length, 4-byte big-endian destination id, then each
     * parameter as one type byte followed by its payload. Type codes: 1 string, 2 int, 3 int
     * vector, 4 byte, 5 boolean, 6 float, 7 vertex id, 8 vertex id vector.
     */
    private byte[] serialized;
    /**
     * Read position within the serialized data, shared by the read helpers; each helper advances
     * it past the bytes it consumed.
     */
    private int cursor;
    private String tableType = null;
    /**
     * parameters and types are parallel: element i of types is the type code of parameter i. Both
     * are created together, either lazily in getParameters or in setSerialized.
     */
    private Vector<Object> parameters;
    private Vector<Integer> types;
    private CGDB database;
    private boolean noSave;

    public JumpLink(CGDB database) {
        this.cursor = 0;
        this.database = database;
    }

    public JumpLink(CGDB database, int id) {
        this.cursor = 0;
        this.database = database;
        this.id = id;
    }

    public JumpLink(CGDB database, byte[] serialized) {
        this.cursor = 0;
        this.database = database;
        this.serialized = serialized;
        // Decodes immediately. The given array is also kept as the cached encoding, so
        // getSerialized returns this same array.
        setSerialized(serialized);
    }

    /**
     * Appends an int to jump.
     *
     * @param param parameter to append
     */
    public void append(int param) {
        // getParameters must run first because it creates types together with parameters; on a
        // fresh link the next line would otherwise throw.
        getParameters().addElement(new Integer(param));
        this.types.addElement(2);

    }

    /**
     * Appends an byte to jump.
     *
     * @param param parameter to append
     */
    public void append(byte param) {
        getParameters().addElement(new Byte(param));
        this.types.addElement(4);

    }

    /**
     * Appends an boolean to jump.
     *
     * @param param parameter to append
     */
    public void append(boolean param) {
        getParameters().addElement(new Boolean(param));
        this.types.addElement(5);

    }

    /**
     * Appends an float to jump.
     *
     * @param param parameter to append
     */
    public void append(float param) {
        getParameters().addElement(new Float(param));
        this.types.addElement(6);

    }

    /**
     * Appends a vertex id to jump.
     *
     * @param param vertex ID parameter to append
     * @param vertex_id mark this is vertex id
     */
    public void append(int param, boolean vertex_id) {
        // Stored as a plain Integer, like append(int). Only type code 7 marks it as a vertex id;
        // the value of the boolean argument is ignored.
        getParameters().addElement(new Integer(param));
        this.types.addElement(7);
    }

    /**
     * Appends an int vector (one or many int items) to jump.
     *
     * @param param vector to append
     */
    public void append(Vector<Integer> param) {
        getParameters().addElement(param);
        this.types.addElement(3);
    }

    /**
     * Appends an int vector (one or many int items) to jump. Vector contains
     * vertex ids.
     *
     * @param param vector to append
     */
    public void append(Vector<Integer> param, boolean vertex_id) {
        // The flag value is ignored; type code 8 is what separates vertex ids from a plain int
        // vector (code 3).
        getParameters().addElement(param);
        this.types.addElement(8);
    }

    /**
     * Appends a string to jump.
     *
     * @param param string to append
     */
    public void append(String param) {
        getParameters().addElement(param);
        this.types.addElement(1);
    }

    /**
     * Gets a parameter at index.
     *
     * @param index parameter index
     * @return parameter object
     */
    public Object getParameterAt(int index) {
        if (parameters != null && parameters.size() > index) {
            return parameters.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Replaces existing parameter at index by integer.
     *
     * @param index existing parameter position
     * @param value the new value
     * @return true when replaced, false if parameter doesn't exist
     */
    public boolean setIntegerAt(int index, int value) {
        if (parameters != null && parameters.size() > index) {
            parameters.setElementAt(new Integer(value), index);
            // Drops the cached bytes so the next getSerialized re-encodes with the new value.
            serialized = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets a parameter at index. If parameter is not integer returns null.
     *
     * @param index parameter index
     * @return parameter object
     */
    public Integer getIntegerAt(int index) {
        Object ret;
        if (parameters != null && parameters.size() > index) {
            ret = parameters.elementAt(index);
            // Vertex ids are stored as Integers too, so this also returns parameters appended as
            // vertex ids.
            if (ret instanceof Integer) {
                ret = (Integer) ret;
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }
        return (Integer) ret;
    }

    /**
     * Gets a parameter at index. If parameter is not byte returns null.
     *
     * @param index parameter index
     * @return parameter object
     */
    public Byte getByteAt(int index) {
        Object ret;
        if (parameters != null && parameters.size() > index) {
            ret = parameters.elementAt(index);
            if (ret instanceof Byte) {
                ret = (Byte) ret;
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }
        return (Byte) ret;
    }

    /**
     * Gets a parameter at index. If parameter is not boolean returns null.
     *
     * @param index parameter index
     * @return parameter object
     */
    public Boolean getBooleanAt(int index) {
        Object ret;
        if (parameters != null && parameters.size() > index) {
            ret = parameters.elementAt(index);
            if (ret instanceof Boolean) {
                ret = (Boolean) ret;
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }
        return (Boolean) ret;
    }

    /**
     * Gets a parameter at index. If parameter is not float returns null.
     *
     * @param index parameter index
     * @return parameter object
     */
    public Float getFloatAt(int index) {
        Object ret;
        if (parameters != null && parameters.size() > index) {
            ret = parameters.elementAt(index);
            if (ret instanceof Float) {
                ret = (Float) ret;
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }
        return (Float) ret;
    }

    /**
     * Gets a parameter at index. If parameter is not a vertex id returns null.
     *
     * @param index parameter index
     * @return parameter object
     */
    public Integer getVertexIdAt(int index) {
        Object ret;
        if (parameters != null && parameters.size() > index) {
            ret = parameters.elementAt(index);
            // Checked by type code rather than by class, because int and vertex id parameters are
            // both Integers.
            if (types.elementAt(index).intValue() == 7) {
                ret = (Integer) ret;
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }
        return (Integer) ret;
    }

    /**
     * Gets a parameter at index. If parameter is not int vector returns null.
     *
     * @param index parameter index
     * @return parameter object
     */
    public Vector<Integer> getIntVectorAt(int index) {
        Object ret;
        if (parameters != null && parameters.size() > index) {
            ret = parameters.elementAt(index);
            // Matches both int vectors and vertex id vectors.
            if (ret instanceof Vector) {
                ret = (Vector) ret;
            } else {
                ret = null;
            }
        } else {
            ret = null;
        }
        return (Vector) ret;
    }

    /**
     * Gets a parameter at index. If parameter is not String returns null.
     *
     * @param index parameter index
     * @return parameter object
     */
    public String getStringAt(int index) {
        String result;
        if (parameters != null && parameters.size() > index) {
            Object ret = parameters.elementAt(index);
            // A string decoded with zero length is stored as null, so this returns null for it as
            // well.
            if (ret instanceof String) {
                result = ((String) ret).toString();
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Gets number of parameters.
     *
     * @return number of parameters
     */
    public int getParamCount() {
        if (parameters == null) {
            return 0;
        } else {
            return parameters.size();
        }
    }

    /**
     * Sets an id.
     *
     * @param id An id
     */
    public void setId(int id) {
        this.id = id;
        serialized = null;
    }

    /**
     * Gets an id.
     *
     * @return Vertex id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Gets parameters vector or creates a new instance of it. Also creates Type
     * vector if necessary.
     *
     * @return parameters vector
     */
    private Vector<Object> getParameters() {
        // Every append comes here, so the cached encoding is dropped for the next getSerialized.
        serialized = null;
        if (parameters == null) {
            parameters = new Vector<>();
            types = new Vector<>();
        }
        return parameters;
    }

    /**
     * Gets a table type this jump belongs.
     *
     * @return a table type
     */
    public String getTableType() {
        if (tableType == null) {
            if (database == null) {
                return "";
            }
            // Walks from the destination vertex up to its table and reads the table's "table type"
            // child. The result is cached even when it is an empty string; with no database an
            // empty string is returned and nothing is cached.
            CGCursor cursor = new CGCursor(database, id);
            cursor.goUp("table");
            if (cursor.goToFirstChild("table type")) {
                tableType = cursor.getVertex().toString();
            } else {
                tableType = "";
            }
        }
        return tableType;
    }

    /**
     * Checks if jump has any parameters.
     *
     * @return true if it has, false otherwise
     */
    public boolean hasParameters() {
        return (parameters != null && parameters.size() > 0);
    }

    /**
     * Reads an int from serialized data.
     *
     * @param serialized serialized data
     * @return integer object
     */
    private Integer readInteger(byte[] serialized) {
        //reads integer (4 bytes)
        int value;
        // Big-endian: the first byte is the most significant. The & 0xff keeps each byte in
        // 0..255, so bytes 00 00 01 02 give 258 and FF FF FF FF give -1.
        value = (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        return new Integer(value);
    }

    /**
     * Reads an byte from serialized data.
     *
     * @param serialized serialized data
     * @return byte object
     */
    private Byte readByte(byte[] serialized) {
        //reads byte (1 byte)
        return new Byte(serialized[cursor++]);
    }

    /**
     * Reads an boolean from serialized data.
     *
     * @param serialized serialized data
     * @return boolean object
     */
    private Boolean readBoolean(byte[] serialized) {
        //reads boolean (1 byte)
        return new Boolean(serialized[cursor++] > 0);
    }

    /**
     * Reads an float from serialized data.
     *
     * @param serialized serialized data
     * @return float object
     */
    private Float readFloat(byte[] serialized) {
        //reads float bits (4 bytes)
        int value;
        value = (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        // The bits are reassembled as an int and reinterpreted, mirroring floatToIntBits in
        // prepareFloat.
        return new Float(Float.intBitsToFloat(value));
    }

    /**
     * Reads a vertex id from serialized data.
     *
     * @param serialized serialized data
     * @return integer object
     */
    private Integer readVertexId(byte[] serialized) {
        //reads vertex id (4 bytes)
        int value;
        value = (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        value <<= 8;
        value += (((char) serialized[cursor++]) & 0xff);
        return new Integer(value);
    }

    /**
     * Reads a string from serialized data.
     *
     * @param serialized serialized data
     * @return string object, or null if its size is zero
     */
    private String readString(byte[] serialized) {
        //reads string
        int size;
        // The length is an unsigned 2-byte byte count, 0..65535. A zero length yields null rather
        // than a string.
        size = (((char) serialized[cursor++]) & 0xff);
        size <<= 8;
        size += (((char) serialized[cursor++]) & 0xff);
        if (size <= 0) {
            return null;
        } else {
            byte[] string = new byte[size];
            for (int i = 0; i < size; i++) {
                string[i] = serialized[cursor++];
            }
            // Decoded with the platform default charset, matching getBytes() in prepareString.
            return new String(string);
        }
    }

    /**
     * Reads an int vector from serialized data.
     *
     * @param serialized serialized data
     * @return vector object
     */
    private Vector<Integer> readIntVector(byte[] serialized) {
        //skips whole vector size in bytes (not used)
        cursor += 2;
        //reads number of elements in vector
        int elements;
        // The element count is an unsigned 16-bit field; each element then takes 4 big-endian
        // bytes.
        elements = (((char) serialized[cursor++]) & 0xff);
        elements <<= 8;
        elements += (((char) serialized[cursor++]) & 0xff);
        Vector<Integer> vector = new Vector<>(elements);
        int value;
        for (int i = 0; i < elements; i++) {
            value = (((char) serialized[cursor++]) & 0xff);
            value <<= 8;
            value += (((char) serialized[cursor++]) & 0xff);
            value <<= 8;
            value += (((char) serialized[cursor++]) & 0xff);
            value <<= 8;
            value += (((char) serialized[cursor++]) & 0xff);
            vector.addElement(value);
        }
        return vector;
    }

    /**
     * Reads a vertex id vector from serialized data.
     *
     * @param serialized serialized data
     * @return vector object
     */
    private Vector<Integer> readVertexIdVector(byte[] serialized) {
        //skips whole vector size in bytes (not used)
        cursor += 2;
        //reads number of elements in vector
        int elements;
        // Same layout as readIntVector; only the type code that led here differs.
        elements = (((char) serialized[cursor++]) & 0xff);
        elements <<= 8;
        elements += (((char) serialized[cursor++]) & 0xff);
        Vector<Integer> vector = new Vector<>(elements);
        int value;
        for (int i = 0; i < elements; i++) {
            value = (((char) serialized[cursor++]) & 0xff);
            value <<= 8;
            value += (((char) serialized[cursor++]) & 0xff);
            value <<= 8;
            value += (((char) serialized[cursor++]) & 0xff);
            value <<= 8;
            value += (((char) serialized[cursor++]) & 0xff);
            vector.addElement(value);
        }
        return vector;
    }

    /**
     * Prepares a given integer for serialization.
     *
     * @param i An integer to prepare
     * @return byte array representation of i
     */
    private byte[] prepareInteger(Integer i) {
        int value = (i).intValue();
        // Layout: type code 2, then the value in 4 big-endian bytes. For example, -1 becomes 02 FF
        // FF FF FF.
        byte[] retValue = new byte[5];
        for (int j = 0; j < retValue.length; j++) {
            retValue[j] = 0;
        }
        retValue[0] = 2;
        retValue[1] = (byte) (value >> 24);
        retValue[2] = (byte) (value >> 16);
        retValue[3] = (byte) (value >> 8);
        retValue[4] = (byte) (value);
        return retValue;
    }

    /**
     * Prepares a given vertex id for serialization.
     *
     * @param i An integer, vertex id, to prepare
     * @return byte array representation of i
     */
    private byte[] prepareVertexId(Integer i) {
        int value = (i).intValue();
        byte[] retValue = new byte[5];
        for (int j = 0; j < retValue.length; j++) {
            retValue[j] = 0;
        }
        // Same layout as prepareInteger except for type code 7.
        retValue[0] = 7;
        retValue[1] = (byte) (value >> 24);
        retValue[2] = (byte) (value >> 16);
        retValue[3] = (byte) (value >> 8);
        retValue[4] = (byte) (value);
        return retValue;
    }

    /**
     * Prepares a given byte for serialization.
     *
     * @param i An byte to prepare
     * @return byte array representation of i
     */
    private byte[] prepareByte(Byte i) {
        byte value = (i).byteValue();
        byte[] retValue = {4, value};
        return retValue;
    }

    /**
     * Prepares a given boolean for serialization.
     *
     * @param i An boolean to prepare
     * @return byte array representation of i
     */
    private byte[] prepareBoolean(Boolean i) {
        byte[] retValue = new byte[2];
        retValue[0] = 5;
        // Written as 1 or 0; readBoolean treats any positive byte as true.
        retValue[1] = (byte) ((i).booleanValue() ? 1 : 0);
        return retValue;
    }

    /**
     * Prepares a given float for serialization.
     *
     * @param i An float to prepare
     * @return byte array representation of i
     */
    private byte[] prepareFloat(Float i) {
        byte[] retValue = new byte[5];
        retValue[0] = 6;
        int value = Float.floatToIntBits(i.floatValue());
        retValue[1] = (byte) (value >> 24);
        retValue[2] = (byte) (value >> 16);
        retValue[3] = (byte) (value >> 8);
        retValue[4] = (byte) (value);
        return retValue;
    }

    /**
     * Prepares a given string for serialization.
     *
     * @param s A string to prepare
     * @return byte array representation of s
     */
    private byte[] prepareString(String s) {
        // Uses the platform default charset. The length field counts bytes, not characters, and
        // keeps only their low 16 bits. A 3-byte string gives 6 bytes: 01 00 03 and then the
        // string bytes. An empty string reads back as null, and a null parameter throws here.
        byte[] string = s.getBytes();
        byte[] retValue = new byte[string.length + 3];
        retValue[0] = 1;
        int size = string.length;
        retValue[1] = (byte) (size >> 8);
        retValue[2] = (byte) (size);
        System.arraycopy(string, 0, retValue, 3, size);
        for (int i = 3, j = 0; i < retValue.length; i++, j++) {
            retValue[i] = string[j];
        }
        return retValue;
    }

    /**
     * Prepares a given vector for serialization.
     *
     * @param v An vector to prepare
     * @return byte array representation of v
     */
    private byte[] prepareIntVector(Vector<Integer> v) {
        // The size covers the whole fragment, including its type byte: 5 header bytes plus 4 per
        // element. For 3 elements that is 17, with header 03 00 11 00 03. The reader skips this
        // length and relies on the count.
        int size = v.size() * 4 + 5;
        byte[] retValue = new byte[size];
        retValue[0] = 3;
        retValue[1] = (byte) (size >> 8);
        retValue[2] = (byte) (size);
        retValue[3] = (byte) (v.size() >> 8);
        retValue[4] = (byte) (v.size());
        Integer integer;
        int i = 5;
        int j = 0;
        // Loops by byte offset; j advances by one element for every 4 bytes written.
        while (i < size) {
            integer = v.elementAt(j);
            int val = integer.intValue();
            retValue[i++] = (byte) (val >> 24);
            retValue[i++] = (byte) (val >> 16);
            retValue[i++] = (byte) (val >> 8);
            retValue[i++] = (byte) (val);
            j++;
        }
        return retValue;
    }

    /**
     * Prepares a given vector for serialization.
     *
     * @param v An vector to prepare
     * @return byte array representation of v
     */
    private byte[] prepareVertexIdVector(Vector<Integer> v) {
        // Same layout as prepareIntVector with type code 8.
        int size = v.size() * 4 + 5;
        byte[] retValue = new byte[size];
        retValue[0] = 8;
        retValue[1] = (byte) (size >> 8);
        retValue[2] = (byte) (size);
        retValue[3] = (byte) (v.size() >> 8);
        retValue[4] = (byte) (v.size());
        Integer integer;
        int i = 5;
        int j = 0;
        while (i < size) {
            integer = v.elementAt(j);
            int val = integer.intValue();
            retValue[i++] = (byte) (val >> 24);
            retValue[i++] = (byte) (val >> 16);
            retValue[i++] = (byte) (val >> 8);
            retValue[i++] = (byte) (val);
            j++;
        }
        return retValue;
    }

    /**
     * Gets internal byte array representation for serialization.
     *
     * @return link as bytes
     */
    public byte[] getSerialized() {
        //first, generate array
        if (this.serialized != null) {
            // Returns the cached array whenever one is held. setSerialized sets this cache; an
            // append, setId and setIntegerAt drop it.
            return this.serialized;
        }
        int size = 0;
        byte[] retVal = null;

        int vectorSize = getParamCount();
        if (vectorSize > 0) {
            //we have parameters
            Vector<byte[]> temp = new Vector<>(vectorSize);
            //first, get size of vector and prepare subitems to single bytes array fragments
            Object param;
            byte[] prepared;
            int i;
            // Each parameter is encoded by its stored type code, not its runtime class, so an
            // Integer appended as a vertex id is written with code 7.
            for (i = 0; i < vectorSize; i++) {
                param = parameters.elementAt(i);
                if (types.elementAt(i).intValue() == 2) {
                    //if integer
                    prepared = prepareInteger((Integer) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
                if (types.elementAt(i).intValue() == 1) {
                    prepared = prepareString((String) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
                if (types.elementAt(i).intValue() == 3) {
                    prepared = prepareIntVector((Vector<Integer>) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
                if (types.elementAt(i).intValue() == 4) {
                    prepared = prepareByte((Byte) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
                if (types.elementAt(i).intValue() == 5) {
                    prepared = prepareBoolean((Boolean) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
                if (types.elementAt(i).intValue() == 6) {
                    prepared = prepareFloat((Float) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
                if (types.elementAt(i).intValue() == 7) {
                    prepared = prepareVertexId((Integer) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
                if (types.elementAt(i).intValue() == 8) {
                    prepared = prepareVertexIdVector((Vector<Integer>) param);
                    size += prepared.length;
                    temp.addElement(prepared);
                }
            }
            //now prepared data sare in temp vector. it's time to create new byte array
            retVal = new byte[size + 6];
            //and copy prepared data into
            int b = 6;
            // Fragments are copied in parameter order, after the 6-byte header that holds the
            // length and the id.
            for (i = 0; i < vectorSize; i++) {
                prepared = temp.elementAt(i);
                for (int j = 0; j < prepared.length; j++) {
                    retVal[b++] = prepared[j];
                }
            }
        }
        // The total includes the header; with no parameters the result is only the 6 header bytes.
        // One int parameter gives 5 + 6 = 11, written as 00 0B.
        size += 6;
        //now we have all data to be in retVal vector. add size
        if (retVal == null) {
            retVal = new byte[size];
        }
        // Only the low 16 bits of the total are stored.
        retVal[0] = (byte) (size >> 8);
        retVal[1] = (byte) (size);
        //vertex id to be added
        retVal[2] = (byte) (id >> 24);
        retVal[3] = (byte) (id >> 16);
        retVal[4] = (byte) (id >> 8);
        retVal[5] = (byte) (id);
        this.serialized = retVal;
        return this.serialized;
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255; this has the same effect as & 0xff.
     */
    private int toInt(byte val) {
        if (val >= 0) {
            return val;
        } else {
            return (val + 256);
        }
    }

    /**
     * Restores class from raw data.
     *
     * @param serialized raw data
     */
    public void setSerialized(byte[] serialized) {
        // Skips the 2-byte length header. Decoding then runs to the end of the array, not to the
        // length the header states.
        this.cursor = 2;
        //reads vertex id of destination
        id = toInt(serialized[cursor++]);
        id <<= 8;
        id += toInt(serialized[cursor++]);
        id <<= 8;
        id += toInt(serialized[cursor++]);
        id <<= 8;
        id += toInt(serialized[cursor++]);

        // Replaces any existing parameters; types is rebuilt in step.
        parameters = new Vector<>();
        types = new Vector<>();

        //create objects accordings to parameter type byte. Add parameter type to types
        //vector.
        String param;
        Byte paramType;
        while (cursor < serialized.length) {
            // Each type byte is followed by its payload; the matching read helper moves cursor
            // past it.
            paramType = Byte.valueOf(serialized[cursor++]);
            switch (paramType.byteValue()) {
                case 2:
                    parameters.addElement(readInteger(serialized));
                    break;
                case 5:
                    parameters.addElement(readBoolean(serialized));
                    break;
                case 6:
                    parameters.addElement(readFloat(serialized));
                    break;
                case 4:
                    parameters.addElement(readByte(serialized));
                    break;
                case 1:
                    param = readString(serialized);
                    parameters.addElement(param);
                    break;
                case 3:
                    parameters.addElement(readIntVector(serialized));
                    break;
                case 7:
                    parameters.addElement(readVertexId(serialized));
                    break;
                case 8:
                    parameters.addElement(readVertexIdVector(serialized));
                    break;
            }
            types.addElement((int) paramType.byteValue());
        }
        // Keeps the input array as the cached encoding.
        this.serialized = serialized;
    }

    /**
     * Dumps link to the debug log.
     */
    public void dump() {
        RALNOTORLogger.d("LINK", "Link: " + id);
        if (getParamCount() > 0) {
            for (int i = 0; i < getParamCount(); i++) {
                RALNOTORLogger.d("LINK",
                        "\tparam[" + i + "]=\t" + getParameterAt(i));
            }
        }
    }

    /**
     * Compares this object to other object.
     *
     * @param other an object to compare with
     * @return true when equal
     */
    public boolean equals(Object other) {
        Object o, o2;
        if (!(other instanceof JumpLink)) {
            return false;
        }
        JumpLink link = (JumpLink) other;
        if (link.getId() != this.id) {
            return false;
        }
        if (link.getParamCount() != this.getParamCount()) {
            return false;
        }
        int size = this.getParamCount();
        // Parameters are matched by runtime class, so an int and a vertex id of equal value
        // compare equal, and so do int and vertex id vectors. Parameters of other classes, and
        // null strings, are not compared by value; for them only the id and the parameter count
        // count.
        for (int i = 0; i < size; i++) {
            o = this.getParameterAt(i);
            if (o instanceof Integer) {
                o2 = link.getIntegerAt(i);
                if (o2 == null) {
                    return false;
                }
                if (((Integer) o2).intValue() != ((Integer) o).intValue()) {
                    return false;
                }
            } else if (o instanceof String) {
                o2 = link.getStringAt(i);
                if (o2 == null) {
                    return false;
                }
                if (!((String) o2).equals((String) o)) {
                    return false;
                }
            } else if (o instanceof Vector) {
                Vector<Integer> tmp = (Vector) o;
                Vector<Integer> tmp2 = link.getIntVectorAt(i);
                if (tmp2 == null) {
                    return false;
                } else if (tmp.size() != tmp2.size()) {
                    return false;
                } else {
                    int vectSize = tmp.size();
                    for (int j = 0; j < vectSize; j++) {
                        // Elements are compared with equals, and null entries are tolerated.
                        if (tmp.elementAt(j) == null ? tmp2.elementAt(j) != null
                                : !tmp.elementAt(j).equals(tmp2.elementAt(j))) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Set flag to make link unsavable.
     */
    public void setNoSave() {
        noSave = true;
    }

    public boolean isNoSave() {
        return noSave;
    }
}
