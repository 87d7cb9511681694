/*
 * Serves as the base for text-like panels: widgets of kind 8 or 9 become editable, get a caret and
 * register this object for key, mouse and focus events, while any other kind stays a plain painted
 * panel. keyPressed turns editing keys into calls on empty hook methods that subclasses fill in,
 * and sets handledKey so the following keyTyped inserts nothing for that key. Gaining focus shows
 * the caret, and losing it hides the caret and commits the edit. nextFocus cycles focus through
 * the editable fields that share this widget's attrId2 cell.
 */
package core;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public abstract class InputField extends SkinnedPanel implements KeyListener, MouseListener, MouseMotionListener, FocusListener {
	public Rectangle bounds;
	public FontMetrics metrics;
	public Divider caret;
	/**
	 * Set by keyPressed for keys it acts on and read by keyTyped; each keyPressed resets it to
	 * false first.
	 */
	public boolean handledKey;
	public boolean editable = false;

	public InputField(Widget c) {
		super(c);
		byte t = c.getCell(attrId1).kind;
		// Only kinds 8 and 9 get listeners, so other kinds never receive keys, and their caret
		// stays null.
		if (t == 9 || t == 8) {
			editable = true;
			caret = new Divider();
			caret.setBackground(c.getColor(attrId69));
			this.addKeyListener(this);
			this.addMouseListener(this);
			this.addMouseMotionListener(this);
			this.addFocusListener(this);
			this.add(caret);
			caret.setVisible(false);
			this.cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		}
	}

	public final void nextFocus() {
		// Candidates are all widgets found for the same attrId2 cell; only kinds 8 and 9 are kept,
		// then ordered by sortAndGroup.
		Vector fields = AppState.engine.views.findAllByKey(context.getCell(attrId2), false);
		ViewList avail = new ViewList();
		Widget f;
		for (int i = 0; i < fields.size(); i++) {
			f = (Widget)fields.elementAt(i);
			byte k = f.getCell(attrId1).kind;
			if (k == 8 || k == 9) {
				avail.add(f.panel);
			}
		}
		avail.sortAndGroup();
		int i = avail.indexOf(this);
		// Wraps to the first field after the last; with three fields and this one at index 2,
		// focus goes to index 0.
		InputField next = (InputField)avail.views[i < avail.count - 1 ? i + 1 : 0];
		// Marks the target so its keyTyped inserts nothing until its own next keyPressed clears
		// the flag.
		next.handledKey = true;
		next.requestFocus();
	}

	public final boolean isFocusTraversable() {
		// When AppState.javaOk is set, only editable fields take part in focus traversal;
		// otherwise the Container default decides.
		if (AppState.javaOk) {
			return editable;
		}
		else {
			return super.isFocusTraversable();
		}
	}

	public final void focusGained(FocusEvent e) {
		this.caret.setVisible(true);
	}

	public final void focusLost(FocusEvent e) {
		this.caret.setVisible(false);
		// The edit is committed before context.refresh, so the refresh works from the committed
		// value.
		this.commitEdit();
		context.refresh();
	}

	public void paintContent(Graphics g) {
		Dimension s = this.getSize();
		this.paintBackground(g, 0, 0, s.width, s.height);
		this.paintBackgroundImage(g, 0, 0, s.width, s.height);
		// The selection is drawn over the background and image, and the border last, on top of it.
		this.paintSelection(g);
		this.paintBorder(g, s.width, s.height);
	}

	public void paintSelection(Graphics g) {}

	public final void keyPressed(KeyEvent e) {
		handledKey = false;
		AppState.active = true;
		switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				this.submit(); handledKey = true;
				break;
			case KeyEvent.VK_TAB:
				this.transferFocus(); handledKey = true;
				break;
			case KeyEvent.VK_BACK_SPACE:
				this.deleteBackward(); handledKey = true;
				break;
			case KeyEvent.VK_DELETE:
				this.deleteForward(); handledKey = true;
				break;
			case KeyEvent.VK_LEFT:
				if (e.isShiftDown()) {
					this.extendLeft();
				}
				else {
					this.moveLeft();
				}
				handledKey = true;
				break;
			case KeyEvent.VK_RIGHT:
				if (e.isShiftDown()) {
					this.extendRight();
				}
				else {
					this.moveRight();
				}
				handledKey = true;
				break;
			case KeyEvent.VK_UP:
				if (e.isShiftDown()) {
					this.extendUp();
				}
				else {
					this.moveUp();
				}
				handledKey = true;
				break;
			case KeyEvent.VK_DOWN:
				if (e.isShiftDown()) {
					this.extendDown();
				}
				else {
					this.moveDown();
				}
				handledKey = true;
				break;
		}
		// Ctrl+X, Ctrl+C and Ctrl+V are only marked handled, which keeps keyTyped from inserting
		// their characters; Ctrl+A also selects all. This check runs after the switch, so Ctrl
		// with an arrow key both moves and reaches it.
		if (e.isControlDown()) {
			if (e.getKeyCode() == KeyEvent.VK_X) {
				handledKey = true;
				return;
			}
			else if (e.getKeyCode() == KeyEvent.VK_C) {
				handledKey = true;
				return;
			}
			else if (e.getKeyCode() == KeyEvent.VK_V) {
				handledKey = true;
				return;
			}
			else if (e.getKeyCode() == KeyEvent.VK_A) {
				handledKey = true;
				this.selectAll();
			}
		}
	}

	public final void keyTyped(KeyEvent e) {
		// Any key character not claimed by keyPressed is inserted as a one-character string.
		if (!handledKey) {
			AppState.active = true;
			this.insertText(String.valueOf(e.getKeyChar()));
		}
		else {
			if (e.getKeyCode() == KeyEvent.VK_TAB) {
				this.transferFocus();
			}
		}
	}

	public final void keyReleased(KeyEvent e) {}

	public final void mouseDragged(MouseEvent e) {
		AppState.active = true;
		this.extendSelectionTo(e.getPoint().x, e.getPoint().y);
	}

	public void mousePressed(MouseEvent e) {
		this.requestFocus();
		// The modifiers must equal BUTTON2_MASK exactly; then a press inside the current selection
		// keeps it, and a press elsewhere places the selection at the point. Every other press
		// repositions.
		if (e.getModifiers() == MouseEvent.BUTTON2_MASK) {
			if (!this.hitsSelection(e.getPoint())) {
				this.selectAt(e.getPoint().x, e.getPoint().y);
			}
		}
		else {
			this.selectAt(e.getPoint().x, e.getPoint().y);
		}
	}

	public final void mouseReleased(MouseEvent e) {}

	/**
	 * The hooks below do nothing here; keyPressed, the mouse handlers and focusLost call them, so
	 * a subclass that leaves one out simply ignores that action.
	 */
	public void insertText(String s) {}

	public void extendSelectionTo(int px, int py) {}

	public void submit() {}

	public void deleteBackward() {}

	public void deleteForward() {}

	public void extendLeft() {}

	public void extendRight() {}

	public void extendUp() {}

	public void extendDown() {}

	public void moveLeft() {}

	public void moveRight() {}

	public void moveUp() {}

	public void moveDown() {}

	public void commitEdit() {}

	public void selectAt(int px, int py) {}

	public void selectAll() {}

	/**
	 * Reports no hit by default, so a middle press always repositions unless a subclass overrides
	 * this.
	 */
	public boolean hitsSelection(Point p) {
		return false;
	}

	public final void mouseClicked(MouseEvent e) {}

	public final void mouseEntered(MouseEvent e) {}

	public final void mouseExited(MouseEvent e) {}

	public void mouseMoved(MouseEvent e) {}

	public void onStateChange(Object key) {
		// A change to attrId85 starts handler layer 11.
		if (key.equals(attrId85)) {
			context.listener.startHandler(11);
		}
	}

}
