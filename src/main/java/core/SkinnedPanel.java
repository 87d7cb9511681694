/*
 * Draws one widget as an AWT container, taking its background, gradient, image, border and opacity
 * from the widget's property getters. The constructor links the widget and panel both ways and
 * picks the cursor, and a navigation listener is added unless the style cell has kind 16.
 * updateCacheFlags must run before painting, because it decides whether paint draws directly,
 * skips its own content or builds a colour-filtered image once and reuses it. Opaque panels are
 * double-buffered in update. Subclasses supply paintContent and the empty hooks, and children
 * added through addChild may share one mouse handler.
 */
package core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.FilteredImageSource;

public abstract class SkinnedPanel extends Container implements PropertyKeys, Sizeable {
  /**
   * Source of every property read during painting; the constructor also stores this panel back
   * into context.panel.
   */
  public Widget context;
  public boolean cacheEnabled;
  /**
   * When false, paint skips this panel's own drawing but still paints child components through
   * super.paint.
   */
  public boolean drawable;
  /**
   * True selects the translucent path, where paint draws from cachedImage instead of calling
   * paintContent on the target graphics.
   */
  public boolean cached;
  /**
   * Set when cachedImage must be rebuilt; paint clears it as soon as the rebuild starts.
   */
  public boolean dirty;
  public ColorFilter filter;
  public Image cachedImage;
  public Image backgroundImage;
  /**
   * Offscreen buffer for update, kept between calls and recreated only when the panel size
   * changes.
   */
  public Image offscreenImage;
  public Graphics offscreenGraphics;
  public Rectangle clipRect;
  public Rectangle updateRect;
  /**
   * Shared listener handed to children by attachMouseHandler; null means children get no handler.
   */
  public ButtonBar mouseHandler;
  public Cursor cursor;
  
  public SkinnedPanel(Widget context) {
    this.cacheEnabled = true;
    this.drawable = true;
    this.cached = false;
    this.dirty = false;
    this.mouseHandler = null;
    this.context = context;
    // The search stops at the first non-null valid layer; a single one is enough for the hand
    // cursor.
    boolean hasLayers = false;
    for (int i = 0; i < context.layers.length && !hasLayers; i++)
      if (context.layers[i] != null && context.layers[i].isValid())
        hasLayers = true;
    this.cursor =
        hasLayers ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor
            .getDefaultCursor(); 
    // A null background makes AWT use the parent's background for this container.
    setBackground(null);
    // Goes through the overridden setVisible, which starts the activate handler only when showing,
    // so hiding here starts nothing.
    if (!context.visible)
      setVisible(false);
    context.panel = this;
    if (context.getCell(STYLE).kind != 16)
      addMouseListener(new NavigationHandler(context, this)); 
  }

  public final void addChild(SkinnedPanel child) {
    // Index 0 places the child at the front of the z-order, above earlier children; getContentPane
    // lets subclasses add children to another container.
    getContentPane().add(child, 0);
    attachMouseHandler(child);
  }

  public final void attachMouseHandler(SkinnedPanel child) {
    // A child gets the mouse handler only when this panel already has one; a child added before the
    // handler is set keeps its own cursor and listeners.
    if (this.mouseHandler != null) {
      child.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
      child.mouseHandler = this.mouseHandler;
      child.addMouseListener(this.mouseHandler);
      child.addMouseMotionListener(this.mouseHandler);
    } 
  }

  /**
   * Recomputes the paint mode from the current opacity and flushes the loaded background image so
   * the next paint loads it again. Opacity 128 gives cached and dirty, so the filtered image is
   * rebuilt. Opacity 0 with transparency mode 0 gives drawable false. A missing opacity, a value
   * of 255 or caching disabled leaves the panel painting directly.
   */
  public void updateCacheFlags() {
    if (this.backgroundImage != null) {
      this.backgroundImage.flush();
      this.backgroundImage = null;
    } 
    this.cached = false;
    this.drawable = true;
    this.dirty = false;
    int transparency;
    if (this.cacheEnabled && this.context.contains(OPACITY) && (transparency = this.context.getInt(OPACITY)) < 255) {
      // Fully transparent panels are skipped unless the mode asks otherwise
      if (transparency == 0 && this.context.getByte(TRANSPARENCY_MODE) == 0) {
        this.drawable = false;
        // Returning here leaves cached false, so an invisible panel never builds a filtered image.
        return;
      }
      this.cached = true;
      this.dirty = true;
    } 
  }
  
  public void onStateChange(Object value) {}
  
  public void onScroll() {}
  
  public void onBoundsChanged(Rectangle bounds) {}
  
  public void reload() {}
  
  /**
   * Removes the panel and adds it back at the given index, then revalidates and repaints the
   * parent; order 0 brings the panel to the front.
   */
  public final void setZOrder(int order) {
    Container parent;
    if ((parent = getParent()) != null) {
      parent.remove(this);
      parent.add(this, order);
      parent.validate();
      parent.repaint();
    } 
  }
  
  public Container getContentPane() {
    return this;
  }
  
  public Component getPaintTarget() {
    return this;
  }
    
  public final void paint(Graphics g) {
    try {
      if (this.cacheEnabled && this.drawable) {
        Dimension size = getSize();
        // createImage needs a positive size, so an empty panel is treated as 1 by 1.
        size.width = Math.max(1, size.width);
        size.height = Math.max(1, size.height);
        if (this.cached) {
          // Translucent panels are rendered once into an image and passed through the color filter
          if (this.dirty) {
            this.dirty = false;
            Image td = createImage(size.width, size.height);
            Graphics tg = td.getGraphics();
            // The work image is first filled with the shared transparent colour, so any area
            // paintContent leaves untouched carries that colour into the filter.
            tg.setColor(new Color(AppState.transparentColor));
            tg.fillRect(0, 0, size.width, size.height);
            paintContent(tg);
            tg.dispose();
            if (this.filter == null)
              this.filter = new ColorFilter(this.context, this);
            // The level is set again on every rebuild, so a changed opacity takes effect once
            // dirty is set.
            this.filter.setLevel(this.context.getInt(OPACITY));
            this.cachedImage = createImage(new FilteredImageSource(td.getSource(), this.filter));
          } 
          // Only the clip region is copied from the cached image, using the same coordinates in
          // source and destination; with no clip the whole panel is copied.
          this.clipRect = g.getClipBounds();
          if (this.clipRect == null)
            this.clipRect = new Rectangle(0, 0, size.width, size.height); 
          g.drawImage(this.cachedImage, this.clipRect.x, this.clipRect.y, this.clipRect.x + this.clipRect.width, this.clipRect.y + this.clipRect.height, this.clipRect.x, this.clipRect.y, this.clipRect.x + this.clipRect.width, this.clipRect.y + this.clipRect.height, this);
        } else {
          paintContent(g);
        } 
      } 
      // Children are painted after this panel's content, so they appear on top of it, and they are
      // painted even when drawable is false.
      super.paint(g);
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Overrides the default update so the panel is not cleared before painting. Cached panels are
   * painted straight to g because they already draw from a finished image.
   */
  public final void update(Graphics g) {
    if (!this.cached) {
      // Double buffering through an offscreen image of the panel's size
      Dimension size = getSize();
      this.updateRect = g.getClipBounds();
      if (this.updateRect == null)
        this.updateRect = new Rectangle(0, 0, size.width, size.height); 
      if (this.offscreenImage == null || this.offscreenImage
        .getWidth(this) != size.width || this.offscreenImage
        .getHeight(this) != size.height) {
        this.offscreenImage = createImage(Math.max(1, size.width), Math.max(1, size.height));
        this.offscreenGraphics = this.offscreenImage.getGraphics();
      } 
      paint(this.offscreenGraphics);
      // Only the clip rectangle is copied from the buffer, at identical source and destination
      // coordinates.
      g.drawImage(this.offscreenImage, this.updateRect.x, this.updateRect.y, this.updateRect.x + this.updateRect.width, this.updateRect.y + this.updateRect.height, this.updateRect.x, this.updateRect.y, this.updateRect.x + this.updateRect.width, this.updateRect.y + this.updateRect.height, this);
    } else {
      paint(g);
    } 
  }
  
  public void paintContent(Graphics g) {}
  
  public Dimension getCurrentSize() {
    return getSize();
  }
  
  public void onStop() {}
  
  public void onReset() {}
  
  public final void setVisible(boolean b) {
    // The activate handler (layer 1) is started whenever the component is shown.
    if (b)
      this.context.listener.onActivate(); 
    super.setVisible(b);
  }
  
  /**
   * Type 0 draws nothing, 1 fills with the solid colour and 2 draws a gradient chosen by
   * orientation; any other type draws nothing. Orientation 0 is horizontal and 1 is vertical, 2
   * and 3 are the two diagonals, 4 uses nested rectangles and 5 uses nested ovals.
   */
  public final void paintBackground(Graphics g, int x, int y, int width, int height) {
    byte type;
    if ((type = this.context.getByte(BACKGROUND_TYPE)) == 0)
      return; 
    switch (type) {
      case 1:
        g.setColor(this.context.getColor(BACKGROUND_COLOR));
        g.fillRect(x, y, width, height);
        return;
      case 2:
        break;
      default:
        return;
    } 
    float stepR, stepG, stepB, componentCount;
    Color colorStart = this.context.getColor(GRADIENT_START);
    Color colorEnd = this.context.getColor(GRADIENT_END);
    byte orientation = this.context.getByte(GRADIENT_ORIENTATION);
    int startR = colorStart.getRed();
    int startG = colorStart.getGreen();
    int startB = colorStart.getBlue();
    int endR = colorEnd.getRed();
    int endG = colorEnd.getGreen();
    int endB = colorEnd.getBlue();
    switch (orientation) {
      case 0:
        // Step per pixel column: red 0 to 200 over width 100 gives 2, so column 50 is 100 and the
        // last column 99 is 198. With width 0 the loop does not run.
        stepR = (float) (colorEnd.getRed() - startR) / width;
        stepG = (float) (colorEnd.getGreen() - startG) / width;
        stepB = (float) (colorEnd.getBlue() - startB) / width;
        for (int k = 0; k < width; k++) {
          g.setColor(new Color(Math.round((startR + k * stepR)), Math.round((startG + k * stepG)), Math.round((startB + k * stepB))));
          g.drawLine(k + x, y, k + x, y + height);
        } 
        return;
      case 1:
        stepR = (float) (colorEnd.getRed() - startR) / height;
        stepG = (float) (colorEnd.getGreen() - startG) / height;
        stepB = (float) (colorEnd.getBlue() - startB) / height;
        for (int k = 0; k < height; k++) {
          g.setColor(new Color(Math.round((startR + k * stepR)), Math.round((startG + k * stepG)), Math.round((startB + k * stepB))));
          g.drawLine(x, k + y, x + width, k + y);
        } 
        return;
      case 2:
        // The diagonal is drawn as two halves that start from opposite corners, so each channel
        // uses half the step. Red 0 to 200 with a larger side of 100 gives a step of 1: one half
        // runs 0 to 99 and the other runs 200 down to 101.
        componentCount = Math.max(width, height);
        stepR = ((endR - startR) / componentCount) * 0.5F;
        stepG = ((endG - startG) / componentCount) * 0.5F;
        stepB = ((endB - startB) / componentCount) * 0.5F;
        if (height >= width) {
          float ratio = (float) width / height;
          for (int j = 0; j < height; j++) {
            int offset = Math.round(j * ratio);
            g.setColor(new Color(Math.round((startR + j * stepR)), Math.round((startG + j * stepG)), Math.round((startB + j * stepB))));
            g.drawLine(x, j + y, x + offset, y);
            g.setColor(new Color(Math.round((endR - j * stepR)), Math.round((endG - j * stepG)), Math.round((endB - j * stepB))));
            g.drawLine(x + width - offset, y + height, x + width, y + height - j);
          } 
        } else {
          float ratio = (float) height / width;
          for (int j = 0; j < width; j++) {
            int offset = Math.round(j * ratio);
            g.setColor(new Color(Math.round((startR + j * stepR)), Math.round((startG + j * stepG)), Math.round((startB + j * stepB))));
            g.drawLine(j + x, y, x, y + offset);
            g.setColor(new Color(Math.round((endR - j * stepR)), Math.round((endG - j * stepG)), Math.round((endB - j * stepB))));
            g.drawLine(x + width, y + height - offset, x + width - j, y + height);
          } 
        } 
        // The separating diagonal uses the midpoint colour of each channel, here 0 + round(200 *
        // 0.5) = 100.
        g.setColor(new Color(Math.min(startR, colorEnd.getRed()) + (int)Math.round((Math.abs(startR - colorEnd.getRed()) * 0.5)), Math.min(startG, colorEnd.getGreen()) + (int)Math.round((Math.abs(startG - colorEnd.getGreen()) * 0.5)), Math.min(startB, colorEnd.getBlue()) + (int)Math.round((Math.abs(startB - colorEnd.getBlue()) * 0.5))));
        g.drawLine(x, y + height, x + width, y);
        return;
      // Mirror image of orientation 2: the halves start at the top-right and bottom-left corners,
      // and the midpoint line runs from top-left to bottom-right.
      case 3:
        componentCount = Math.max(width, height);
        stepR = ((endR - startR) / componentCount) * 0.5F;
        stepG = ((endG - startG) / componentCount) * 0.5F;
        stepB = ((endB - startB) / componentCount) * 0.5F;
        if (height >= width) {
          float ratio = (float) width / height;
          for (int j = 0; j < height; j++) {
            int offset = Math.round(j * ratio);
            g.setColor(new Color(Math.round((startR + j * stepR)), Math.round((startG + j * stepG)), Math.round((startB + j * stepB))));
            g.drawLine(x + width - offset, y, x + width, j + y);
            g.setColor(new Color(Math.round((endR - j * stepR)), Math.round((endG - j * stepG)), Math.round((endB - j * stepB))));
            g.drawLine(x, y + height - j, offset + x, y + height);
          } 
        } else {
          float ratio = (float) height / width;
          for (int j = 0; j < width; j++) {
            int offset = Math.round(j * ratio);
            g.setColor(new Color(Math.round((startR + j * stepR)), Math.round((startG + j * stepG)), Math.round((startB + j * stepB))));
            g.drawLine(x + width - j, y, x + width, offset + y);
            g.setColor(new Color(Math.round((endR - j * stepR)), Math.round((endG - j * stepG)), Math.round((endB - j * stepB))));
            g.drawLine(x, y + height - offset, x + j, y + height);
          } 
        } 
        g.setColor(new Color(Math.min(startR, colorEnd.getRed()) + (int)Math.round((Math.abs(startR - colorEnd.getRed()) * 0.5)), Math.min(startG, colorEnd.getGreen()) + (int)Math.round((Math.abs(startG - colorEnd.getGreen()) * 0.5)), Math.min(startB, colorEnd.getBlue()) + (int)Math.round((Math.abs(startB - colorEnd.getBlue()) * 0.5))));
        g.drawLine(x, y, x + width, y + height);
        return;
      case 4: {
        componentCount = Math.max(width, height);
        // Rectangles shrink inward from both sides, so only half the larger side is stepped and
        // the step is doubled. Height 100 with red 0 to 200 gives 50 rectangles with a step of 4,
        // and the innermost is 196.
        stepR = ((endR - startR) / componentCount) * 2.0F;
        stepG = ((endG - startG) / componentCount) * 2.0F;
        stepB = ((endB - startB) / componentCount) * 2.0F;
        if (height >= width) {
          int steps = height / 2;
          float ratio = (float) width / height;
          for (int i = 0; i < steps; i++) {
            int offset = Math.round(i * ratio);
            g.setColor(new Color(Math.round((startR + i * stepR)), Math.round((startG + i * stepG)), Math.round((startB + i * stepB))));
            // Each rectangle is inset by offset horizontally and by i vertically, with offset
            // scaled by the side ratio to keep the aspect.
            g.fillRect(x + offset, y + i, width - 2 * offset, height - 2 * i);
          } 
          return;
        } 
        int steps = width / 2;
        float ratio = (float) height / width;
        for (int i = 0; i < steps; i++) {
          int offset = Math.round(i * ratio);
          g.setColor(new Color(Math.round((startR + i * stepR)), Math.round((startG + i * stepG)), Math.round((startB + i * stepB))));
          g.fillRect(x + i, y + offset, width - 2 * i, height - 2 * offset);
        } 
        return;
      }
      case 5: {
        componentCount = Math.max(width, height);
        stepR = ((endR - startR) / componentCount) * 2.0F;
        stepG = ((endG - startG) / componentCount) * 2.0F;
        stepB = ((endB - startB) / componentCount) * 2.0F;
        // Filling the whole area with the start colour first covers the corners that the ovals
        // leave uncovered.
        g.setColor(colorStart);
        g.fillRect(x, y, width, height);
        if (height >= width) {
          int steps = height / 2;
          float ratio = (float) width / height;
          for (int i = 0; i < steps; i++) {
            int offset = Math.round(i * ratio);
            g.setColor(new Color(Math.round((startR + i * stepR)), Math.round((startG + i * stepG)), Math.round((startB + i * stepB))));
            g.fillOval(x + offset, y + i, width - 2 * offset, height - 2 * i);
          } 
          return;
        } 
        int steps = width / 2;
        float ratio = (float) height / width;
        for (int i = 0; i < steps; i++) {
          int offset = Math.round(i * ratio);
          g.setColor(new Color(Math.round((startR + i * stepR)), Math.round((startG + i * stepG)), Math.round((startB + i * stepB))));
          g.fillOval(x + i, y + offset, width - 2 * i, height - 2 * offset);
        } 
        return;
      }
    } 
  }
  
  public final void paintBackgroundImage(Graphics g, int x, int y, int width, int height) {
    try {
      String url;
      // An empty property means no image. The image is loaded once and kept in backgroundImage
      // until updateCacheFlags flushes it.
      if (!(url = this.context.getString(BACKGROUND_IMAGE)).equals("")) {
        if (this.backgroundImage == null)
          this.backgroundImage = AppState.engine.loadImage(url, this, true); 
        if (this.backgroundImage != null) {
          switch (this.context.getByte(BACKGROUND_IMAGE_MODE)) {
            // Mode 0 centres the image at its natural size, so a larger image gets negative
            // offsets and is cropped on all sides.
            case 0: {
              int offsetX = (width - this.backgroundImage.getWidth(this)) / 2;
              int offsetY = (height - this.backgroundImage.getHeight(this)) / 2;
              g.drawImage(this.backgroundImage, x + offsetX, y + offsetY, this);
              break;
            }
            // Mode 1 stretches the image to fill the whole area.
            case 1:
              g.drawImage(this.backgroundImage, x, y, width, height, this);
              break;
            case 2: {
              int w = this.backgroundImage.getWidth(this);
              int h = this.backgroundImage.getHeight(this);
              // Ceiling division: width 250 with a 100-pixel image gives 3 columns, the last one
              // 50 wide.
              int xCount = width / w + ((width % w > 0) ? 1 : 0);
              int yCount = height / h + ((height % h > 0) ? 1 : 0);
              for (int i = 0; i < xCount; i++) {
                for (int j = 0; j < yCount; j++) {
                  int stepX = x + i * w;
                  int stepY = y + j * h;
                  // Edge tiles are clipped to the remaining space and take their pixels from the
                  // image's top-left corner.
                  int stepW = Math.min(w, width - w * i);
                  int stepH = Math.min(h, height - h * j);
                  g.drawImage(this.backgroundImage, stepX, stepY, stepX + stepW, stepY + stepH, 0, 0, stepW, stepH, this);
                } 
              } 
              break;
            }
            default:
              break;
          }
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  /**
   * Kinds 1 and 2 draw a two-pixel bevel, kind 3 draws overlapping rectangles and kind 4 fills
   * each side with its own width; any other kind draws nothing.
   */
  public final void paintBorder(Graphics g, int width, int height) {
    BorderStyle border = this.context.getBorder(BORDER);
    switch (border.kind) {
      case 1:
        // The bottom and right lines run the full length and are drawn first. The top and left
        // lines stop one pixel short, so the top-right and bottom-left corner pixels keep the
        // bottom-right colour.
        g.setColor(border.bottomRight);
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.drawLine(width - 1, 0, width - 1, height - 1);
        g.setColor(border.topLeft);
        g.drawLine(0, 0, width - 2, 0);
        g.drawLine(0, 0, 0, height - 2);
        g.setColor(border.innerTopLeft);
        g.drawLine(1, 1, 1, height - 2);
        g.drawLine(1, 1, width - 2, 1);
        g.setColor(border.innerBottomRight);
        g.drawLine(width - 2, 1, width - 2, height - 2);
        g.drawLine(1, height - 2, width - 2, height - 2);
        return;
      case 2:
        g.setColor(border.lowerOuter);
        g.drawLine(0, height - 1, width - 1, height - 1);
        g.drawLine(width - 1, 0, width - 1, height - 1);
        g.setColor(border.upperOuter);
        g.drawLine(0, 0, width - 2, 0);
        g.drawLine(0, 0, 0, height - 2);
        g.setColor(border.upperInner);
        g.drawLine(1, 1, 1, height - 2);
        g.drawLine(1, 1, width - 2, 1);
        g.setColor(border.lowerInner);
        g.drawLine(width - 2, 1, width - 2, height - 2);
        g.drawLine(1, height - 2, width - 2, height - 2);
        return;
      case 3:
        // Two outer rectangles are drawn at insets 0 and 1, then the inner colour redraws the
        // rectangle at 0 one pixel smaller. This replaces the outer top and left edges and leaves
        // a one-pixel line of the outer colour along the bottom and right.
        g.setColor(border.outerColor);
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawRect(1, 1, width - 3, height - 3);
        g.setColor(border.innerColor);
        g.drawRect(0, 0, width - 2, height - 2);
        return;
      case 4:
        // All four sides share one colour, so the overlap at the corners does not depend on
        // drawing order; a side with width 0 is skipped.
        g.setColor(border.fillColor);
        if (border.topWidth > 0)
          g.fillRect(0, 0, width, border.topWidth); 
        if (border.leftWidth > 0)
          g.fillRect(0, 0, border.leftWidth, height); 
        if (border.bottomWidth > 0)
          g.fillRect(0, height - border.bottomWidth, width, border.bottomWidth); 
        if (border.rightWidth > 0)
          g.fillRect(width - border.rightWidth, 0, border.rightWidth, height); 
        return;
    } 
  }
}
