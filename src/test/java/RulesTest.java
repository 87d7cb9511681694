/*
 * Checks, mostly one at a time and with small sites or single widgets built from bytes, the rules
 * the program rests on. Form validation is exercised by sending a SaveRecord for a field and
 * checking whether a document was shown. SaveRecord layouts are read from bytes, and a marker at
 * the end proves how much each one reads. The remaining tests cover the colour filter's alpha
 * modes, ViewList ordering, text area wrapping and caret moves, scroll pane bar layout, and border
 * padding.
 */
import static org.junit.Assert.*;

import core.AppState;
import core.ColorFilter;
import core.ItemPainter;
import core.SaveRecord;
import core.ScrollBar;
import core.ViewList;
import core.Widget;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.Test;

/** The rules the jobs rest on: validation, record layouts, colour filter, sorting, wrapping, bars, padding. */
public class RulesTest extends SiteFixture {

	/**
	 * Builds a Widget straight from its bytes, outside any page.
	 */
	private static Widget read(byte[] widget) throws Exception {
		return new Widget(new DataInputStream(new ByteArrayInputStream(widget)));
	}

	/**
	 * Field k sits in form k, which has the value 100 + k; its name "f" + k is the key in the
	 * submitted query, as f8 shows below.
	 */
	private static byte[] field(int k, int kind, Object... more) {
		return SiteWriter.base(SiteWriter.cell(kind, k, 0, -1), SiteWriter.cell(1, 100 + k, 0, -1), 0, 0, 100, 20,
			SiteWriter.text("f" + k, SiteWriter.join(more, 77, false)));
	}

	private static byte[] form(int k) {
		// Each form is a 600x30 strip at y = 30·k, so the forms do not overlap.
		return SiteWriter.base(SiteWriter.cell(1, 100 + k, 0, -1), ROOT, 0, 30 * k, 600, 30);
	}

	private static byte[] rule(int kind, boolean required, boolean min, boolean max, int from, int to) {
		// The same flags and bounds are passed for both pairs that the rule takes.
		return SiteWriter.rule(kind, required, min, max, min, max, from, to, from, to);
	}

	/** Whether a submission of the field's form goes through with this text in the field. */
	private boolean valid(Widget field, String text) {
		// docs is cleared after the text is set, so any document seen afterwards comes from this
		// submission only.
		field.putObject(attrId85, text);
		docs.clear();
		AppState.engine.handleCommand(new SaveRecord("http://www.example.org/f", "t", (byte) 4, field));
		return !docs.isEmpty();
	}

	@Test
	public void validationRangesLengthsEmailsAndRequiredChoices() throws Exception {
		// Each form holds one field with one rule; kind 1 is tested with numbers, 2 with lengths,
		// 3 with email shapes and 0 with choices.
		open(site(form(1), field(1, 8, 85, "", 72, rule(1, false, true, true, 1, 10)),
			form(2), field(2, 8, 85, "", 72, rule(1, false, true, false, 5, 0)),
			form(3), field(3, 8, 85, "", 72, rule(1, false, false, true, 0, 5)),
			form(4), field(4, 8, 85, "", 72, rule(2, false, true, true, 2, 4)),
			form(5), field(5, 8, 85, "", 72, rule(2, false, true, false, 2, 0)),
			form(6), field(6, 8, 85, "", 72, rule(2, false, false, true, 0, 3)),
			form(7), field(7, 9, 85, "", 78, 2, 72, rule(3, true, false, false, 0, 0)),
			form(8), field(8, 10, 78, 2, 79, SiteWriter.list(new String[] {"a", "b"}, new Object[] {"a", "b"}, new boolean[2], false),
				72, rule(0, true, false, false, 0, 0)),
			form(9), field(9, 12, 75, "g", 74, "x", 80, false, 72, rule(0, true, false, false, 0, 0)),
			field(9, 12, 75, "g", 74, "y", 80, false)));
		Widget range = widget(8, 1), min = widget(8, 2), max = widget(8, 3);
		// The range 1 to 10 includes both ends; "x" fails as it is not a number, and "" passes
		// because the field is not required.
		assertEquals("[false, true, true, false, true]", Arrays.toString(new boolean[] {valid(range, "0"), valid(range, "1"), valid(range, "10"), valid(range, "x"), valid(range, "")}));
		// Only a minimum of 5: 4 fails and 1000 passes.
		assertEquals("[false, true]", Arrays.toString(new boolean[] {valid(min, "4"), valid(min, "1000")}));
		// Only a maximum of 5: 6 fails and -3 passes.
		assertEquals("[false, true]", Arrays.toString(new boolean[] {valid(max, "6"), valid(max, "-3")}));
		Widget length = widget(8, 4), shortest = widget(8, 5), longest = widget(8, 6);
		// Lengths 2 to 4 pass, including both ends.
		assertEquals("[false, true, true, false]", Arrays.toString(new boolean[] {valid(length, "a"), valid(length, "ab"), valid(length, "abcd"), valid(length, "abcde")}));
		// A minimum length of 2 alone.
		assertEquals("[false, true]", Arrays.toString(new boolean[] {valid(shortest, "a"), valid(shortest, "abcdefgh")}));
		// A maximum length of 3 alone.
		assertEquals("[true, false]", Arrays.toString(new boolean[] {valid(longest, "abc"), valid(longest, "abcd")}));
		Widget mail = widget(9, 7);
		String[] shapes = {"a@b.c", "", "ab.c", "@b.c", "a@b", "a.@b.c", "a@.b", "a@b.c.", ".a@b.c", "a b@c.d", "a.b@c"};
		boolean[] results = new boolean[shapes.length];
		for (int i = 0; i < shapes.length; i++) results[i] = valid(mail, shapes[i]);
		assertEquals("[true, false, false, false, false, false, false, false, false, false, true]", Arrays.toString(results));

		Widget list = widget(10, 8);
		docs.clear();
		AppState.engine.handleCommand(new SaveRecord("http://www.example.org/f", "t", (byte) 4, list));
		// The list is required and nothing is selected, so nothing is sent.
		assertTrue(docs.isEmpty());
		list.getGroup(attrId79).select(1);
		AppState.engine.handleCommand(new SaveRecord("http://www.example.org/f", "t", (byte) 4, list));
		// After item 1 is selected, the query carries its value under the field name.
		assertEquals("[showDocument http://www.example.org/f?f8=b t]", docs.toString());
		Widget radio = widget(12, 9);
		docs.clear();
		AppState.engine.handleCommand(new SaveRecord("http://www.example.org/f", "t", (byte) 4, radio));
		// No radio button of group g is checked, so the required rule stops the submission.
		assertTrue(docs.isEmpty());
		// Checks the kind-12 widget whose attrId74 value is "y", found among all widget owners.
		for (Widget w : AppState.engine.views.getDistinctOwners()) if (w.getCell(attrId1).kind == 12 && w.getString(attrId74).equals("y")) w.putBoolean(attrId80, true);
		AppState.engine.handleCommand(new SaveRecord("http://www.example.org/f", "t", (byte) 4, radio));
		// The group name is the key and the checked button's value is the value.
		assertEquals("[showDocument http://www.example.org/f?g=y t]", docs.toString());
	}

	private static SaveRecord record(Object... stream) throws Exception {
		// The record bytes are followed by the marker 0x7777, which must come right after them, so
		// SaveRecord has to read exactly its own layout.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(SiteWriter.data(SiteWriter.data(stream), 0x7777)));
		SaveRecord r = new SaveRecord(null, in);
		assertEquals("the record ends where its layout ends", 0x7777, in.readInt());
		return r;
	}

	@Test
	public void saveRecordReadsEachStreamLayout() throws Exception {
		// The shared block; its first cell gives the page value 3, which record two checks.
		Object[] common = {SiteWriter.cell(0, 3, 0, 0), "url", "target", "formUrl", "formTarget", "to@x.org", "subject", "cc", "bcc", "body"};
		Object[] extended = {(byte) 1, "", "", "tok", "", SiteWriter.cell(0, 0, 0, 0), 99L, true, 1, 2, "", "", ""};
		// A non-negative byte is the kind itself, in the oldest layout: no token and a linkKey of
		// 0.
		SaveRecord old = record(false, (byte) 2, SiteWriter.data(common));
		assertEquals(2, old.kind);
		assertEquals("", old.token);
		assertEquals(0L, old.linkKey);
		assertEquals("to@x.org", old.mailTo);
		// A byte of -1 marks layout one; the kind follows, and the token comes after the shared
		// block.
		SaveRecord one = record(false, (byte) -1, (byte) 3, SiteWriter.data(common), true, "", "", "tok");
		assertEquals(3, one.kind);
		assertEquals("tok", one.token);
		assertEquals(0L, one.linkKey);
		// Layout two adds a linkKey after the token.
		SaveRecord two = record(false, (byte) -2, (byte) 7, SiteWriter.data(common), true, "", "", "tok", 42L);
		assertEquals(42L, two.linkKey);
		assertEquals(3, two.page.value);
		// Layout three takes the linkKey and token from the extended block.
		SaveRecord three = record(false, (byte) -3, (byte) 1, SiteWriter.data(common), SiteWriter.data(extended));
		assertEquals(99L, three.linkKey);
		assertEquals("tok", three.token);
		assertEquals("body", three.body);
		// Layout four reads four more values after the extended block, and the shared fields still
		// come through.
		SaveRecord four = record(false, (byte) -4, (byte) 1, SiteWriter.data(common), SiteWriter.data(extended), "", true, 5, 6);
		assertEquals(99L, four.linkKey);
		assertEquals("cc", four.cc);
	}

	@Test
	public void richTextSecondLayoutOfOneCharacterIsReadWhole() throws Exception {
		open(site());
		// -1, one character, one font, one target, then the character with flags 15: target, colour, font, baseline
		byte[] text = SiteWriter.data(-1, 1, (short) 1, "Dialog", 0, 12, (short) 1, SiteWriter.record(2, 0, 0, "http://www.example.org/x"),
			'X', (short) 2, (byte) 15, (short) 0, 0x000000, (short) 0, (short) 15);
		// attrId3 comes after the text in the stream, so reading "after" proves the text was read
		// whole.
		Widget w = read(SiteWriter.base(SiteWriter.cell(3, 1, 0, -1), ROOT, 0, 0, 100, 20, 83, text, 3, "after"));
		assertEquals("after", w.getString(attrId3));
		// The point (4, 10) falls on the single character, whose target is the record's address.
		assertEquals("http://www.example.org/x", w.hitTest(new java.awt.Point(4, 10)).url);
	}

	/** A 100x50 image of one colour. */
	private static BufferedImage plain(int rgb) {
		BufferedImage src = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 100; x++) for (int y = 0; y < 50; y++) src.setRGB(x, y, rgb);
		return src;
	}

	/** The pixels of a 100x50 image of one colour after the filter of a widget with these attributes. */
	private static int[] filtered(int rgb, Object... attributes) throws Exception {
		return filtered(plain(rgb), attributes);
	}

	private static int[] filtered(BufferedImage src, Object... attributes) throws Exception {
		// Every filter widget gets 5 under 21 and the colour 0x102030 under 22, which the
		// tolerance cases below measure against.
		Object[] all = SiteWriter.join(new Object[] {21, 5, 22, SiteWriter.data(1, 0x102030)}, attributes);
		ColorFilter filter = new ColorFilter(read(SiteWriter.base(SiteWriter.cell(1, 1, 0, -1), ROOT, 0, 0, 100, 50, all)), () -> new Dimension(100, 50));
		int[] pixels = new int[100 * 50];
		// grabPixels blocks until the filtered image has been delivered in full.
		new PixelGrabber(new FilteredImageSource(src.getSource(), filter), 0, 0, 100, 50, pixels, 0, 100).grabPixels();
		return pixels;
	}

	private static int alpha(int[] pixels, int x, int y) {
		// The unsigned shift keeps alpha in the range 0 to 255.
		return pixels[y * 100 + x] >>> 24;
	}

	@Test
	public void colorFilterModesAndTolerance() throws Exception {
		open(site());
		// Mode 0 sets alpha 128 on an opaque pixel and keeps its colour.
		assertEquals(0x80112233, filtered(0xff112233, 19, 128, 20, (byte) 0)[0]);
		// The transparent colour becomes fully transparent, 0.
		assertEquals(0, filtered(AppState.transparentColor, 19, 128, 20, (byte) 0)[0]);
		assertEquals(55, alpha(filtered(0xff152535, 19, 55, 20, (byte) 1), 0, 0)); // within 5 of 0x102030
		// A red part of 0x16 is 6 away from 0x10, outside the tolerance of 5, so the pixel stays
		// opaque.
		assertEquals(255, alpha(filtered(0xff162030, 19, 55, 20, (byte) 1), 0, 0)); // red 6 away
		BufferedImage mixed = plain(0xff152535);
		mixed.setRGB(0, 0, AppState.transparentColor);
		int[] after = filtered(mixed, 19, 55, 20, (byte) 1);
		assertEquals("a transparent pixel does not change the level of the next", "[0, 55]", Arrays.toString(new int[] {alpha(after, 0, 0), alpha(after, 1, 0)}));
		// Mode 2 is the reverse: a colour away from the key gets the level, and the key colour
		// stays opaque.
		assertEquals(55, alpha(filtered(0xff162030, 19, 55, 20, (byte) 2), 0, 0));
		assertEquals(255, alpha(filtered(0xff102030, 19, 55, 20, (byte) 2), 0, 0));
		int[] fade = filtered(0xff000000, 19, 55, 20, (byte) 3);
		// Mode 3 falls by (255 - 55) / 100 = 2 per column: 255 - 20 = 235 at x 10 and 255 - 198 =
		// 57 at x 99.
		assertEquals("[255, 235, 57]", Arrays.toString(new int[] {alpha(fade, 0, 0), alpha(fade, 10, 0), alpha(fade, 99, 0)}));
		fade = filtered(0xff000000, 19, 55, 20, (byte) 4);
		// Mode 4 rises from the level by 2 per column: 55 + 20 = 75.
		assertEquals("[55, 75]", Arrays.toString(new int[] {alpha(fade, 0, 0), alpha(fade, 10, 0)}));
		fade = filtered(0xff000000, 19, 55, 20, (byte) 5);
		// Mode 5 runs down the 50 rows at (255 - 55) / 50 = 4 per row: 55 + 40 = 95 at y 10.
		assertEquals("[55, 95]", Arrays.toString(new int[] {alpha(fade, 0, 0), alpha(fade, 0, 10)}));
		fade = filtered(0xff000000, 19, 55, 20, (byte) 6);
		// Mode 6 falls by 4 per row: 255 - 40 = 215.
		assertEquals("[255, 215]", Arrays.toString(new int[] {alpha(fade, 0, 0), alpha(fade, 0, 10)}));
	}

	@Test
	public void viewListSortsByRowThenColumn() throws Exception {
		open(site());
		int[][] places = {{50, 10}, {10, 20}, {0, 10}, {30, 20}, {5, 5}, {20, 10}};
		ViewList list = new ViewList();
		for (int i = 0; i < places.length; i++)
			list.add(new ItemPainter(read(SiteWriter.base(SiteWriter.cell(1, i, 0, -1), ROOT, places[i][0], places[i][1], 10, 10))));
		list.sortAndGroup();
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < list.count; i++) order.append(list.views[i].context.getCell(attrId1).value);
		// Sorted by y and then x: (5,5) is item 4; at y 10 x 0, 20 and 50 are items 2, 5 and 0; at
		// y 20 x 10 and 30 are items 1 and 3.
		assertEquals("425013", order.toString());
	}

	@Test
	public void textAreaWrapsAtSpacesOrCharactersAndCountsNewlinesInOffsets() throws Exception {
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(new java.awt.Font("Dialog", 0, 12));
		// the text width is the field's less 24: it holds "aaaa aaaa " but no more
		int width = metrics.stringWidth("aaaa aaaa ") + 1 + 24;
		open(site(SiteWriter.base(SiteWriter.cell(9, 1, 0, -1), ROOT, 0, 0, width, 40, SiteWriter.text("t", 85, "", 76, 500, 78, 1))));
		Widget area = widget(9, 1);
		ScrollBar bar = bar(area.panel, ScrollBar.VERTICAL);
		// Three words take two lines, which the bar reports as maxPosition 1.
		type(area.panel, "aaaa aaaa aaaa");
		assertEquals("two lines", 1, bar.maxPosition);
		type(area.panel, " aaaa a");
		assertEquals("a space that overflows starts the next line", 2, bar.maxPosition);
		// Thirty letters with no space are split across several lines.
		type(area.panel, "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		assertTrue("a word longer than a line is broken", bar.maxPosition >= 5);

		open(site(SiteWriter.base(SiteWriter.cell(9, 1, 0, -1), ROOT, 0, 0, 200, 60, SiteWriter.text("t", 85, "", 76, 500, 78, 3))));
		area = widget(9, 1);
		type(area.panel, "ab");
		key(area.panel, KeyEvent.VK_ENTER, '\n', 0);
		type(area.panel, "cd");
		// Up from after "cd" reaches column 2 of "ab", its end, so X goes there; Down from after X
		// lands at the end of "cd".
		key(area.panel, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
		type(area.panel, "X");
		key(area.panel, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
		type(area.panel, "Y");
		assertEquals("abX\ncdY", area.getString(attrId85));
		key(area.panel, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
		// Left puts the caret before Y, and Shift+Left then selects "d", which Backspace removes.
		key(area.panel, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, KeyEvent.SHIFT_MASK);
		Widget shown = area;
		onEventThread(() -> paint(shown.panel)); // painting takes the selection, as the screen shows it
		key(area.panel, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals("abX\ncY", area.getString(attrId85));
		onEventThread(() -> paint(shown.panel));
		// Left from after "c" reaches the start of that line, so Z goes before c.
		key(area.panel, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
		type(area.panel, "Z");
		assertEquals("left from after the first character of a line", "abX\nZcY", area.getString(attrId85));
		key(area.panel, KeyEvent.VK_ENTER, '\n', 0);
		// After Enter the caret starts "cY"; two Ups reach the start of "abX", and the fourth
		// Right steps over the newline to the start of "Z".
		for (int code : new int[] {KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT, KeyEvent.VK_RIGHT})
			key(area.panel, code, KeyEvent.CHAR_UNDEFINED, 0);
		type(area.panel, "W");
		assertEquals("right from the end of a line that ends at a newline", "abX\nWZ\ncY", area.getString(attrId85));
	}

	private static String bars(core.ScrollPane pane, int width, int height) {
		pane.context.putInt(attrId24, width);
		pane.context.putInt(attrId25, height);
		// Sets the content size and lays the bars out in a 200x150 area, then reports each bar
		// with its range and the content size afterwards.
		pane.layoutBars(new Rectangle(0, 0, 200, 150));
		StringBuilder s = new StringBuilder();
		for (Component c : pane.getComponents())
			if (c instanceof ScrollBar) s.append(((ScrollBar) c).getOrientation() == ScrollBar.VERTICAL ? "V" : "H").append(((ScrollBar) c).maxPosition);
		return s + " " + pane.context.getInt(attrId24) + "x" + pane.context.getInt(attrId25);
	}

	@Test
	public void scrollPaneLaysOutTheBarsItNeeds() throws Exception {
		open(site(SiteWriter.base(SiteWriter.cell(2, 1, 0, -1), ROOT, 0, 0, 200, 150, 24, 100, 25, 100, 28, (byte) 0, 29, 1)));
		core.ScrollPane pane = (core.ScrollPane) widget(2, 1).panel;
		// 100x100 fits: no bars, and the content is enlarged to the 200x150 viewport.
		assertEquals(" 200x150", bars(pane, 100, 100));
		// 300 high needs a vertical bar, which leaves 184 of width; the range is 300 - 150 = 150.
		assertEquals("V150 184x300", bars(pane, 100, 300));
		// 190 fits 200 but not the 184 left beside the vertical bar, so a horizontal bar is added:
		// V 300 - 134 = 166 and H 190 - 184 = 6.
		assertEquals("V166H6 190x300", bars(pane, 190, 300));
		// 400 wide needs only a horizontal bar, with range 400 - 200 = 200, and the height grows
		// to the 134 left above it.
		assertEquals("H200 400x134", bars(pane, 400, 100));
	}

	@Test
	public void borderGivesThePadding() throws Exception {
		open(site());
		Widget filled = read(SiteWriter.base(SiteWriter.cell(1, 1, 0, -1), ROOT, 0, 0, 20, 20, 18, SiteWriter.border(4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff0000, 1, 2, 3, 4)));
		// A filled edge gives its own widths as padding, in the order top, left, bottom, right.
		assertArrayEquals(new int[] {1, 2, 3, 4}, filled.getPadding());
		// A kind-1 border pads 2 on each side, and no border pads 0.
		assertArrayEquals(new int[] {2, 2, 2, 2}, read(SiteWriter.base(SiteWriter.cell(1, 1, 0, -1), ROOT, 0, 0, 20, 20, 18, SiteWriter.border(1))).getPadding());
		assertArrayEquals(new int[] {0, 0, 0, 0}, read(SiteWriter.base(SiteWriter.cell(1, 1, 0, -1), ROOT, 0, 0, 20, 20)).getPadding());
		ItemPainter panel = new ItemPainter(filled);
		panel.setSize(20, 20);
		BufferedImage img = paint(panel);
		// The filled edges in a 20x20 panel: red rows 0 at the top and 17 to 19 at the bottom, red
		// columns 0 to 1 on the left and 16 to 19 on the right; the first pixel inside each edge
		// is white.
		assertEquals(0xff0000, rgb(img, 10, 0));
		assertEquals(0xffffff, rgb(img, 10, 1));
		assertEquals(0xff0000, rgb(img, 1, 10));
		assertEquals(0xffffff, rgb(img, 2, 10));
		assertEquals(0xff0000, rgb(img, 10, 17));
		assertEquals(0xff0000, rgb(img, 16, 10));
		assertEquals(0xffffff, rgb(img, 15, 10));
	}
}
