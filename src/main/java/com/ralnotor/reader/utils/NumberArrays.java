package com.ralnotor.reader.utils;

/**
 * <pre>
 * <b>Class description:</b> 
 * This class holds static methods for manipulating integers embedded in an array of bytes.
 * </pre>
 */
public class NumberArrays
{
  /**
   * Static helpers only.
   */
  private NumberArrays()
  {    
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns a numeric values.
   * </pre>
   * 
   * @param array
   * @param offset
   * @param preserveSign
   */
  private static long arrayToLong(byte[] array, int offset, int len, boolean preserveSign)
  {
    // Assume big endian
    long wynik = 0;
    // Big-endian: the byte at offset is the most significant, e.g. {0x01, 0x02} gives 258.
    for (int i = 0, shl = 0; i < len; i++, shl += 8)
    {
      // fromByte keeps each byte in 0..255 so a negative byte does not spread ones into higher
      // bits.
      wynik |= ((long) fromByte(array[offset+len-i-1])) << shl;
    }

    if (preserveSign)
    {
      // if msb of the field's first byte is set, extend the sign: {0xFF} gives -1
      if ((array[offset] & 0x80) == 0x80)
      {
        wynik = (wynik << (64 - len * 8)) >> (64 - len * 8);
      }
    }
    return wynik;
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns an unsigned numeric values.
   * </pre>
   * 
   * @param array
   * @param offset
   */
  public static long arrayToULong(byte[] array, int offset, int len)
  {
    return arrayToLong(array, offset, len, false);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns a numeric values.
   * </pre>
   * 
   * @param array
   * @param offset
   */
  public static long arrayToLong(byte[] array, int offset, int len)
  {
    return arrayToLong(array, offset, len, true);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns an unsigned numeric values.
   * </pre>
   * 
   * @param array
   */
  public static long arrayToULong(byte[] array)
  {
    // Reads the whole array, so its length sets the width.
    return arrayToULong(array, 0, array.length);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns a numeric values.
   * </pre>
   * 
   * @param array
   */
  public static long arrayToLong(byte[] array)
  {
    return arrayToLong(array, 0, array.length, true);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns an unsigned integer values.
   * </pre>
   * 
   * @param array
   */
  public static int arrayToUInt(byte[] array)
  {
    // The cast keeps the low 32 bits, so a value with bit 31 set comes out negative; four 0xFF
    // bytes give -1.
    return (int) arrayToULong(array);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns an integer values.
   * </pre>
   * 
   * @param array
   */
  public static int arrayToInt(byte[] array)
  {
    return (int) arrayToLong(array);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns an integer values.
   * </pre>
   * 
   * @param array
   * @param offset
   */
  public static int arrayToInt(byte[] array, int offset, int len)
  {
    return (int) arrayToLong(array, offset, len);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * From given array it returns an unsigned integer values.
   * </pre>
   * 
   * @param array
   * @param offset
   */
  public static int arrayToUInt(byte[] array, int offset, int len)
  {
    return (int) arrayToULong(array, offset, len);
  }

  /**
   * <pre>
   * <b>Method description:</b>
   * Converts a byte to an unsigned integer. 
   * </pre>
   * 
   * @param _b
   * @return integer
   */
  public static int fromByte(byte _b)
  {
    // Casting to char sign-extends a negative byte; the mask keeps the low 8 bits, e.g. -1 gives
    // 255.
    return ((char) _b) & 0x00FF;
  }
  
  /**
   * <pre>
   * <b>Method description:</b>
   * Reverse order of items in an array 
   * </pre>
   * 
   * @param tab
   * @return reversed copy of the array
   */
  public static byte[] reverse(byte[] tab) {
    // Returns a new array and leaves the input unchanged; an empty array gives an empty array.
    byte[] ret = new byte[tab.length];
    for (int i=0; i<tab.length; i++) {
        ret[tab.length - i - 1] = tab[i];
    }
    return ret;
}
}
