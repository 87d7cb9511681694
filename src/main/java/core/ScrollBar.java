package core;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * AWT scroll bar of a list, text area or scroll pane. Its position runs from 0 to maxPosition, and
 * every change of it, by the user or by scrollTo, is reported to the owner through onScroll.
 */
public final class ScrollBar extends Scrollbar implements AdjustmentListener {
	public int position;
	public int maxPosition;
	public double thumbRatio;
	/** How far one arrow click moves. */
	public int thickness;
	private SkinnedPanel owner;

	/**
	 * Orientation 1 is vertical and 0 horizontal; thumbRatio is the visible fraction, 0 to 1.
	 */
	public ScrollBar(int orientation, int position, int maxPosition, double thumbRatio, int step, SkinnedPanel owner) {
		super(orientation);
		this.position = position;
		this.maxPosition = maxPosition;
		this.thumbRatio = thumbRatio;
		this.thickness = step;
		this.owner = owner;
		addAdjustmentListener(this);
		update();
	}

	/**
	 * Puts the fields onto the bar. The visible amount is chosen so that it takes thumbRatio of
	 * the whole range, e.g. 3 of 10 rows with maxPosition 7.
	 */
	public final void update() {
		// A ratio of 1 or more, or nothing to scroll, gives a visible amount of 1. The Math.max
		// keeps the thumb from shrinking to nothing.
		int visible = thumbRatio >= 1 || maxPosition <= 0 ? 1 : (int) Math.max(1, Math.round(thumbRatio * maxPosition / (1 - thumbRatio)));
		// AWT caps the value at maximum minus visible, so adding the visible amount lets the value
		// reach maxPosition.
		setValues(position, visible, 0, Math.max(0, maxPosition) + visible);
		// At least 1, so an arrow click always moves even when thickness is 0.
		setUnitIncrement(Math.max(1, thickness));
		setBlockIncrement(visible);
		repaint();
	}

	public final void setThumbRatio(double thumbRatio) {
		this.thumbRatio = thumbRatio;
		update();
	}

	public final void scrollTo(int position) {
		this.position = position;
		// A program-driven setValue fires no AdjustmentEvent, so the owner is told directly and
		// AppState.active stays as it was.
		setValue(position);
		owner.onScroll();
	}

	/**
	 * A move made by the user clears AppState.active, so the owner knows that the bar, not the
	 * caret, was moved.
	 */
	public final void adjustmentValueChanged(AdjustmentEvent e) {
		// The field is read back from the bar, because the user may have moved it past the last
		// scrollTo.
		position = getValue();
		AppState.active = false;
		owner.onScroll();
	}
}
