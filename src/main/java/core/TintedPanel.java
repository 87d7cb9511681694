/*
 * Draws its content, optionally through a ColorFilter at the level stored in the owner's attrId19.
 * updateBufferState decides from that value whether paint draws directly, draws a cached filtered
 * image, or skips the content, and paint rebuilds the cached image only while dirty is set.
 * Children and the overlay are drawn after the content in every case.
 */
package core;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.FilteredImageSource;

public abstract class TintedPanel extends Container implements PropertyKeys, Sizeable {
	public Widget owner;
	public boolean enabled = true;
	public boolean painting = true;
	public boolean useBuffer = false;
	public boolean dirty = false;
	public ColorFilter filter;
	public Image bufferedImage;
	public Rectangle clipBounds;

	public TintedPanel(Widget c) {
		this.owner = c;
		this.filter = new ColorFilter(c, this);
	}

	public final Dimension getCurrentSize() {
		return getSize();
	}

	/**
	 * Must run before buffered painting takes effect; for example, attrId19 at 128 gives a
	 * filtered buffer, 255 or no attrId19 gives direct painting, and 0 with attrId20 byte 0 gives
	 * no content at all.
	 */
	public final void updateBufferState() {
		useBuffer = false;
		painting = true;
		dirty = false;
		int a;
		if (enabled && owner.contains(attrId19) && (a = owner.getInt(attrId19)) < 255) {
			if (a == 0) {
				if (owner.getByte(attrId20) == 0) {
					painting = false;
					return;
				}
			}
			useBuffer = true;
			dirty = true;
		}
	}

	public final void paint(Graphics g) {
		try {
			Dimension size;
			if (enabled && painting) {
				size = getSize();
				if (useBuffer) {
					Graphics g2;
					if (dirty) {
						dirty = false;
						// Filled with a fixed colour first, so areas that paintContent leaves
						// untouched hold that colour before filtering.
						Image buffer = createImage(size.width, size.height);
						g2 = buffer.getGraphics();
						g2.setColor(new Color(0xfffd99fd));
						g2.fillRect(0, 0, size.width, size.height);
						this.paintContent(g2);
						g2.dispose();
						if (filter == null) {
							filter = new ColorFilter(owner, this);
						}
						filter.setLevel(owner.getInt(attrId19));
						bufferedImage = createImage(new FilteredImageSource(buffer.getSource(), filter));
					}
					// Only the clip rectangle is copied from the cached image to the same place,
					// and with no clip the full panel is used.
					clipBounds = g.getClipBounds();
					if (clipBounds == null) {
						clipBounds = new Rectangle(0, 0, size.width, size.height);
					}
					g.drawImage(bufferedImage, clipBounds.x, clipBounds.y, clipBounds.x + clipBounds.width, clipBounds.y + clipBounds.height, clipBounds.x, clipBounds.y, clipBounds.x + clipBounds.width, clipBounds.y + clipBounds.height, null);
				}
				else {
					this.paintContent(g);
				}
			}
			super.paint(g);
			this.paintOverlay(g);
		} catch (Exception ex) {ex.printStackTrace();}
	}

	public void paintContent(Graphics g) {}

	public void paintOverlay(Graphics g) {}

	/**
	 * Calls paint directly, skipping the background clear of the default AWT update.
	 */
	public final void update(Graphics g) {
		this.paint(g);
	}

}
