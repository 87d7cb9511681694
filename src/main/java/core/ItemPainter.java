/*
 * Paints its widget over the full panel size: background, then background image, then a border
 * when the widget has one.
 */
package core;

import java.awt.Dimension;
import java.awt.Graphics;

public final class ItemPainter extends SkinnedPanel {

public ItemPainter(Widget item) {
	super(item);
	}

public final void paintContent(Graphics g) {
	Dimension dim = getSize();
	paintBackground(g, 0, 0, dim.width, dim.height);
	paintBackgroundImage(g, 0, 0, dim.width, dim.height);
	if (context.contains(attrId18)) paintBorder(g, dim.width, dim.height);
	}

}
