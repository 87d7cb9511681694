package core;

import java.awt.Rectangle;

/**
 * Plain data holder for one step of an event script; all fields are public and, apart from index
 * and kind, start at their defaults. Each kind of step fills only the fields it reads.
 */
public final class SkinElement {
  public int index;
  public byte kind;
  public Cell target;
  public byte action;
  public String frame;
  public Rectangle bounds;
  public boolean relative;
  public byte jumpMode;
  public int repeats;
  public Rectangle[] offsets;
  public Rectangle[] positions;
  public short[] frameDelays;
  public short[] frameCounts;
  public int jump;
  public int delay;
  public Property[] properties;
  public SaveRecord command;
  public byte shopAction;
  public int loopCount = 0;
  
  /**
   * The script argument is not stored.
   */
  public SkinElement(ScriptPlayer script, int index, byte kind) {
    this.index = index;
    this.kind = kind;
  }
}
