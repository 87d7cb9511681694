package core;

import java.awt.Rectangle;

/**
 * Plain data holder for one skin element; all fields are public and, apart from index and kind,
 * start at their defaults.
 */
public final class SkinElement {
  public int index;
  public byte kind;
  public Cell colorKey;
  public byte align;
  public String imageName;
  public Rectangle bounds;
  public boolean transparent;
  public byte layout;
  public int flags;
  public Rectangle[] regions;
  public Rectangle[] hitRegions;
  public short[] tileIndices;
  public short[] indices;
  public int count;
  public int stride;
  public Property[] layers;
  public SaveRecord source;
  public byte mode;
  public int loopCount = 0;
  
  /**
   * The script argument is not stored.
   */
  public SkinElement(ScriptPlayer script, int index, byte kind) {
    this.index = index;
    this.kind = kind;
  }
}
