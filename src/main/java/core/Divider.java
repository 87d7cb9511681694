package core;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Zeichnet am linken Rand eine senkrechte Linie in der Hintergrundfarbe.
 *
 **/

public final class Divider extends Component {
/**
 * This draws a one-pixel vertical line at x 0 over the full height.
 */
public final void paint(Graphics g) {
	g.setColor(getBackground());
	g.drawLine(0, 0, 0, getSize().height);
	}
}
