/*
 * Exercises the input widgets of the sample site through key and mouse events and checks their
 * stored values, scroll bars, parents and handler documents. Each test opens its site first;
 * widgets are looked up afterwards, so they belong to that site. Several checks use a second small
 * site built with SiteWriter to test one widget alone.
 */
import static org.junit.Assert.*;

import core.AppState;
import core.DropdownList;
import core.EditField;
import core.ScrollBar;
import core.TextEditor;
import core.Widget;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** Edit field, text area, dropdown and list box, check box and radio buttons. */
public class InputTest extends SiteFixture {

	/**
	 * Sends the key with no character, as arrow and editing keys arrive, the given number of
	 * times.
	 */
	private static void keys(Widget w, int code, int modifiers, int times) {
		for (int i = 0; i < times; i++) key(w.panel, code, KeyEvent.CHAR_UNDEFINED, modifiers);
	}

	@Test
	public void editFieldTypingCaretSelectionDeletionPasswordAndMaximum() throws Exception {
		open(sample());
		Widget name = widget(8, 3);
		type(name.panel, "hello");
		assertEquals("hello", name.getString(attrId85));
		BufferedImage img = paint(name.panel);
		int dark = 0;
		// At least ten black pixels inside the field box show that the typed text is drawn.
		for (int x = 3; x < 60; x++) for (int y = 3; y < 19; y++) if (rgb(img, x, y) == 0) dark++;
		assertTrue("typed text is drawn", dark > 10);
		// Two left arrows from the end put the caret between "hel" and "lo", so X goes there.
		keys(name, KeyEvent.VK_LEFT, 0, 2);
		type(name.panel, "X");
		assertEquals("helXlo", name.getString(attrId85));
		// Shift with two left arrows selects "lX"; typing Y replaces the selection, leaving "he" +
		// "Y" + "lo".
		keys(name, KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK, 2);
		type(name.panel, "Y");
		assertEquals("heYlo", name.getString(attrId85));
		// Ctrl+A selects everything, so one Delete empties the field.
		key(name.panel, KeyEvent.VK_A, 'a', InputEvent.CTRL_MASK);
		keys(name, KeyEvent.VK_DELETE, 0, 1);
		assertEquals("", name.getString(attrId85));
		// "abc" less its last character is "ab"; two left arrows reach the start, and Delete
		// removes the "a".
		type(name.panel, "abc");
		keys(name, KeyEvent.VK_BACK_SPACE, 0, 1);
		keys(name, KeyEvent.VK_LEFT, 0, 2);
		keys(name, KeyEvent.VK_DELETE, 0, 1);
		assertEquals("b", name.getString(attrId85));

		Widget pass = widget(8, 5);
		// The ninth character is dropped, so the field keeps at most eight characters and shows
		// one asterisk for each.
		type(pass.panel, "secret99x");
		assertEquals("secret99", pass.getString(attrId85));
		assertEquals("********", ((EditField) pass.panel).getDisplayText());
	}

	@Test
	public void textAreaWrapsTakesEnterScrollsWithCaretAndKeepsMaximum() throws Exception {
		open(sample());
		Widget area = widget(9, 6);
		ScrollBar bar = bar(area.panel, ScrollBar.VERTICAL);
		type(area.panel, "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twelve");
		// The long text wraps past the visible rows, so the bar gains a range; with the caret at
		// the end the bar stays at its bottom.
		assertTrue("wrapped beyond the three rows", bar.maxPosition > 0);
		assertEquals(bar.maxPosition, bar.position);
		keys(area, KeyEvent.VK_ENTER, 0, 1);
		type(area.panel, "x");
		assertTrue(area.getString(attrId85).replace("\n","|"), area.getString(attrId85).endsWith("twelve\nx"));
		assertEquals(bar.maxPosition, bar.position);
		// Ten up arrows bring the caret to the first row, and the bar follows it to 0.
		keys(area, KeyEvent.VK_UP, 0, 10);
		assertEquals(0, bar.position);
		// 15 times 14 characters are added to the earlier text, yet the area stops at 200
		// characters.
		for (int i = 0; i < 15; i++) type(area.panel, "abcdefghijklmn");
		assertEquals(200, area.getString(attrId85).length());
	}

	@Test
	public void dropdownAndListBoxPickCloseMultiSelectAndRunHandlers() throws Exception {
		open(sample());
		Widget color = widget(11, 7);
		Component form = color.panel.getParent();
		press(color.panel, 5, 5);
		// While open, the dropdown is moved onto the applet itself; after a pick it returns to its
		// form.
		assertSame(applet, color.panel.getParent());
		int row = color.panel.getFontMetrics(color.createFont()).getHeight() + 2;
		// The y is 2 + row + 2·row + row/2, e.g. 2 + 16 + 32 + 8 = 58 for a row of 16, which the
		// next line reads as item 2.
		press(color.panel, 10, 2 + row + row * 2 + row / 2);
		assertEquals(2, color.getGroup(attrId79).selectedIndex());
		assertSame(form, color.panel.getParent());

		Widget sizes = widget(10, 8);
		press(sizes.panel, 10, 5);
		// The plain press selects item 0 and the Ctrl press one row lower adds item 1, out of five
		// items.
		mouse(sizes.panel, MouseEvent.MOUSE_PRESSED, 10, 5 + row, InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK);
		assertArrayEquals(new boolean[] {true, true, false, false, false}, sizes.getGroup(attrId79).selected);
		// After scrolling by two rows the top row shows item 2, so a plain press there selects it
		// alone.
		scroll(bar(sizes.panel, ScrollBar.VERTICAL), 2);
		press(sizes.panel, 10, 5);
		assertEquals(2, sizes.getGroup(attrId79).selectedIndex());
		// Pressing another widget closes the list, puts it back in its form and gives it back the
		// widget's bounds.
		press(widget(8, 3).panel, 5, 5);
		assertSame(form, sizes.panel.getParent());
		assertEquals(sizes.getBounds(), sizes.panel.getBounds());

		open(site(SiteWriter.base(SiteWriter.cell(10, 1, 0, -1), ROOT, 0, 0, 150, 60, SiteWriter.text("go", 78, 2,
			79, SiteWriter.list(new String[] {"A", "B"}, new Object[] {SiteWriter.record(2, 0, 0, "http://www.example.org/a"),
				SiteWriter.record(2, 0, 0, "http://www.example.org/b")}, new boolean[2], false),
			87, SiteWriter.handlers(12, new byte[][] {SiteWriter.step(4, SiteWriter.record(2, 0, 0, "http://www.example.org/changed"))})))));
		// Pressing the second row shows that item's document at once; the change handler's
		// document comes later, hence the wait.
		press(widget(10, 1).panel, 10, 5 + row);
		assertTrue(docs.contains("showDocument http://www.example.org/b"));
		waitForDoc("showDocument http://www.example.org/changed");
	}

	@Test
	public void checkBoxTogglesRadioGroupKeepsOneAndHandlersRun() throws Exception {
		open(sample());
		Widget news = widget(13, 9), basic = widget(12, 10), pro = widget(12, 11);
		press(news.panel, 5, 5);
		assertTrue(news.getBoolean(attrId80));
		press(news.panel, 5, 5);
		assertFalse(news.getBoolean(attrId80));
		// Pressing the second radio button clears the first, so the group keeps one choice.
		press(pro.panel, 5, 5);
		assertTrue(pro.getBoolean(attrId80));
		assertFalse(basic.getBoolean(attrId80));

		// Handler 13 runs when the box is checked and handler 14 when it is unchecked, each
		// showing a different document.
		byte[] handlers = SiteWriter.handlers(13, new byte[][] {SiteWriter.step(4, SiteWriter.record(2, 0, 0, "http://www.example.org/on"))},
			14, new byte[][] {SiteWriter.step(4, SiteWriter.record(2, 0, 0, "http://www.example.org/off"))});
		open(site(SiteWriter.base(SiteWriter.cell(13, 1, 0, -1), ROOT, 0, 0, 100, 20, SiteWriter.text("c", 80, false, 87, handlers))));
		press(widget(13, 1).panel, 5, 5);
		waitForDoc("showDocument http://www.example.org/on");
		press(widget(13, 1).panel, 5, 5);
		waitForDoc("showDocument http://www.example.org/off");
	}
}
