/*
 * Keeps up to four stacked image buttons in one bar, indexed by a state byte, and shows only the
 * button whose index equals the context's attrId63 value. The mouse handlers pick a new state
 * through applyFirstAvailable, which falls back to state 0 when a slot is empty, and then forward
 * each event to context.listener. A non-empty attrId65 string groups bars: pressing one clears
 * attrId80 and resets the state of other kind-7 views that have the same string.
 */
package core;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public final class ButtonBar extends SkinnedPanel implements MouseListener, MouseMotionListener {
	/**
	 * The slot index is the state value, so slots run from 0 to 3 and a key outside that range
	 * fails in applyFirstAvailable with an index error.
	 */
	public ImagePanel[] buttons = new ImagePanel[4];
	/**
	 * Holds the last attrId63 value seen in onStateChange and starts at 0, which matches addButton
	 * making only slot 0 visible at first.
	 */
	private int selected = 0;
	public ButtonBar(Widget c) {
		super(c);
		cacheEnabled = false;
		setLayout(null);
		this.mouseHandler = this;
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * Also registers context.listener for mouse, motion and focus events on the button, so the
	 * listener hears them as well as this bar. Reusing an occupied slot replaces the array
	 * reference, but the earlier button stays a child.
	 */
	public final void addButton(ImagePanel b, byte k) {
		b.addMouseListener(context.listener);
		b.addMouseMotionListener(context.listener);
		b.addFocusListener(context.listener);
		buttons[k] = b;
		b.setVisible(k == 0);
		this.add(b);
		this.attachMouseHandler(b);
	}

	public final void onBoundsChanged(Rectangle r) {
		// Every button gets the full width and height of r, so all slots cover the same area and
		// only visibility tells them apart.
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				buttons[i].context.putInt(attrId7, r.width);
				buttons[i].context.putInt(attrId8, r.height);
				buttons[i].context.updateBounds();
				buttons[i].context.refresh();
			}
		}
	}

	public final void onStateChange(Object key) {
		if (key.equals(attrId63)) {
			byte state = context.getByte(attrId63);
			// A repeated put of the same state is ignored, so it costs no repaint.
			if (selected != state) {
				selected = state;
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i] != null) {
						boolean v = i == selected;
						if (buttons[i].isVisible() != v) {
							buttons[i].setVisible(v);
						}
					}
				}
				repaint(0L);
			}
		}
	}

	public final void mouseEntered(MouseEvent e) {
		if (context.getString(attrId65).length() == 0 && context.parent != null) {
			context.parent.setVisible(true);
		}
		if (context.getBoolean(attrId80)) {
			// With attrId80 set the bar prefers state 3, then 2, then 0; for example, buttons only
			// in slots 0 and 2 give state 2.
			applyFirstAvailable(new byte[] {3, 2, 0});
		}
		else {
			applyFirstAvailable(new byte[] {1, 0});
		}
		context.listener.mouseEntered(e);
	}

	public final void mouseExited(MouseEvent e) {
		if (context.getString(attrId65).length() == 0 && context.parent != null) {
			context.parent.setVisible(false);
		}
		if (context.getBoolean(attrId80)) {
			applyFirstAvailable(new byte[] {2, 0});
		}
		else {
			// Writes state 0 directly, even when slot 0 has no button.
			context.putByte(attrId63, (byte) 0);
		}
		context.listener.mouseExited(e);
	}

	public final void mousePressed(MouseEvent e) {
		if (context.getString(attrId65).length() > 0 && !context.getBoolean(attrId66)) {
			Widget view;
			Widget[] views = AppState.engine.views.getDistinctOwners();
			for (int i = 0, n = views.length; i < n; i++) {
				view = views[i];
				// Only other views of kind 7 with the same attrId65 string are reset, and the
				// equals check keeps this bar out of the sweep before it sets its own attrId80
				// below.
				if (view.getCell(attrId1).kind == 7 && view.getString(attrId65).equals(context.getString(attrId65)) && !view.equals(context)) {
					view.putBoolean(attrId80, false);
					view.putByte(attrId63, (byte) 0);
					if (view.parent != null) {
						view.parent.setVisible(false);
					}
				}
			}
			context.putBoolean(attrId80, true);
			applyFirstAvailable(new byte[] {3, 2, 0});
			if (context.parent != null) {
				context.parent.setVisible(true);
			}
		}
		else {
			// When ungrouped, or grouped with attrId66 set, a press shows state 2 if that slot has
			// a button, else state 0.
			applyFirstAvailable(new byte[] {2, 0});
		}
		context.listener.mousePressed(e);
	}

	public final void mouseReleased(MouseEvent e) {
		if (context.getString(attrId65).length() == 0) {
			applyFirstAvailable(new byte[] {1, 0});
		}
		context.listener.mouseReleased(e);
	}

	public final void mouseClicked(MouseEvent e) {
		context.listener.mouseClicked(e);
	}

	public final void mouseDragged(MouseEvent e) {
	}

	public final void mouseMoved(MouseEvent e) {
		context.listener.mouseMoved(e);
	}

	/**
	 * Pushes the same cursor to each button so the whole bar shows it.
	 */
	public final void setCursor(Cursor c) {
		super.setCursor(c);
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] != null) {
				buttons[i].setCursor(c);
			}
		}
	}

	// Selects the first state in keys that has a button.
	private void applyFirstAvailable(byte[] keys) {
		for (int i = 0; i < keys.length; i++) {
			// Keys are tried in order; if none has a button, attrId63 is left unchanged.
			if (buttons[keys[i]] != null) {
				context.putByte(attrId63, keys[i]);
				break;
			}
		}
	}

	/**
	 * Recomputes the state from attrId65 and attrId80 alone: 2 when the string is non-empty and
	 * attrId80 is set, else 0, with slot 0 as the fallback when slot 2 is empty.
	 */
	public final void refreshState() {
		byte state = 0;
		String s = context.getString(attrId65);
		if (s != null && s.length() > 0 && context.getBoolean(attrId80)) {
			state = 2;
		}
		applyFirstAvailable(new byte[] {state, 0});
	}

}
