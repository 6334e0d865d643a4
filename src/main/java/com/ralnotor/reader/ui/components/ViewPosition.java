package com.ralnotor.reader.ui.components;

import android.view.View;

/**
 * Class that provides information about position of the elements in the layout
 *
 */
public class ViewPosition {

  /**
   * Positions could be assigned to the elements of the layout.
   * If components are on the same level order may be used. See {@code ViewPosition()} constructors.
   */

  public static final int LEFT     = 0;
  /**
   * Position values double as indexes into types, so each constant must equal the index of its
   * name there.
   */
  public static final int RIGHT    = 1;
  public static final int TOP      = 2;
  public static final int BOTTOM   = 4;
  public static final int EXPAND   = 6;
  public static final int EXPAND_INSERT   = 7;

  /**
   * The no-transition variants take 3 and 5 so that the values 0 to 7 stay contiguous for the
   * types lookup.
   */
  public static final int TOP_NO_TRANSITION	= 3;
  public static final int BOTTOM_NO_TRANSITION	= 5;
  /**
   * PADDING lies outside 0 to 7, which is the only range types can name.
   */
  public static final int PADDING	= -842301841;

  // Names indexed by position value
  private static String[] types = { "LEFT", "RIGHT", "TOP", "TOP_NO_TRANSITION", "BOTTOM", "BOTTOM_NO_TRANSITION", "EXPAND", "EXPAND_INSERT" };

  /**
   * View to be assigned a position
   */
  private View _field;

  /**
   * Position type
   */
  private int _pos;

  /**
   * Number assigned to location of the element, used to order elements
   * with the same position.
   */
  private int _order;

  /**
   * Constructor. Positions current element with order number 0.
   *
   * @param field {@code not null} mandatory field
   * @param position position of the field
   */
  public ViewPosition(View field, int position) {
    // Order 0 is the default; order only matters among elements that share a position.
    this(field, position, 0);
  }

  /**
   * Default constructor.
   *
   * @param field {@code not null} mandatory field
   * @param position position of the field
   * @param order {@code int} to control ordering of the elements
   */
  public ViewPosition(View field, int position, int order) {
    // setField runs first, so a null view throws before position or order are assigned.
    setField(field);
    setPosition(position);
    setOrder(order);
  }

  /**
   * @return {@code View} of desired element
   */
  public View getView() {
    return _field;
  }

  /**
   * Sets the view.
   *
   * @param field {@code not null} non-empty field
   */
  public void setField(View field) {

    if (null == field) {
      throw new IllegalArgumentException("View cannot be null!");
    }

    _field = field;
  }

  /**
   * @return {@code int} returns desired location on the screen
   */
  public int getPosition() {
    return _pos;
  }

  /**
   * Sets position for the view.
   *
   * @param position position level
   */
  public void setPosition( int position) {
    _pos = position;
  }

  /**
   * @return {@code int} returns order number of the element
   */
  public int getOrder() {
    return _order;
  }

  /**
   * Sets order number for the view.
   *
   * @param order order level
   */
  public void setOrder(int order) {
    _order = order;
  }

 public String toString()
 {
	 
	 // types names the positions 0 to 7; any other, PADDING too, is shown as its number.
	 int pos = this.getPosition();
	 return "(" + this._field + " " + (pos >= 0 && pos < types.length ? types[pos] : Integer.toString(pos)) + " "+ this.getOrder() +")";
 }
}
