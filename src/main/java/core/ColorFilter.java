/*
 * Image filter that lowers the alpha of pixels to an opacity level read from its widget. The
 * transparency mode attribute picks which pixels: all of them (0), those within tolerance of a
 * listed color (1), those outside it (2), or a horizontal or vertical alpha ramp (3 to 6). Pixels
 * equal to AppState.transparentColor always become fully transparent. Mode 0 is handled per batch
 * in filterRGBPixels; the other modes go through filterRGB one pixel at a time.
 */
package core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.ColorModel;
import java.awt.image.RGBImageFilter;
import java.util.Vector;

/**
 * Farbfilter, der Pixel abhaengig von Filter-Level, Filter-Modus, Toleranz
 * und Vergleichsfarben des Objekts mit einer Alpha-Maske versieht.
 *
 **/

public final class ColorFilter extends RGBImageFilter implements PropertyKeys {
private Widget owner;
private Sizeable sizeSource;
private int level, colorMask;
private double ratio;
private boolean matched = false;
private Color pixelColor;
public ColorFilter(Widget ownerWidget, Sizeable source) {
	owner = ownerWidget;
	sizeSource = source;
	setLevel(owner.getInt(attrId19));
	// Forces per-pixel filtering with real coordinates, which the ramp modes need.
	canFilterIndexColorModel = false;
	}
public final void setLevel(int level) {
	this.level = level; ratio = 0D;
	byte matchType = owner.getByte(attrId20);
	Dimension dim = sizeSource.getPreferredSize();
	// Ramp step per pixel from level up to 255, taken across the preferred size at the time of the
	// call: level 55 over width 200 gives 1.0.
	if (matchType == 3) ratio = (255D-level) / dim.width;
	else if (matchType == 4) ratio = (255D-level) / dim.width;
	else if (matchType == 5) ratio = (255D-level) / dim.height;
	else if (matchType == 6) ratio = (255D-level) / dim.height;
	}
public final void filterRGBPixels(int x, int y, int w, int h, int[] pixels, int off, int scansize) {
	// Each batch starts from the plain level mask; the ramp modes then overwrite it for each
	// pixel.
	setColorMask(level);
	if (owner.getByte(attrId20) == 0) {
		int pos = off;
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				if (pixels[pos] == AppState.transparentColor) pixels[pos] = 0;
				else pixels[pos] &= colorMask;
				pos ++;
				}
			// Skips the padding between the end of one row and the start of the next row in the
			// array.
			pos += (scansize-w);
			}
		consumer.setPixels(x, y, w, h, ColorModel.getRGBdefault(), pixels, off, scansize);
		return;
		}
	super.filterRGBPixels(x, y, w, h, pixels, off, scansize);
	}
public final int filterRGB(int x, int y, int rgb) {
	matched = false;
	byte matchType = owner.getByte(attrId20);
	// A transparent pixel gets alpha 0 without changing the mask that later pixels of the batch use.
	if (rgb == AppState.transparentColor) return rgb & 0x00FFFFFF;
	else if (ratio > 0D) {
		matched = true;
		// With level 55 and ratio 1.0, mode 4 gives alpha 55 at x 0 and 255 at x 200; mode 3 runs
		// the other way.
		if (matchType == 3) setColorMask(255 - (int) Math.round(x * ratio));
		else if (matchType == 4) setColorMask(level + (int) Math.round(x * ratio));
		else if (matchType == 5) setColorMask(level + (int) Math.round(y * ratio));
		else if (matchType == 6) setColorMask(255 - (int) Math.round(y * ratio));
	} else {
		pixelColor = new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 0) & 0xFF);
		if (matchType == 1) matched = matchesColor(pixelColor);
		else if (matchType == 2) matched = !matchesColor(pixelColor);
		}
	return matched ?
		(rgb & colorMask) :
		rgb;
	}
private void setColorMask(int level) {
	// Puts level in the alpha byte and keeps the RGB bits, so 128 gives 0x80FFFFFF; ANDing an
	// opaque pixel with that mask sets its alpha to level.
	colorMask = (int) Long.parseLong(Integer.toHexString(level) + "FFFFFF", 16);
	}
private boolean matchesColor(Color color) {
	Vector colors;
	// An empty color list matches nothing, so mode 1 masks no pixel and mode 2 masks every pixel.
	if ((colors = owner.getVector(attrId22)).size() > 0) {
		int tol = owner.getInt(attrId21);
		for (int i=0; i<colors.size(); i++) {
			Color targColor = (Color) colors.elementAt(i);
			// Each channel must be within the tolerance: with tolerance 10, red 100 matches 110
			// but not 111.
			if (
				Math.abs(targColor.getRed() - color.getRed()) <= tol &&
				Math.abs(targColor.getGreen() - color.getGreen()) <= tol &&
				Math.abs(targColor.getBlue() - color.getBlue()) <= tol
				) return true;
			}
		return false;
		}
	else return false;
	}
}
