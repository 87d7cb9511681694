/*
 * Checks what the pages show: which panel class each widget kind gets and where it sits, the
 * colours that painting produces, button bar states, slideshow timing, image loading and the
 * scroll pane. Tests open a site, switch pages with showPage and waitForPage where needed, and
 * read pixels from paint(). Work that runs on its own threads, such as slideshows, image loads and
 * blending, is checked by polling with waitFor or by sampling over time.
 */
import static org.junit.Assert.*;

import core.AppState;
import core.AutoRefreshImagePanel;
import core.ButtonBar;
import core.ButtonPanel;
import core.CarouselPanel;
import core.CheckBox;
import core.DropdownList;
import core.EditField;
import core.ImagePanel;
import core.ImagePanel2;
import core.ItemPainter;
import core.RadioButtonIcon;
import core.ScrollBar;
import core.TextEditor;
import core.Widget;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;
import org.junit.Test;

/** What the pages show: panels, painting, button bars, slideshows, images and the scroll pane. */
public class PageTest extends SiteFixture {

	/**
	 * The panel class must match exactly, and the panel must sit in the content pane of its parent
	 * widget's panel.
	 */
	private static void assertPanel(Class<?> type, Widget w, Widget parent) {
		assertEquals(type, w.panel.getClass());
		assertSame(parent.panel.getContentPane(), w.panel.getParent());
	}

	@Test
	public void eachKindGetsItsPanelAndParentAndPaints() throws Exception {
		open(sample());
		Widget root = widget(0, 0), form = widget(1, 2);
		assertPanel(ItemPainter.class, form, root);
		assertPanel(ImagePanel.class, widget(3, 1), root);
		assertPanel(EditField.class, widget(8, 3), form);
		assertPanel(TextEditor.class, widget(9, 6), form);
		assertPanel(DropdownList.class, widget(11, 7), form);
		assertPanel(DropdownList.class, widget(10, 8), form);
		assertPanel(CheckBox.class, widget(13, 9), form);
		assertPanel(RadioButtonIcon.class, widget(12, 10), form);
		assertPanel(ButtonPanel.class, widget(24, 12), form);
		assertPanel(ItemPainter.class, widget(16, 14), root);
		// the vertical gradient runs from 0xdde8ff at the top to 0x8899cc at the bottom
		BufferedImage page = paint(root.panel);
		// The top pixel is exactly the start colour; near the bottom the blue part has dropped
		// below 0xd0, so the gradient darkens downwards.
		assertEquals(0xdde8ff, rgb(page, 630, 0));
		assertTrue(rgb(page, 630, 470) != 0xdde8ff && (rgb(page, 630, 470) & 0xff) < 0xd0);
		// a kind-1 border in its four colours
		BufferedImage field = paint(widget(8, 3).panel);
		// Outer top-left colour at the corner, outer bottom-right at the last pixel, then the two
		// inner colours one pixel in.
		assertEquals(0x808080, rgb(field, 0, 0));
		assertEquals(0xffffff, rgb(field, field.getWidth() - 1, field.getHeight() - 1));
		assertEquals(0x404040, rgb(field, 1, 5));
		assertEquals(0xd4d0c8, rgb(field, field.getWidth() - 2, 5));
		// rich text: its characters on baseline 16, the links underlined at 18
		BufferedImage text = paint(widget(3, 1).panel);
		boolean dark = false;
		// Any black pixel between y 4 and 15 shows that characters are drawn above the baseline.
		for (int x = 0; x < 200; x++) for (int y = 4; y < 16; y++) dark |= rgb(text, x, y) == 0x000000;
		assertTrue(dark);
		java.awt.Point link = linkAt(widget(3, 1), 1), plain = linkAt(widget(3, 1), 0);
		// Under a linked span row 18 is black from its underline; under the plain span it stays
		// white.
		assertEquals(0x000000, rgb(text, link.x + 1, 18));
		assertEquals(0xffffff, rgb(text, plain.x + 1, 18));

		// Page switching finishes later, so the test waits for page 1 before it looks up widgets.
		applet.showPage(1);
		waitForPage(1);
		root = widget(0, 0);
		assertPanel(ButtonBar.class, widget(7, 1), root);
		assertPanel(ImagePanel.class, widget(15, 2), widget(7, 1));
		assertPanel(CarouselPanel.class, widget(4, 6), root);
		assertPanel(ItemPainter.class, widget(14, 7), widget(4, 6));
		assertPanel(ImagePanel2.class, widget(5, 10), root);
		assertPanel(AutoRefreshImagePanel.class, widget(6, 12), root);
		assertPanel(core.ScrollPane.class, widget(2, 13), root);
		// OPACITY 128 over white: red 0xcc0000 about half strong
		Widget glass = widget(1, 15);
		waitFor(() -> {
			int c = rgb(paint(glass.panel), 75, 45);
			// Red above 0xd0 with blue between 0x60 and 0xa0 means about half of the white shows
			// through, as 255 × 128 / 255 is about 0x80.
			return (c >> 16) > 0xd0 && (c & 0xff) > 0x60 && (c & 0xff) < 0xa0;
		});
	}

	/** Two bars of one group, the first with a hover image and a popup, the second without. */
	private File bars() throws Exception {
		// Bar 1 has children for states 0 and 1 and a popup below it; bars 6 and 9 share group "g"
		// and have images for states 0 and 3 and for 0 and 2.
		byte[] a = SiteWriter.cell(7, 1, 0, -1), b = SiteWriter.cell(7, 2, 0, -1), popup = SiteWriter.cell(1, 5, 0, -1);
		return site(
			SiteWriter.base(a, ROOT, 0, 0, 100, 30, 65, "", 66, false, 63, (byte) 0, 67, popup),
			SiteWriter.base(SiteWriter.cell(15, 3, 0, -1), a, 0, 0, 100, 30, 64, (byte) 0),
			SiteWriter.base(SiteWriter.cell(15, 4, 0, -1), a, 0, 0, 100, 30, 64, (byte) 1),
			SiteWriter.base(popup, ROOT, 0, 30, 100, 50),
			SiteWriter.base(SiteWriter.cell(7, 6, 0, -1), ROOT, 200, 0, 100, 30, 65, "g", 66, false, 63, (byte) 0),
			SiteWriter.base(SiteWriter.cell(15, 7, 0, -1), SiteWriter.cell(7, 6, 0, -1), 0, 0, 100, 30, 64, (byte) 0),
			SiteWriter.base(SiteWriter.cell(15, 8, 0, -1), SiteWriter.cell(7, 6, 0, -1), 0, 0, 100, 30, 64, (byte) 3),
			SiteWriter.base(SiteWriter.cell(7, 9, 0, -1), ROOT, 400, 0, 100, 30, 65, "g", 66, false, 63, (byte) 0),
			SiteWriter.base(SiteWriter.cell(15, 10, 0, -1), SiteWriter.cell(7, 9, 0, -1), 0, 0, 100, 30, 64, (byte) 0),
			SiteWriter.base(SiteWriter.cell(15, 11, 0, -1), SiteWriter.cell(7, 9, 0, -1), 0, 0, 100, 30, 64, (byte) 2));
	}

	@Test
	public void buttonBarHoverPressGroupsAndPopup() throws Exception {
		open(bars());
		Widget bar = widget(7, 1), popup = widget(1, 5);
		assertFalse(popup.panel.isVisible());
		// Entering the bar selects state 1, shows the child for that state, hides the one for
		// state 0 and opens the popup.
		mouse(bar.panel, MouseEvent.MOUSE_ENTERED, 5, 5, 0);
		assertEquals(1, bar.getByte(attrId63));
		assertTrue(widget(15, 4).panel.isVisible() && !widget(15, 3).panel.isVisible());
		assertTrue(popup.panel.isVisible());
		press(bar.panel, 5, 5);
		assertEquals(0, bar.getByte(attrId63)); // no pressed image: back to the normal one
		mouse(bar.panel, MouseEvent.MOUSE_EXITED, 5, 5, 0);
		assertEquals(0, bar.getByte(attrId63));
		assertFalse(popup.panel.isVisible());

		Widget first = widget(7, 6), second = widget(7, 9);
		// Pressing a bar of group "g" checks it and uses its state-3 image.
		press(first.panel, 5, 5);
		assertTrue(first.getBoolean(attrId80));
		assertEquals(3, first.getByte(attrId63));
		// Pressing the other bar of the group unchecks the first, which drops back to state 0.
		press(second.panel, 5, 5);
		assertFalse(first.getBoolean(attrId80));
		assertEquals(0, first.getByte(attrId63));
		assertEquals(2, second.getByte(attrId63)); // no state 3 there: state 2
		mouse(second.panel, MouseEvent.MOUSE_EXITED, 5, 5, 0);
		// A checked bar keeps its state when the mouse leaves.
		assertEquals(2, second.getByte(attrId63));
	}

	/**
	 * A slide is a 50x50 child of the show with its index and its own dwell time in milliseconds.
	 */
	private static byte[] slide(int index, int dwell) {
		return SiteWriter.base(SiteWriter.cell(14, 10 + index, 0, -1), SiteWriter.cell(4, 1, 0, -1), 0, 0, 50, 50, 53, index, 56, dwell);
	}

	private Vector<Integer> slides(boolean bounce, int cycles, int... dwells) throws Exception {
		open(site(SiteWriter.base(SiteWriter.cell(4, 1, 0, -1), ROOT, 0, 0, 50, 50, 51, 0, 52, 3, 54, cycles, 55, bounce),
			slide(0, dwells[0]), slide(1, dwells[1]), slide(2, dwells[2])));
		Vector<Integer> seen = new Vector<Integer>();
		Widget show = widget(4, 1);
		long end = System.currentTimeMillis() + 3000;
		// Polls the show's current index every 5 ms for three seconds and records each new value,
		// so seen lists the order of the slides.
		while (System.currentTimeMillis() < end) {
			int i = show.getInt(attrId51);
			if (seen.isEmpty() || seen.lastElement() != i) seen.add(i);
			Thread.sleep(5);
		}
		// Once the show has stopped, only the slide it stopped on is visible.
		for (int i = 0; i < 3; i++) assertEquals(i == seen.lastElement(), widget(14, 10 + i).panel.isVisible());
		return seen;
	}

	@Test
	public void slideshowAdvancesWithOwnDwellWrapsBouncesAndStops() throws Exception {
		long start = System.currentTimeMillis();
		// Two cycles without bounce run 0 to 2 twice; one cycle with bounce runs up to 2 and back
		// to 0.
		assertEquals("[0, 1, 2, 0, 1, 2]", slides(false, 2, 100, 100, 100).toString());
		assertEquals("[0, 1, 2, 1, 0]", slides(true, 1, 100, 100, 100).toString());
		// item 1 dwells 1500 ms: within 1 s the show gets no further than item 1
		open(site(SiteWriter.base(SiteWriter.cell(4, 1, 0, -1), ROOT, 0, 0, 50, 50, 51, 0, 52, 3, 54, 0, 55, false),
			slide(0, 20), slide(1, 1500), slide(2, 20)));
		Thread.sleep(1000);
		assertEquals(1, widget(4, 1).getInt(attrId51));
	}

	@Test
	public void mediaImageLoadsMissingOneFailsAutoRefreshReloads() throws Exception {
		File site = sample();
		// a server that takes the connection and never answers
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		SiteWriter.page(site, "p.dat", SiteWriter.base(ROOT, SiteWriter.cell(-1, -1, -1, -1), 0, 0, 640, 480),
			SiteWriter.base(SiteWriter.cell(5, 1, 0, -1), ROOT, 0, 0, 120, 90, 57, "photo.png", 104, "A photo"),
			SiteWriter.base(SiteWriter.cell(5, 2, 0, -1), ROOT, 130, 0, 120, 90, 57, "missing.png", 104, "Missing"),
			SiteWriter.base(SiteWriter.cell(6, 3, 0, -1), ROOT, 260, 0, 120, 90, 103, "live/cam.png", 58, 100),
			SiteWriter.base(SiteWriter.cell(6, 4, 0, -1), ROOT, 390, 0, 120, 90, 103, "http://localhost:" + silent.getLocalPort() + "/cam.png", 58, 100000));
		SiteWriter.index(site, 0, new Object[] {0, "p.dat"}, new Object[0], null, new Object[0], new byte[0][]);
		open(site);
		ImagePanel2 photo = (ImagePanel2) widget(5, 1).panel, missing = (ImagePanel2) widget(5, 2).panel;
		AutoRefreshImagePanel cam = (AutoRefreshImagePanel) widget(6, 3).panel;
		// Each panel is painted once before the waits below poll for the result.
		paint(photo); paint(missing); paint(cam);
		waitFor(() -> photo.context.image != null && !photo.loading && rgb(paint(photo), 60, 45) == 0x99ccff);
		waitFor(() -> missing.failed);
		BufferedImage marker = paint(missing);
		// The panel whose file is absent paints a red marker in place of an image.
		assertEquals(0xff0000, rgb(marker, 4, 5));
		waitFor(() -> cam.context.image != null && rgb(paint(cam), 60, 45) == 0x66cc66);
		// Rewriting the file with a new colour makes the refreshing panel show it without another
		// open.
		SiteWriter.image(new File(site, "live/cam.png"), 120, 90, 0xcc6666);
		waitFor(() -> rgb(paint(cam), 60, 45) == 0xcc6666);

		AutoRefreshImagePanel slow = (AutoRefreshImagePanel) widget(6, 4).panel;
		paint(slow);
		waitFor(() -> slow.loading);
		AppState.engine.showPage(0); // the page is left while that image still loads
		// Leaving the page ends the load that never got an answer, clearing loading.
		waitFor(() -> !slow.loading);
		silent.close();
	}

	@Test
	public void scrollPaneBarsMoveTheContent() throws Exception {
		open(sample());
		applet.showPage(1);
		waitForPage(1);
		core.ScrollPane pane = (core.ScrollPane) widget(2, 13).panel;
		Container content = pane.getContentPane();
		// Each bar must be present before the checks below use it.
		ScrollBar vertical = bar(pane, ScrollBar.VERTICAL), horizontal = bar(pane, ScrollBar.HORIZONTAL);
		assertNotNull(vertical);
		assertNotNull(horizontal);
		// content 400x300 in a 184x134 viewport: the vertical bar runs 0..166
		assertEquals(166, vertical.maxPosition);
		// 83 is half of 166, and the content moves up by the same amount.
		scroll(vertical, 83);
		assertEquals(-83, content.getY());
		// Setting attrId26 moves the horizontal bar and the content together.
		widget(2, 13).putInt(attrId26, 100);
		assertEquals(100, horizontal.position);
		assertEquals(-100, content.getX());
		widget(2, 13).putInt(attrId27, 500); // beyond the range: ignored
		assertEquals(-83, content.getY());
	}
}
