/*
 * A panel that scrolls a content Container inside an inner Viewport, taking the content size from
 * the context's CONTENT_WIDTH and CONTENT_HEIGHT. On each bounds change, layoutBars grows the
 * content to fill the visible area where needed and rebuildBars discards and recreates the scroll
 * bars. onBoundsChanged then places the bars in 16-pixel strips along the right and bottom edges
 * and gives the viewport the remaining area. Scrolling arrives through onScroll or the SCROLL_X
 * and SCROLL_Y properties and ends in Viewport.updateOffset, which moves the container by the bar
 * positions. A bar field is null while that bar is not needed.
 */
package core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

public final class ScrollPane extends SkinnedPanel {
   /**
    * Recreated on every layout by rebuildBars; null when that direction does not scroll.
    */
   private ScrollBar verticalBar;
   private ScrollBar horizontalBar;
   private Viewport viewport;
   /**
    * Assigned by the Viewport constructor, so it exists only after the viewport has been built.
    */
   private Container container;

   public ScrollPane(Widget widget) {
      super(widget);
      this.cacheEnabled = false;
      // No layout manager: onBoundsChanged sets the bounds of the bars and viewport by hand.
      this.setLayout(null);
      this.viewport = new Viewport(widget);
      this.add(this.viewport);
   }

   private final class Viewport extends TintedPanel {
      public final ScrollPane pane;

      Viewport(Widget widget) {
         super(widget);
         this.pane = ScrollPane.this;
         ScrollPane.this.container = new Container() {
         };
         this.add(ScrollPane.this.container);
      }

      public final void onResize(Rectangle area) {
         // The area is ignored; the viewport resizes the content from the properties and reapplies
         // the current scroll offset.
         this.updateOffset(true);
      }

      // Moves the content so that the visible part matches the scroll bar positions.
      public final void updateOffset(boolean resizeContent) {
         int contentWidth = this.owner.getInt(PropertyKeys.CONTENT_WIDTH);
         int contentHeight = this.owner.getInt(PropertyKeys.CONTENT_HEIGHT);
         double offsetY = 0.0;
         double offsetX = 0.0;
         if (this.pane.verticalBar != null) {
            // Maps bar position to pixels. With content 1000, viewport 200, maxPosition 800 and
            // position 400 the offset is 800 / 800 * 400 = 400.
            offsetY = (double)(contentHeight - this.pane.viewport.getSize().height) / this.pane.verticalBar.maxPosition * this.pane.verticalBar.position;
         }

         if (this.pane.horizontalBar != null) {
            // Same mapping as the vertical case, using the width values.
            offsetX = (double)(contentWidth - this.pane.viewport.getSize().width) / this.pane.horizontalBar.maxPosition * this.pane.horizontalBar.position;
         }

         if (resizeContent) {
            this.pane.container.setSize(contentWidth, contentHeight);
         }

         // The container is moved by the negated, rounded offset, so scrolling down or right
         // shifts the content up or left within the viewport.
         this.pane.container.setLocation(-(int)Math.round(offsetX), -(int)Math.round(offsetY));
      }

      public final void paintContent(Graphics g) {
         Dimension size = this.getSize();
         // Painted at the viewport's own size, so the pane's background and image cover only the
         // area left beside the bars.
         this.pane.paintBackground(g, 0, 0, size.width, size.height);
         this.pane.paintBackgroundImage(g, 0, 0, size.width, size.height);
      }

      public final void paintOverlay(Graphics g) {
         if (this.owner.contains(PropertyKeys.BORDER)) {
            Dimension size = this.getSize();
            this.pane.paintBorder(g, size.width, size.height);
         }

      }
   }

   public final void setCursor(Cursor cursor) {
      super.setCursor(cursor);
      if (this.verticalBar != null) {
         // The bars keep the default cursor whatever cursor is set on the pane.
         this.verticalBar.setCursor(Cursor.getDefaultCursor());
      }

      if (this.horizontalBar != null) {
         this.horizontalBar.setCursor(Cursor.getDefaultCursor());
      }

   }

   public final void updateCacheFlags() {
      if (this.viewport != null) {
         this.viewport.updateBufferState();
      }

      if (this.verticalBar != null) {
         this.verticalBar.update();
      }

      if (this.horizontalBar != null) {
         this.horizontalBar.update();
      }

   }

   public final Dimension getContentSize() {
      // With SIZE_MODE 1 the full content size is reported; any other value gives the visible
      // viewport size.
      return this.context.getByte(PropertyKeys.SIZE_MODE) == 1 ? this.container.getSize() : this.viewport.getSize();
   }

   public final void onStateChange(Object key) {
      // Only bars that already exist get the new thickness; bars created later read the property
      // themselves.
      if (key.equals(PropertyKeys.SCROLLBAR_THICKNESS)) {
         int thickness = this.context.getInt(PropertyKeys.SCROLLBAR_THICKNESS);
         if (this.verticalBar != null) {
            this.verticalBar.thickness = thickness;
         }

         if (this.horizontalBar != null) {
            this.horizontalBar.thickness = thickness;
         }
      } else if (key.equals(PropertyKeys.SCROLL_X)) {
         int position = this.context.getInt(PropertyKeys.SCROLL_X);
         // A requested position beyond the bar's maxPosition is ignored.
         if (this.horizontalBar != null && this.horizontalBar.maxPosition >= position) {
            this.horizontalBar.scrollTo(position);
            this.context.refresh();
         }
      } else if (key.equals(PropertyKeys.SCROLL_Y)) {
         int position = this.context.getInt(PropertyKeys.SCROLL_Y);
         if (this.verticalBar != null && this.verticalBar.maxPosition >= position) {
            this.verticalBar.scrollTo(position);
            this.context.refresh();
         }
      }
   }

   public final Container getContentPane() {
      return this.container;
   }

   public final Component getPaintTarget() {
      return this.container;
   }

   // Grows the content to at least the visible area, then decides which bars are needed.
   public final void layoutBars(Rectangle area) {
      int height = this.context.getInt(PropertyKeys.CONTENT_HEIGHT);
      int width = this.context.getInt(PropertyKeys.CONTENT_WIDTH);
      boolean changed = false;
      // The first three cases grow the content to exactly the visible size where it falls short.
      // The last two leave 16 pixels for the other bar. Example: area 300x200 with content 100x100
      // becomes 300x200 and needs no bars.
      if (height < area.height && width < area.width) {
         height = area.height;
         width = area.width;
         changed = true;
      } else if (width == area.width && height < area.height) {
         height = area.height;
         changed = true;
      } else if (height == area.height && width < area.width) {
         width = area.width;
         changed = true;
      } else if (width < area.width - 16) {
         width = area.width - 16;
         changed = true;
      } else if (height < area.height - 16) {
         height = area.height - 16;
         changed = true;
      }

      if (changed) {
         this.context.putInt(PropertyKeys.CONTENT_HEIGHT, height);
         this.context.putInt(PropertyKeys.CONTENT_WIDTH, width);
      }

      // Once one bar is needed it takes 16 pixels, so the other is needed as soon as its dimension
      // exceeds the area minus 16. Example: area 300x200 with content 290x500 needs both, since
      // 290 > 284.
      if (height > area.height && width > area.width) {
         this.rebuildBars(true, true, area, height, width);
      } else if (height > area.height) {
         this.rebuildBars(true, width > area.width - 16, area, height, width);
      } else if (width > area.width) {
         this.rebuildBars(height > area.height - 16, true, area, height, width);
      } else {
         this.rebuildBars(false, false, area, height, width);
      }

   }

   public final void rebuildBars(boolean vertical, boolean horizontal, Rectangle area, int height, int width) {
      // Old bars are always removed first, so the pane never holds more than one bar per
      // direction.
      if (this.verticalBar != null) {
         this.remove(this.verticalBar);
         this.verticalBar = null;
      }

      if (this.horizontalBar != null) {
         this.remove(this.horizontalBar);
         this.horizontalBar = null;
      }

      if (vertical) {
         this.createVerticalBar(horizontal, area, height, width);
      }

      if (horizontal) {
         this.createHorizontalBar(vertical, area, height, width);
      }

      this.repaint();
   }

   public final void createVerticalBar(boolean otherBar, Rectangle area, int height, int width) {
      // When the other bar is present, its 16 pixels add to the scroll range and shrink the
      // visible share. Example: height 500 and area 200 with a horizontal bar give range 316 and
      // ratio 184 / 500 = 0.368.
      int range = height - area.height + (otherBar ? 16 : 0);
      int visible = area.height;
      int reserved = otherBar ? 16 : 0;
      double ratio = (double)(visible - reserved) / height;
      this.verticalBar = new ScrollBar(1, 0, range, ratio, this.context.getInt(PropertyKeys.SCROLLBAR_THICKNESS), this);
      this.add(this.verticalBar);
      this.verticalBar.update();
   }

   public final void createHorizontalBar(boolean otherBar, Rectangle area, int height, int width) {
      // Mirror of createVerticalBar, using widths and the vertical bar's 16-pixel strip.
      int range = width - area.width + (otherBar ? 16 : 0);
      int visible = area.width;
      int reserved = otherBar ? 16 : 0;
      double ratio = (double)(visible - reserved) / width;
      this.horizontalBar = new ScrollBar(0, 0, range, ratio, this.context.getInt(PropertyKeys.SCROLLBAR_THICKNESS), this);
      this.add(this.horizontalBar);
      this.horizontalBar.update();
   }

   public final void onBoundsChanged(Rectangle area) {
      this.layoutBars(area);
      if (this.verticalBar != null) {
         // Bars are placed in fixed 16-pixel strips, and each is shortened by 16 when the other
         // bar is present so the corner is left empty.
         this.verticalBar.setLocation(area.width - 16, 0);
         this.verticalBar.setSize(16, area.height - (this.horizontalBar != null ? 16 : 0));
      }

      if (this.horizontalBar != null) {
         this.horizontalBar.setLocation(0, area.height - 16);
         this.horizontalBar.setSize(area.width - (this.verticalBar != null ? 16 : 0), 16);
      }

      this.viewport.setLocation(0, 0);
      // The viewport gets what the bars leave; onResize then resizes the content and reapplies the
      // scroll offset.
      this.viewport.setSize(area.width - (this.verticalBar != null ? 16 : 0), area.height - (this.horizontalBar != null ? 16 : 0));
      this.viewport.onResize(area);
   }

   public final void onScroll() {
      // Scrolling only moves the content; its size is left as it is.
      this.viewport.updateOffset(false);
   }
}
