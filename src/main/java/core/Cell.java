/*
 * Holds a four-part key (kind, value, column, row) that compares field by field and can be read
 * from a binary stream. The values all -1 mark an unset cell and all -2 mark a sentinel.
 */
package core;

import java.io.DataInput;
import java.io.IOException;

public final class Cell {
  public byte kind;
  public int value;
  public short column;
  public short row;
  
  /**
   * The default cell has all four fields -1, so isUnset returns true for it.
   */
  public Cell() {
    this.kind = -1;
    this.value = -1;
    this.column = -1;
    this.row = -1;
  }
  
  public Cell(byte kind, int value, short column, short row) {
    this.kind = kind;
    this.value = value;
    this.column = column;
    this.row = row;
  }
  
  /**
   * Reads 9 bytes in a fixed order (byte, int, short, short), so the data must have been written
   * in that same order.
   */
  public Cell(DataInput data) throws IOException {
    this.kind = data.readByte();
    this.value = data.readInt();
    this.column = data.readShort();
    this.row = data.readShort();
  }
  
  public final boolean equals(Object obj) {
    if (obj == null || !(obj instanceof Cell))
      return false; 
    Cell cell = (Cell)obj;
    if (cell.kind == this.kind && cell.value == this.value && cell.column == this.column && cell.row == this.row)
      return true; 
    return false;
  }
  
  public final boolean isUnset() {
    if (this.kind == -1 && this.value == -1 && this.column == -1 && this.row == -1)
      return true; 
    return false;
  }
  
  public final boolean isSentinel() {
    if (this.kind == -2 && this.value == -2 && this.column == -2 && this.row == -2)
      return true; 
    return false;
  }
  
  /**
   * Joins the fields with underscores: kind 3, value 42, column 1, row 0 gives "3_42_1_0".
   */
  public final String toString() {
    StringBuffer buffer = new StringBuffer("");
    buffer.append(this.kind).append("_");
    buffer.append(this.value).append("_");
    buffer.append(this.column).append("_");
    buffer.append(this.row);
    return buffer.toString();
  }
}
